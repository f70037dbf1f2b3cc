/*
 * Binds the tv_channel_card_view layout, giving callers typed access to its progress bar,
 * background view, logo and three text views under a ConstraintLayout root. Both inflate overloads
 * end in bind, which looks up the six children in a fixed order and throws on the first one
 * missing, so a built binding has no null fields.
 */
package com.vallenex.itvfusion.tv.yourtv.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.vallenex.itvfusion.tv.yourtv.R;

/** A view to display a Channel Card */
public final class TvChannelCardViewBinding implements ViewBinding {
  @NonNull private final ConstraintLayout rootView;

  @NonNull public final ProgressBar channelCardProgressBar;

  /**
   * Declared as plain View, so whatever view class carries channel_item_background satisfies bind
   * without a cast failure.
   */
  @NonNull public final View channelItemBackground;

  @NonNull public final ImageView channelLogo;

  @NonNull public final TextView channelName;

  @NonNull public final TextView channelProgramName;

  @NonNull public final TextView tvChannelNumber;

  /**
   * Private: only bind creates instances, after each lookup has succeeded.
   */
  private TvChannelCardViewBinding(@NonNull ConstraintLayout rootView,
      @NonNull ProgressBar channelCardProgressBar, @NonNull View channelItemBackground,
      @NonNull ImageView channelLogo, @NonNull TextView channelName,
      @NonNull TextView channelProgramName, @NonNull TextView tvChannelNumber) {
    this.rootView = rootView;
    this.channelCardProgressBar = channelCardProgressBar;
    this.channelItemBackground = channelItemBackground;
    this.channelLogo = channelLogo;
    this.channelName = channelName;
    this.channelProgramName = channelProgramName;
    this.tvChannelNumber = tvChannelNumber;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static TvChannelCardViewBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static TvChannelCardViewBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // parent is used only for layout params; attachToRoot false makes inflate return the card's
    // own root, which bind needs.
    View root = inflater.inflate(R.layout.tv_channel_card_view, parent, false);
    // A true flag with a null parent fails at addView, so callers that attach must supply a
    // parent.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static TvChannelCardViewBinding bind(@NonNull View rootView) {
    // Each lookup records its id so the first missing view can be reported.
    int id;
    // The lookup order decides which id is reported when several children are missing; only the
    // first one met is named.
    missingId: {
      id = R.id.channel_card_progress_bar;
      ProgressBar channelCardProgressBar = ViewBindings.findChildViewById(rootView, id);
      if (channelCardProgressBar == null) {
        break missingId;
      }

      id = R.id.channel_item_background;
      View channelItemBackground = ViewBindings.findChildViewById(rootView, id);
      if (channelItemBackground == null) {
        break missingId;
      }

      id = R.id.channel_logo;
      ImageView channelLogo = ViewBindings.findChildViewById(rootView, id);
      if (channelLogo == null) {
        break missingId;
      }

      id = R.id.channel_name;
      TextView channelName = ViewBindings.findChildViewById(rootView, id);
      if (channelName == null) {
        break missingId;
      }

      id = R.id.channel_program_name;
      TextView channelProgramName = ViewBindings.findChildViewById(rootView, id);
      if (channelProgramName == null) {
        break missingId;
      }

      id = R.id.tv_channel_number;
      TextView tvChannelNumber = ViewBindings.findChildViewById(rootView, id);
      if (tvChannelNumber == null) {
        break missingId;
      }

      // bind also requires rootView to be a ConstraintLayout, as this cast shows.
      return new TvChannelCardViewBinding((ConstraintLayout) rootView, channelCardProgressBar,
          channelItemBackground, channelLogo, channelName, channelProgramName, tvChannelNumber);
    }
    // Turns the numeric id left by the break into its resource name, for example
    // package:id/channel_logo, for the exception text.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
