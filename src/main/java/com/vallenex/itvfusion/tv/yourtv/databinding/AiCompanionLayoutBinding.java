/*
 * Binds the ai_companion_layout screen. It inflates the layout or takes a root that is already
 * inflated, finds seven required descendant views by ID, and exposes them as final fields next to
 * the ConstraintLayout root. Both inflate overloads funnel into bind. bind checks the views in a
 * fixed order, stops at the first missing one and throws with its resource name, so a binding
 * object exists only when every view was found.
 */
package com.vallenex.itvfusion.tv.yourtv.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.leanback.widget.BrowseFrameLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.vallenex.itvfusion.tv.yourtv.R;

public final class AiCompanionLayoutBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final TextView aiChannelChangeMessage;

  @NonNull
  public final BrowseFrameLayout aiVideoFocus;

  @NonNull
  public final LinearLayout buttonsParent;

  @NonNull
  public final BrowseFrameLayout chatContainer;

  /**
   * This is a ConstraintLayout found by ID among the root's descendants; it is not the root
   * object.
   */
  @NonNull
  public final ConstraintLayout chatView;

  @NonNull
  public final BrowseFrameLayout promptContainer;

  @NonNull
  public final BrowseFrameLayout promptMessage;

  private AiCompanionLayoutBinding(@NonNull ConstraintLayout rootView,
      @NonNull TextView aiChannelChangeMessage, @NonNull BrowseFrameLayout aiVideoFocus,
      @NonNull LinearLayout buttonsParent, @NonNull BrowseFrameLayout chatContainer,
      @NonNull ConstraintLayout chatView, @NonNull BrowseFrameLayout promptContainer,
      @NonNull BrowseFrameLayout promptMessage) {
    this.rootView = rootView;
    this.aiChannelChangeMessage = aiChannelChangeMessage;
    this.aiVideoFocus = aiVideoFocus;
    this.buttonsParent = buttonsParent;
    this.chatContainer = chatContainer;
    this.chatView = chatView;
    this.promptContainer = promptContainer;
    this.promptMessage = promptMessage;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static AiCompanionLayoutBinding inflate(@NonNull LayoutInflater inflater) {
    // With a null parent, the layout_* attributes on the layout's root have nothing to resolve
    // against. Whoever later adds the returned root to a container must supply the layout params.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static AiCompanionLayoutBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The attach flag is not passed to the inflater. Passing true would make the inflater return
    // the parent instead of the layout root, and bind must receive the layout's own root.
    View root = inflater.inflate(R.layout.ai_companion_layout, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static AiCompanionLayoutBinding bind(@NonNull View rootView) {
    // id always holds the ID of the lookup being tried. When a lookup returns null, the break
    // leaves the block with id still set to that missing view, and the message below names it.
    int id;
    missingId: {
      // Lookups run in this order, so if several views are missing only the first one in this list
      // is reported. For example, if chat_view and prompt_message are both absent, the error names
      // chat_view.
      id = R.id.ai_channel_change_message;
      TextView aiChannelChangeMessage = ViewBindings.findChildViewById(rootView, id);
      if (aiChannelChangeMessage == null) {
        break missingId;
      }

      id = R.id.ai_video_focus;
      BrowseFrameLayout aiVideoFocus = ViewBindings.findChildViewById(rootView, id);
      if (aiVideoFocus == null) {
        break missingId;
      }

      id = R.id.buttons_parent;
      LinearLayout buttonsParent = ViewBindings.findChildViewById(rootView, id);
      if (buttonsParent == null) {
        break missingId;
      }

      id = R.id.chat_container;
      BrowseFrameLayout chatContainer = ViewBindings.findChildViewById(rootView, id);
      if (chatContainer == null) {
        break missingId;
      }

      id = R.id.chat_view;
      ConstraintLayout chatView = ViewBindings.findChildViewById(rootView, id);
      if (chatView == null) {
        break missingId;
      }

      id = R.id.prompt_container;
      BrowseFrameLayout promptContainer = ViewBindings.findChildViewById(rootView, id);
      if (promptContainer == null) {
        break missingId;
      }

      id = R.id.prompt_message;
      BrowseFrameLayout promptMessage = ViewBindings.findChildViewById(rootView, id);
      if (promptMessage == null) {
        break missingId;
      }

      // The root is cast only after all seven lookups succeed; a root that is not a
      // ConstraintLayout throws ClassCastException here instead of the missing-view error.
      return new AiCompanionLayoutBinding((ConstraintLayout) rootView, aiChannelChangeMessage,
          aiVideoFocus, buttonsParent, chatContainer, chatView, promptContainer, promptMessage);
    }
    // getResourceName turns the int ID into its package:type/name form for the message. It throws
    // Resources.NotFoundException if the ID has no name.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
