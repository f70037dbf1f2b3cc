// Stand-in (stubs/leanback/LeanbackPatch.java merges it into leanback 1.0.0's GuidedAction): the members of the patched
// leanback that the app's guided steps call (common/CustomGuidedStepFragment, CustomGuidedActionsStylist).
package androidx.leanback.widget;

import android.text.InputType;

abstract class GuidedActionPatch extends GuidedAction {

    /** Whether this action takes its text in the given password input type, such as a PIN entry. */
    public boolean isPINVariant(int inputType) {
        boolean numberPassword = (inputType & InputType.TYPE_MASK_CLASS) == InputType.TYPE_CLASS_NUMBER
                && (inputType & InputType.TYPE_MASK_VARIATION) == InputType.TYPE_NUMBER_VARIATION_PASSWORD;
        return (numberPassword || isPasswordVariant(inputType))
                && (getInputType() == inputType || getEditInputType() == inputType);
    }

    /** Drops the text entered into the action, so a rejected PIN is typed again from empty. */
    public void clear() {
        setTitle("");
        if (getEditTitle() != null) {
            setEditTitle("");
        }
    }
}
