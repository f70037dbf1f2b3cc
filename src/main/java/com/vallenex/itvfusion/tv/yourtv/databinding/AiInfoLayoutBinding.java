/*
 * Binds the ai_info_layout panel. It inflates the layout or wraps an existing root, then resolves
 * seven required views: four TextViews, an ImageView and a LinearLayout container. These are kept
 * as final fields alongside the ConstraintLayout root. Every inflate path ends in bind, which
 * looks up each ID in turn and throws on the first one that is missing, so a constructed binding
 * holds no null fields.
 */
package com.vallenex.itvfusion.tv.yourtv.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.vallenex.itvfusion.tv.yourtv.R;

public final class AiInfoLayoutBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final TextView aiInfoChannelCallSign;

  @NonNull
  public final ImageView aiInfoChannelLogo;

  @NonNull
  public final TextView aiInfoChannelNumber;

  /**
   * This container is found by its own ID. The logo and number views are looked up independently
   * from the root, not through this field.
   */
  @NonNull
  public final LinearLayout aiInfoLogoNumberView;

  @NonNull
  public final TextView aiInfoSubtitle;

  @NonNull
  public final TextView aiInfoTag;

  @NonNull
  public final TextView aiInfoTitle;

  private AiInfoLayoutBinding(@NonNull ConstraintLayout rootView,
      @NonNull TextView aiInfoChannelCallSign, @NonNull ImageView aiInfoChannelLogo,
      @NonNull TextView aiInfoChannelNumber, @NonNull LinearLayout aiInfoLogoNumberView,
      @NonNull TextView aiInfoSubtitle, @NonNull TextView aiInfoTag,
      @NonNull TextView aiInfoTitle) {
    this.rootView = rootView;
    this.aiInfoChannelCallSign = aiInfoChannelCallSign;
    this.aiInfoChannelLogo = aiInfoChannelLogo;
    this.aiInfoChannelNumber = aiInfoChannelNumber;
    this.aiInfoLogoNumberView = aiInfoLogoNumberView;
    this.aiInfoSubtitle = aiInfoSubtitle;
    this.aiInfoTag = aiInfoTag;
    this.aiInfoTitle = aiInfoTitle;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static AiInfoLayoutBinding inflate(@NonNull LayoutInflater inflater) {
    // Delegates with no parent and no attach. The returned root carries no parent-derived layout
    // params until someone adds it.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static AiInfoLayoutBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflating with false keeps the return value as the layout root. Attaching afterwards with
    // addView gives the same result as inflating with true, except for what is returned.
    View root = inflater.inflate(R.layout.ai_info_layout, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static AiInfoLayoutBinding bind(@NonNull View rootView) {
    // id is updated before every lookup so the message below can name whichever view was missing.
    int id;
    missingId: {
      // The order of these lookups decides which ID is reported when several are absent. The first
      // missing one in this sequence wins, for example ai_info_channel_logo before ai_info_title.
      id = R.id.ai_info_channel_call_sign;
      TextView aiInfoChannelCallSign = ViewBindings.findChildViewById(rootView, id);
      if (aiInfoChannelCallSign == null) {
        break missingId;
      }

      id = R.id.ai_info_channel_logo;
      ImageView aiInfoChannelLogo = ViewBindings.findChildViewById(rootView, id);
      if (aiInfoChannelLogo == null) {
        break missingId;
      }

      id = R.id.ai_info_channel_number;
      TextView aiInfoChannelNumber = ViewBindings.findChildViewById(rootView, id);
      if (aiInfoChannelNumber == null) {
        break missingId;
      }

      id = R.id.ai_info_logo_number_view;
      LinearLayout aiInfoLogoNumberView = ViewBindings.findChildViewById(rootView, id);
      if (aiInfoLogoNumberView == null) {
        break missingId;
      }

      id = R.id.ai_info_subtitle;
      TextView aiInfoSubtitle = ViewBindings.findChildViewById(rootView, id);
      if (aiInfoSubtitle == null) {
        break missingId;
      }

      id = R.id.ai_info_tag;
      TextView aiInfoTag = ViewBindings.findChildViewById(rootView, id);
      if (aiInfoTag == null) {
        break missingId;
      }

      id = R.id.ai_info_title;
      TextView aiInfoTitle = ViewBindings.findChildViewById(rootView, id);
      if (aiInfoTitle == null) {
        break missingId;
      }

      // Reached only after all seven lookups returned non-null views. The root must also be a
      // ConstraintLayout, or this cast throws ClassCastException.
      return new AiInfoLayoutBinding((ConstraintLayout) rootView, aiInfoChannelCallSign,
          aiInfoChannelLogo, aiInfoChannelNumber, aiInfoLogoNumberView, aiInfoSubtitle, aiInfoTag,
          aiInfoTitle);
    }
    // The int ID is turned into its resource name for the message. getResourceName throws
    // Resources.NotFoundException if the ID has no name.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
