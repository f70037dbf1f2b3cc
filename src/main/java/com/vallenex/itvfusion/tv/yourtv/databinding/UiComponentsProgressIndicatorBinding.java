/*
 * Binds the ui_components_progress_indicator layout, exposing its four ProgressBar children under
 * a ConstraintLayout root. Both inflate overloads inflate detached and then call bind. bind
 * resolves the bars in declaration order and throws a NullPointerException naming the first one it
 * cannot find.
 */
package com.vallenex.itvfusion.tv.yourtv.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.vallenex.itvfusion.tv.yourtv.R;

public final class UiComponentsProgressIndicatorBinding implements ViewBinding {
  @NonNull private final ConstraintLayout rootView;

  @NonNull public final ProgressBar accentProgress;

  @NonNull public final ProgressBar liveTvProgress;

  @NonNull public final ProgressBar mainProgress;

  @NonNull public final ProgressBar recordingsProgress;

  /**
   * Private; called only from bind once all four bars are known non-null.
   */
  private UiComponentsProgressIndicatorBinding(@NonNull ConstraintLayout rootView,
      @NonNull ProgressBar accentProgress, @NonNull ProgressBar liveTvProgress,
      @NonNull ProgressBar mainProgress, @NonNull ProgressBar recordingsProgress) {
    this.rootView = rootView;
    this.accentProgress = accentProgress;
    this.liveTvProgress = liveTvProgress;
    this.mainProgress = mainProgress;
    this.recordingsProgress = recordingsProgress;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static UiComponentsProgressIndicatorBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static UiComponentsProgressIndicatorBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot false makes inflate return the layout's own root, not parent, so bind receives
    // the right view.
    View root = inflater.inflate(R.layout.ui_components_progress_indicator, parent, false);
    // A true flag needs a non-null parent, since addView is called on it.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static UiComponentsProgressIndicatorBinding bind(@NonNull View rootView) {
    // Each lookup records its id so the first missing view can be reported.
    int id;
    // On a failed check the break leaves id set to that bar's resource, so the exception names it.
    missingId: {
      id = R.id.accentProgress;
      ProgressBar accentProgress = ViewBindings.findChildViewById(rootView, id);
      if (accentProgress == null) {
        break missingId;
      }

      id = R.id.liveTvProgress;
      ProgressBar liveTvProgress = ViewBindings.findChildViewById(rootView, id);
      if (liveTvProgress == null) {
        break missingId;
      }

      id = R.id.mainProgress;
      ProgressBar mainProgress = ViewBindings.findChildViewById(rootView, id);
      if (mainProgress == null) {
        break missingId;
      }

      id = R.id.recordingsProgress;
      ProgressBar recordingsProgress = ViewBindings.findChildViewById(rootView, id);
      if (recordingsProgress == null) {
        break missingId;
      }

      // Reached only with all four bars found; the root must also be a ConstraintLayout for this
      // cast.
      return new UiComponentsProgressIndicatorBinding((ConstraintLayout) rootView, accentProgress,
          liveTvProgress, mainProgress, recordingsProgress);
    }
    // Example: if mainProgress alone is absent, accentProgress and liveTvProgress pass, id is
    // R.id.mainProgress at the break, and its resource name ends the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
