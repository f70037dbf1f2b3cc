/*
 * Binds the ai_companion_chat layout. It either inflates the layout or wraps a root that already
 * exists, then finds the one required child, parent_view, and keeps it beside the ConstraintLayout
 * root. Both inflate overloads end in bind, so the lookup and its failure message live in one
 * place.
 */
package com.vallenex.itvfusion.tv.yourtv.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.vallenex.itvfusion.tv.yourtv.R;

public final class AiCompanionChatBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final LinearLayout parentView;

  private AiCompanionChatBinding(@NonNull ConstraintLayout rootView,
      @NonNull LinearLayout parentView) {
    this.rootView = rootView;
    this.parentView = parentView;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static AiCompanionChatBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static AiCompanionChatBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The layout is inflated with attachToParent false, so the parent only supplies layout params.
    // Adding happens below, and only when asked, which means a true flag with a null parent fails
    // at addView.
    View root = inflater.inflate(R.layout.ai_companion_chat, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static AiCompanionChatBinding bind(@NonNull View rootView) {
    int id;
    // id is assigned before the lookup, so after the break it still names the view that was not
    // found.
    missingId: {
      id = R.id.parent_view;
      LinearLayout parentView = ViewBindings.findChildViewById(rootView, id);
      if (parentView == null) {
        break missingId;
      }

      // The cast expects the layout's root to be a ConstraintLayout; any other root type throws
      // ClassCastException here.
      return new AiCompanionChatBinding((ConstraintLayout) rootView, parentView);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
