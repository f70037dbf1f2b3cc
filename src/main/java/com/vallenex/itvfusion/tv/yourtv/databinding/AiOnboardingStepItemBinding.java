/*
 * Binds the ai_onboarding_step_item layout, whose root is a FrameLayout. bind finds four required
 * descendants by ID: a background ImageView, a MinervaButton and the description and title
 * TextViews. It exposes the root object twice, as rootView and as aiOnboardingItemWrap. Both
 * inflate overloads end in bind, which throws with the resource name of the first missing view.
 */
package com.vallenex.itvfusion.tv.yourtv.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.vallenex.itvfusion.tv.yourtv.R;
import com.vallenex.itvfusion.tv.yourtv.widget.MinervaButton;

public final class AiOnboardingStepItemBinding implements ViewBinding {
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final ImageView aiOnboardingItemBg;

  @NonNull
  public final MinervaButton aiOnboardingItemButton;

  @NonNull
  public final TextView aiOnboardingItemDescription;

  @NonNull
  public final TextView aiOnboardingItemTitle;

  /**
   * This holds the same object as rootView. It is set in bind from the root itself, not by an ID
   * lookup, so it can never be the cause of a missing-view error.
   */
  @NonNull
  public final FrameLayout aiOnboardingItemWrap;

  private AiOnboardingStepItemBinding(@NonNull FrameLayout rootView,
      @NonNull ImageView aiOnboardingItemBg, @NonNull MinervaButton aiOnboardingItemButton,
      @NonNull TextView aiOnboardingItemDescription, @NonNull TextView aiOnboardingItemTitle,
      @NonNull FrameLayout aiOnboardingItemWrap) {
    this.rootView = rootView;
    this.aiOnboardingItemBg = aiOnboardingItemBg;
    this.aiOnboardingItemButton = aiOnboardingItemButton;
    this.aiOnboardingItemDescription = aiOnboardingItemDescription;
    this.aiOnboardingItemTitle = aiOnboardingItemTitle;
    this.aiOnboardingItemWrap = aiOnboardingItemWrap;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static AiOnboardingStepItemBinding inflate(@NonNull LayoutInflater inflater) {
    // Inflates with no parent and no attach. The caller owns adding the returned FrameLayout to a
    // container.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static AiOnboardingStepItemBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Attach stays false in the inflater so the layout's own root comes back. Inflating with true
    // would return the parent, and the FrameLayout cast in bind would then apply to the wrong
    // view.
    View root = inflater.inflate(R.layout.ai_onboarding_step_item, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static AiOnboardingStepItemBinding bind(@NonNull View rootView) {
    int id;
    // Each failed lookup breaks out with id set to the view that was not found. Only the four IDs
    // below are checked.
    missingId: {
      id = R.id.ai_onboarding_item_bg;
      ImageView aiOnboardingItemBg = ViewBindings.findChildViewById(rootView, id);
      if (aiOnboardingItemBg == null) {
        break missingId;
      }

      id = R.id.ai_onboarding_item_button;
      MinervaButton aiOnboardingItemButton = ViewBindings.findChildViewById(rootView, id);
      if (aiOnboardingItemButton == null) {
        break missingId;
      }

      id = R.id.ai_onboarding_item_description;
      TextView aiOnboardingItemDescription = ViewBindings.findChildViewById(rootView, id);
      if (aiOnboardingItemDescription == null) {
        break missingId;
      }

      id = R.id.ai_onboarding_item_title;
      TextView aiOnboardingItemTitle = ViewBindings.findChildViewById(rootView, id);
      if (aiOnboardingItemTitle == null) {
        break missingId;
      }

      // The wrapper is the root view itself
      FrameLayout aiOnboardingItemWrap = (FrameLayout) rootView;

      // Both the root and the wrap argument come from casting the same rootView. For a root that
      // is not a FrameLayout, the earlier wrapper cast throws ClassCastException before this
      // constructor is reached.
      return new AiOnboardingStepItemBinding((FrameLayout) rootView, aiOnboardingItemBg,
          aiOnboardingItemButton, aiOnboardingItemDescription, aiOnboardingItemTitle,
          aiOnboardingItemWrap);
    }
    // The int ID is turned into its resource name for the message. This throws
    // Resources.NotFoundException if the ID has no name.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
