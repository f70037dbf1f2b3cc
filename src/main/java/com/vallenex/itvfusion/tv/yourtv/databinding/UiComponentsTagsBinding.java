/*
 * Binds the ui_components_tags layout: a LinearLayout root with five TextView tags and a
 * FrameLayout under the id title. Inflation by either overload ends in bind, which finds tag_1
 * through tag_5 and then title. It returns the binding only when all six are present, and
 * otherwise throws with the first missing id's name.
 */
package com.vallenex.itvfusion.tv.yourtv.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.vallenex.itvfusion.tv.yourtv.R;

public final class UiComponentsTagsBinding implements ViewBinding {
  @NonNull private final LinearLayout rootView;

  @NonNull public final TextView tag1;

  @NonNull public final TextView tag2;

  @NonNull public final TextView tag3;

  @NonNull public final TextView tag4;

  @NonNull public final TextView tag5;

  /**
   * Typed FrameLayout; a view of another class under R.id.title makes the lookup in bind throw
   * ClassCastException.
   */
  @NonNull public final FrameLayout title;

  /**
   * Private; bind is the only caller, after all six lookups have succeeded.
   */
  private UiComponentsTagsBinding(@NonNull LinearLayout rootView, @NonNull TextView tag1,
      @NonNull TextView tag2, @NonNull TextView tag3, @NonNull TextView tag4,
      @NonNull TextView tag5, @NonNull FrameLayout title) {
    this.rootView = rootView;
    this.tag1 = tag1;
    this.tag2 = tag2;
    this.tag3 = tag3;
    this.tag4 = tag4;
    this.tag5 = tag5;
    this.title = title;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static UiComponentsTagsBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static UiComponentsTagsBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // parent only shapes layout params; attachToRoot false makes inflate return the layout's own
    // LinearLayout root.
    View root = inflater.inflate(R.layout.ui_components_tags, parent, false);
    // Requires a non-null parent when true.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static UiComponentsTagsBinding bind(@NonNull View rootView) {
    // Each lookup records its id so the first missing view can be reported.
    int id;
    // Tags are checked from tag_1 upward, then title; the first absent one breaks out with its id
    // kept.
    missingId: {
      id = R.id.tag_1;
      TextView tag1 = ViewBindings.findChildViewById(rootView, id);
      if (tag1 == null) {
        break missingId;
      }

      id = R.id.tag_2;
      TextView tag2 = ViewBindings.findChildViewById(rootView, id);
      if (tag2 == null) {
        break missingId;
      }

      id = R.id.tag_3;
      TextView tag3 = ViewBindings.findChildViewById(rootView, id);
      if (tag3 == null) {
        break missingId;
      }

      id = R.id.tag_4;
      TextView tag4 = ViewBindings.findChildViewById(rootView, id);
      if (tag4 == null) {
        break missingId;
      }

      id = R.id.tag_5;
      TextView tag5 = ViewBindings.findChildViewById(rootView, id);
      if (tag5 == null) {
        break missingId;
      }

      id = R.id.title;
      FrameLayout title = ViewBindings.findChildViewById(rootView, id);
      if (title == null) {
        break missingId;
      }

      // The root must be a LinearLayout, or this cast throws once all children were found.
      return new UiComponentsTagsBinding((LinearLayout) rootView, tag1, tag2, tag3, tag4, tag5,
          title);
    }
    // Example: if tag_3 and title are both missing, the break happens at tag_3, so only
    // R.id.tag_3's resource name appears in the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
