/*
 * Binds the ai_onboarding_view layout into a parent that already exists. The layout's views are
 * inflated straight into the given ViewGroup, and that parent becomes the binding's root. bind
 * then finds the HorizontalGridView and the AiOnboardingCurrentStepView among the parent's
 * descendants. Only the parent-taking inflate exists, so the views always end up inside a
 * caller-supplied container.
 */
package com.vallenex.itvfusion.tv.yourtv.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.leanback.widget.HorizontalGridView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.vallenex.itvfusion.tv.yourtv.R;
import com.vallenex.itvfusion.tv.yourtv.aicompanion.onboarding.AiOnboardingCurrentStepView;

public final class AiOnboardingViewBinding implements ViewBinding {
  @NonNull
  private final View rootView;

  @NonNull
  public final HorizontalGridView aiOnboardingGridview;

  @NonNull
  public final AiOnboardingCurrentStepView aiOnboardingStepIndicator;

  private AiOnboardingViewBinding(@NonNull View rootView,
      @NonNull HorizontalGridView aiOnboardingGridview,
      @NonNull AiOnboardingCurrentStepView aiOnboardingStepIndicator) {
    this.rootView = rootView;
    this.aiOnboardingGridview = aiOnboardingGridview;
    this.aiOnboardingStepIndicator = aiOnboardingStepIndicator;
  }

  @Override
  @NonNull
  public View getRoot() {
    return rootView;
  }

  @NonNull
  public static AiOnboardingViewBinding inflate(@NonNull LayoutInflater inflater,
      @NonNull ViewGroup parent) {
    // The parameter is annotated @NonNull, but this check still rejects a null parent with a
    // message naming it. Without the check, inflate would treat the call as having no parent.
    if (parent == null) {
      throw new NullPointerException("parent");
    }
    // With a non-null parent, the two-argument inflate attaches the views to parent and returns
    // parent. That is why bind is given parent here, not a separate layout root.
    inflater.inflate(R.layout.ai_onboarding_view, parent);
    return bind(parent);
  }

  @NonNull
  public static AiOnboardingViewBinding bind(@NonNull View rootView) {
    int id;
    missingId: {
      id = R.id.ai_onboarding_gridview;
      HorizontalGridView aiOnboardingGridview = ViewBindings.findChildViewById(rootView, id);
      if (aiOnboardingGridview == null) {
        break missingId;
      }

      id = R.id.ai_onboarding_step_indicator;
      AiOnboardingCurrentStepView aiOnboardingStepIndicator = ViewBindings.findChildViewById(rootView, id);
      if (aiOnboardingStepIndicator == null) {
        break missingId;
      }

      // rootView is kept as a plain View with no cast, so any container type can serve as the
      // root.
      return new AiOnboardingViewBinding(rootView, aiOnboardingGridview, aiOnboardingStepIndicator);
    }
    // The int ID is turned into its resource name for the message. This throws
    // Resources.NotFoundException if the ID has no name.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
