/*
 * Wraps the ai_companion_prompt_message layout. Its root is a TextView, which is also the only
 * view the binding exposes, so bind does no child lookups.
 */
package com.vallenex.itvfusion.tv.yourtv.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;

import com.vallenex.itvfusion.tv.yourtv.R;

public final class AiCompanionPromptMessageBinding implements ViewBinding {
  @NonNull
  private final TextView rootView;

  private AiCompanionPromptMessageBinding(@NonNull TextView rootView) {
    this.rootView = rootView;
  }

  @Override
  @NonNull
  public TextView getRoot() {
    return rootView;
  }

  @NonNull
  public static AiCompanionPromptMessageBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static AiCompanionPromptMessageBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.ai_companion_prompt_message, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static AiCompanionPromptMessageBinding bind(@NonNull View rootView) {
    // The parameter is annotated @NonNull, but this check still rejects null from callers that
    // ignore the annotation. The exception message names the parameter.
    if (rootView == null) {
      throw new NullPointerException("rootView");
    }

    // No ID checks are needed here. A root that is not a TextView fails this cast with
    // ClassCastException.
    return new AiCompanionPromptMessageBinding((TextView) rootView);
  }
}
