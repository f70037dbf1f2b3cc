/*
 * Holds typed references to nine views of the ui_components_buttons layout, whose root is a
 * leanback BrowseFrameLayout. Views come either from inflating the layout through either inflate
 * overload or from an existing tree passed to bind. bind finds each child by id in field order and
 * builds the binding only when all nine exist. A missing child stops the search and raises a
 * NullPointerException with its resource name, so the layout and this class must keep the same ids
 * and view types.
 */
package com.vallenex.itvfusion.tv.yourtv.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.leanback.widget.BrowseFrameLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.vallenex.itvfusion.tv.yourtv.R;
import com.vallenex.itvfusion.tv.yourtv.widget.MinervaButton;

public final class UiComponentsButtonsBinding implements ViewBinding {
  /**
   * Root returned by getRoot; bind casts the given view to BrowseFrameLayout, so a root of any
   * other type fails there.
   */
  @NonNull private final BrowseFrameLayout rootView;

  @NonNull public final LinearLayout button;

  @NonNull public final LinearLayout button22;

  @NonNull public final FrameLayout button33;

  /**
   * Declared field types must match the layout: a view of another class under one of these ids
   * makes the assignment in bind throw ClassCastException.
   */
  @NonNull public final MinervaButton buttonInactiveTest;

  @NonNull public final AppCompatImageView icon;

  @NonNull public final AppCompatImageView icon22;

  @NonNull public final AppCompatImageView icon33;

  @NonNull public final AppCompatTextView label;

  @NonNull public final AppCompatTextView label22;

  /**
   * Only stores references; all checking happens in bind before this is called.
   */
  private UiComponentsButtonsBinding(@NonNull BrowseFrameLayout rootView,
      @NonNull LinearLayout button, @NonNull LinearLayout button22, @NonNull FrameLayout button33,
      @NonNull MinervaButton buttonInactiveTest, @NonNull AppCompatImageView icon,
      @NonNull AppCompatImageView icon22, @NonNull AppCompatImageView icon33,
      @NonNull AppCompatTextView label, @NonNull AppCompatTextView label22) {
    this.rootView = rootView;
    this.button = button;
    this.button22 = button22;
    this.button33 = button33;
    this.buttonInactiveTest = buttonInactiveTest;
    this.icon = icon;
    this.icon22 = icon22;
    this.icon33 = icon33;
    this.label = label;
    this.label22 = label22;
  }

  @Override
  @NonNull
  public BrowseFrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static UiComponentsButtonsBinding inflate(@NonNull LayoutInflater inflater) {
    // Shorthand for inflating detached: with no parent, the root's XML layout params are not
    // applied until the caller adds the view somewhere.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static UiComponentsButtonsBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot false keeps the returned view as the layout's own root; parent, if given, only
    // shapes its layout params.
    View root = inflater.inflate(R.layout.ui_components_buttons, parent, false);
    // Needs a non-null parent when true, since addView is called on it directly.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static UiComponentsButtonsBinding bind(@NonNull View rootView) {
    // Each lookup records its id so the first missing view can be reported.
    int id;
    // Each failed check breaks out with id naming the absent view; success returns from inside, so
    // the code after the block runs only on failure.
    missingId: {
      id = R.id.button;
      LinearLayout button = ViewBindings.findChildViewById(rootView, id);
      if (button == null) {
        break missingId;
      }

      id = R.id.button22;
      LinearLayout button22 = ViewBindings.findChildViewById(rootView, id);
      if (button22 == null) {
        break missingId;
      }

      id = R.id.button33;
      FrameLayout button33 = ViewBindings.findChildViewById(rootView, id);
      if (button33 == null) {
        break missingId;
      }

      id = R.id.button_inactive_test;
      MinervaButton buttonInactiveTest = ViewBindings.findChildViewById(rootView, id);
      if (buttonInactiveTest == null) {
        break missingId;
      }

      id = R.id.icon;
      AppCompatImageView icon = ViewBindings.findChildViewById(rootView, id);
      if (icon == null) {
        break missingId;
      }

      id = R.id.icon22;
      AppCompatImageView icon22 = ViewBindings.findChildViewById(rootView, id);
      if (icon22 == null) {
        break missingId;
      }

      id = R.id.icon33;
      AppCompatImageView icon33 = ViewBindings.findChildViewById(rootView, id);
      if (icon33 == null) {
        break missingId;
      }

      id = R.id.label;
      AppCompatTextView label = ViewBindings.findChildViewById(rootView, id);
      if (label == null) {
        break missingId;
      }

      id = R.id.label22;
      AppCompatTextView label22 = ViewBindings.findChildViewById(rootView, id);
      if (label22 == null) {
        break missingId;
      }

      // Reached only when all nine lookups returned non-null views.
      return new UiComponentsButtonsBinding((BrowseFrameLayout) rootView, button, button22,
          button33, buttonInactiveTest, icon, icon22, icon33, label, label22);
    }
    // Example: with button and button22 present but button33 absent, the third check breaks with
    // id = R.id.button33, and the message ends with that id's resource name.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
