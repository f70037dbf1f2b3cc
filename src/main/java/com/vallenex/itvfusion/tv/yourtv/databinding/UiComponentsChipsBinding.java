/*
 * Binds the ui_components_chips layout: a ConstraintLayout root holding five Button chips and one
 * ToggleButton. Callers inflate it through either overload or pass an inflated tree to bind. bind
 * checks the six children in order and either returns a fully populated binding or throws a
 * NullPointerException naming the first absent id.
 */
package com.vallenex.itvfusion.tv.yourtv.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ToggleButton;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.vallenex.itvfusion.tv.yourtv.R;

public final class UiComponentsChipsBinding implements ViewBinding {
  @NonNull private final ConstraintLayout rootView;

  @NonNull public final Button chipLeadingTrailingIcon;

  @NonNull public final Button disabledChip;

  /**
   * The one ToggleButton among the children; a plain Button under R.id.filterChip would make bind
   * throw ClassCastException.
   */
  @NonNull public final ToggleButton filterChip;

  @NonNull public final Button inputChip;

  @NonNull public final Button longStringChip;

  @NonNull public final Button mainChip;

  /**
   * Private; bind is the only caller, so each argument is already known non-null.
   */
  private UiComponentsChipsBinding(@NonNull ConstraintLayout rootView,
      @NonNull Button chipLeadingTrailingIcon, @NonNull Button disabledChip,
      @NonNull ToggleButton filterChip, @NonNull Button inputChip, @NonNull Button longStringChip,
      @NonNull Button mainChip) {
    this.rootView = rootView;
    this.chipLeadingTrailingIcon = chipLeadingTrailingIcon;
    this.disabledChip = disabledChip;
    this.filterChip = filterChip;
    this.inputChip = inputChip;
    this.longStringChip = longStringChip;
    this.mainChip = mainChip;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static UiComponentsChipsBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static UiComponentsChipsBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // parent only shapes layout params here; attachToRoot false makes inflate return the chips
    // root that bind expects.
    View root = inflater.inflate(R.layout.ui_components_chips, parent, false);
    // A true flag requires a non-null parent.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static UiComponentsChipsBinding bind(@NonNull View rootView) {
    // Each lookup records its id so the first missing view can be reported.
    int id;
    // Labelled block: a failed check breaks out with id holding that lookup's resource, skipping
    // the return.
    missingId: {
      id = R.id.chipLeadingTrailingIcon;
      Button chipLeadingTrailingIcon = ViewBindings.findChildViewById(rootView, id);
      if (chipLeadingTrailingIcon == null) {
        break missingId;
      }

      id = R.id.disabledChip;
      Button disabledChip = ViewBindings.findChildViewById(rootView, id);
      if (disabledChip == null) {
        break missingId;
      }

      id = R.id.filterChip;
      ToggleButton filterChip = ViewBindings.findChildViewById(rootView, id);
      if (filterChip == null) {
        break missingId;
      }

      id = R.id.inputChip;
      Button inputChip = ViewBindings.findChildViewById(rootView, id);
      if (inputChip == null) {
        break missingId;
      }

      id = R.id.longStringChip;
      Button longStringChip = ViewBindings.findChildViewById(rootView, id);
      if (longStringChip == null) {
        break missingId;
      }

      id = R.id.mainChip;
      Button mainChip = ViewBindings.findChildViewById(rootView, id);
      if (mainChip == null) {
        break missingId;
      }

      // The root must be a ConstraintLayout, or this cast throws after all six children were
      // found.
      return new UiComponentsChipsBinding((ConstraintLayout) rootView, chipLeadingTrailingIcon,
          disabledChip, filterChip, inputChip, longStringChip, mainChip);
    }
    // Example: if only disabledChip is missing, the first check passes, the second breaks with id
    // = R.id.disabledChip, and that resource name ends the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
