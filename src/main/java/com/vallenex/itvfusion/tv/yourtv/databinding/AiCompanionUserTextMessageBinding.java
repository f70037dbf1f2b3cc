/*
 * Binds the ai_companion_user_text_message layout. Under a ConstraintLayout root it finds three
 * required descendants: the arrow and user_avatar ImageViews and the user_text_message TextView.
 * Either inflate path ends in bind. bind builds the object only when all three are present;
 * otherwise it throws with the missing view's resource name.
 */
package com.vallenex.itvfusion.tv.yourtv.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.vallenex.itvfusion.tv.yourtv.R;

public final class AiCompanionUserTextMessageBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final ImageView arrow;

  @NonNull
  public final ImageView userAvatar;

  @NonNull
  public final TextView userTextMessage;

  private AiCompanionUserTextMessageBinding(@NonNull ConstraintLayout rootView,
      @NonNull ImageView arrow, @NonNull ImageView userAvatar, @NonNull TextView userTextMessage) {
    this.rootView = rootView;
    this.arrow = arrow;
    this.userAvatar = userAvatar;
    this.userTextMessage = userTextMessage;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static AiCompanionUserTextMessageBinding inflate(@NonNull LayoutInflater inflater) {
    // Inflates with no parent and no attach, so the caller must add the returned root to a
    // container itself.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static AiCompanionUserTextMessageBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The flag is handled separately, not by the inflater. That keeps the return value the
    // layout's own root, which is what bind casts and searches.
    View root = inflater.inflate(R.layout.ai_companion_user_text_message, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static AiCompanionUserTextMessageBinding bind(@NonNull View rootView) {
    int id;
    // On a null lookup the break skips the constructor, and id still holds the failing ID. For
    // example, if arrow is found but user_avatar is not, id is R.id.user_avatar when the exception
    // is built.
    missingId: {
      id = R.id.arrow;
      ImageView arrow = ViewBindings.findChildViewById(rootView, id);
      if (arrow == null) {
        break missingId;
      }

      id = R.id.user_avatar;
      ImageView userAvatar = ViewBindings.findChildViewById(rootView, id);
      if (userAvatar == null) {
        break missingId;
      }

      id = R.id.user_text_message;
      TextView userTextMessage = ViewBindings.findChildViewById(rootView, id);
      if (userTextMessage == null) {
        break missingId;
      }

      // The cast runs last, so a layout whose root is not a ConstraintLayout fails with
      // ClassCastException even when all three children exist.
      return new AiCompanionUserTextMessageBinding((ConstraintLayout) rootView, arrow, userAvatar,
          userTextMessage);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
