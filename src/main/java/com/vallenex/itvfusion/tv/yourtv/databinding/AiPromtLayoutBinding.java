/*
 * Binds the ai_promt_layout view, whose root is a PromptHolderConstraintLayout. bind finds three
 * required descendants by ID: an AIChip, a FrameLayout named prompt_animation and an ImageView
 * named prompt_image. Both inflate overloads pass the layout's own root to bind, which throws with
 * the first missing view's resource name.
 */
package com.vallenex.itvfusion.tv.yourtv.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.vallenex.itvfusion.tv.yourtv.R;
import com.vallenex.itvfusion.tv.yourtv.widget.AIChip;
import com.vallenex.itvfusion.tv.yourtv.widget.PromptHolderConstraintLayout;

public final class AiPromtLayoutBinding implements ViewBinding {
  /**
   * getRoot returns this specific type, so callers reach the root without casting.
   */
  @NonNull
  private final PromptHolderConstraintLayout rootView;

  @NonNull
  public final AIChip aiChip;

  @NonNull
  public final FrameLayout promptAnimation;

  @NonNull
  public final ImageView promptImage;

  private AiPromtLayoutBinding(@NonNull PromptHolderConstraintLayout rootView,
      @NonNull AIChip aiChip, @NonNull FrameLayout promptAnimation,
      @NonNull ImageView promptImage) {
    this.rootView = rootView;
    this.aiChip = aiChip;
    this.promptAnimation = promptAnimation;
    this.promptImage = promptImage;
  }

  @Override
  @NonNull
  public PromptHolderConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static AiPromtLayoutBinding inflate(@NonNull LayoutInflater inflater) {
    // Inflates with no parent and no attach. The returned root has no parent-derived layout params
    // until it is added somewhere.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static AiPromtLayoutBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Attach is false in the inflater so the return value is the layout root, which bind casts to
    // PromptHolderConstraintLayout. With true, the parent would be returned and that cast would
    // fail.
    View root = inflater.inflate(R.layout.ai_promt_layout, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static AiPromtLayoutBinding bind(@NonNull View rootView) {
    int id;
    // id tracks the lookup in progress. A null result breaks out with id naming the missing view,
    // checked in the order ai_chip, prompt_animation, prompt_image.
    missingId: {
      id = R.id.ai_chip;
      AIChip aiChip = ViewBindings.findChildViewById(rootView, id);
      if (aiChip == null) {
        break missingId;
      }

      id = R.id.prompt_animation;
      FrameLayout promptAnimation = ViewBindings.findChildViewById(rootView, id);
      if (promptAnimation == null) {
        break missingId;
      }

      id = R.id.prompt_image;
      ImageView promptImage = ViewBindings.findChildViewById(rootView, id);
      if (promptImage == null) {
        break missingId;
      }

      // Runs only after all three lookups succeed. A root of any other type throws
      // ClassCastException here.
      return new AiPromtLayoutBinding((PromptHolderConstraintLayout) rootView, aiChip,
          promptAnimation, promptImage);
    }
    // The int ID is turned into its resource name for the message. This throws
    // Resources.NotFoundException if the ID has no name.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
