package com.vallenex.itvfusion.tv.yourtv.common;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.InputFilter;
import android.view.inputmethod.EditorInfo;

import androidx.leanback.widget.GuidedAction;

/**
 * A guided action with what CustomGuidedActionsStylist shows beside leanback's: the edit field's
 * hint, label, filters and IME action.
 */
public class CustomGuidedAction extends GuidedAction {
    private int editTextHint;
    private CharSequence inputLabelText;
    private InputFilter[] editTextFilters;
    private int imeOption = EditorInfo.IME_ACTION_NEXT;
    private boolean toggleButton;
    private Drawable customCheckMark;
    private int unfocusedBgColor;

    protected CustomGuidedAction() {
    }

    /** The hint string id of the edit field, 0 for none. */
    public int getEditTextHint() {
        return editTextHint;
    }

    public CharSequence getInputLabelText() {
        return inputLabelText;
    }

    public InputFilter[] getEditTextFilters() {
        return editTextFilters;
    }

    public int getImeOption() {
        return imeOption;
    }

    /** Whether the action shows a switch (the stylist flips it and the checked state on release). */
    public boolean isToggleButton() {
        return toggleButton;
    }

    /** The drawable that replaces leanback's check mark, or null. */
    public Drawable getCustomCheckMark() {
        return customCheckMark;
    }

    /** The background colour while not focused, 0 for none. */
    public int getUnfocusedBgColor() {
        return unfocusedBgColor;
    }

    public static class Builder extends GuidedAction.BuilderBase<Builder> {
        private int editTextHint;
        private CharSequence inputLabelText;
        private InputFilter[] editTextFilters;
        private int imeOption = EditorInfo.IME_ACTION_NEXT;

        public Builder(Context context) {
            super(context);
        }

        public Builder titleHint(int hintResId) {
            editTextHint = hintResId;
            return this;
        }

        public Builder setInputLabelText(CharSequence label) {
            inputLabelText = label;
            return this;
        }

        public Builder setEditTextFilters(InputFilter[] filters) {
            editTextFilters = filters;
            return this;
        }

        public Builder setImeOption(int imeOption) {
            this.imeOption = imeOption;
            return this;
        }

        public CustomGuidedAction build() {
            CustomGuidedAction action = new CustomGuidedAction();
            applyValues(action);
            action.editTextHint = editTextHint;
            action.inputLabelText = inputLabelText;
            action.editTextFilters = editTextFilters;
            action.imeOption = imeOption;
            return action;
        }
    }
}
