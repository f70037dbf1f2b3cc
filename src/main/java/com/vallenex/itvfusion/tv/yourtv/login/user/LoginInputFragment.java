/*
 * Base for single-field wizard steps. A subclass fills inputType, the hint ids, description and
 * filters in onCreate. On the first onResume this class builds one editable action from those
 * fields. When the user confirms, the trimmed text is checked for emptiness and then passed to the
 * subclass's onValueEdited. Its result goes to handleAction.
 */
package com.vallenex.itvfusion.tv.yourtv.login.user;

import android.os.Bundle;
import android.text.InputFilter;
import android.text.TextUtils;
import android.view.View;

import androidx.leanback.widget.GuidanceStylist;
import androidx.leanback.widget.GuidedAction;

import com.vallenex.itvfusion.tv.yourtv.common.CustomGuidedAction;
import com.vallenex.itvfusion.tv.yourtv.common.CustomGuidedStepFragment;
import com.vallenex.itvfusion.tv.yourtv.utils.InputModeLifecycleHelper;

public abstract class LoginInputFragment extends CustomGuidedStepFragment {

    protected int title;
    protected int actionHint;
    protected int errorHint;
    protected int inputType;
    protected String description;
    protected CustomGuidedAction build;
    protected InputFilter[] editTextFilters;

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The input-mode lifecycle observer is attached only for steps that have a non-empty
        // description.
        if (getActivity() != null && !TextUtils.isEmpty(description)){
            getViewLifecycleOwner().getLifecycle().addObserver(new InputModeLifecycleHelper(getActivity().getWindow()));
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // build stays non-null after the first resume, so the action is added only once. On later
        // resumes only a LoginCheckMasterPINFragment reacts, by popping the back stack.
        if (build == null) {
            build = new CustomGuidedAction.Builder(getActivity())
                    .editable(true)
                    .inputType(inputType)
                    .editInputType(inputType)
                    .title("")
                    .titleHint(actionHint)
                    .setEditTextFilters(editTextFilters)
                    .description(description)
                    .build();
            getActions().add(build);
            notifyActionsChanged();
        } else if(this instanceof LoginCheckMasterPINFragment) {
            getActivity().getSupportFragmentManager().popBackStack();
        }
    }

    @Override
    public GuidanceStylist.Guidance onCreateGuidance(Bundle savedInstanceState) {
        // A title of 0 means no resource was set, so the action hint's string is used as the
        // heading.
        if (title == 0) {
            title = actionHint;
        }
        return new GuidanceStylist.Guidance(getString(title), null, null, null);
    }

    protected abstract long onValueEdited(String value);

    @Override
    public long onGuidedActionEditedAndProceed(GuidedAction action) {
        // Trimming makes whitespace-only input count as empty. For example, "  " becomes "".
        String value = action.getTitle().toString().trim();

        if (TextUtils.isEmpty(value)) {
            showError(errorHint);
            // Empty input returns 1 and shows errorHint without ever calling the subclass's
            // onValueEdited.
            return 1L;
        }

        return handleAction(onValueEdited(value), action);
    }
}
