/*
 * Base for settings steps that edit one text value. A subclass fills the protected fields, and
 * onResume turns them into a single editable action. A confirmed edit is trimmed, checked for
 * emptiness and passed to the subclass's onValueEdited. updateUser sends the changed account
 * through the session's user service: it applies the new value through the setValue hook before
 * the request and restores the old one if the request fails. Either outcome then closes the guided
 * steps through finishFragment.
 */
package com.vallenex.itvfusion.tv.yourtv.settings;

import android.os.Bundle;
import android.text.InputFilter;
import android.text.TextUtils;
import android.view.View;

import androidx.leanback.widget.GuidanceStylist;
import androidx.leanback.widget.GuidedAction;

import com.vallenex.android.ItvSession;
import com.vallenex.android.backoffice.UserAccountFullInfo;
import com.vallenex.android.backoffice.UserAccountObject;
import com.vallenex.android.throwables.EdgeCommException;
import com.vallenex.android.utils.async.Promise;
import com.vallenex.itvfusion.tv.yourtv.ErrorActivity;
import com.vallenex.itvfusion.tv.yourtv.R;
import com.vallenex.itvfusion.tv.yourtv.common.CustomGuidedAction;
import com.vallenex.itvfusion.tv.yourtv.common.CustomGuidedStepFragment;
import com.vallenex.itvfusion.tv.yourtv.utils.InputModeLifecycleHelper;

public abstract class SingleInputFragment extends CustomGuidedStepFragment {

    /**
     * The one editable action. It stays null until the first onResume builds it, so later resumes
     * reuse it instead of adding a duplicate.
     */
    protected CustomGuidedAction build;
    protected UserAccountObject currentUser;

    /**
     * String resource ids. If title is left at 0, onCreateGuidance falls back to actionHint.
     */
    protected int title;
    protected int actionHint;
    protected String description;
    protected int errorHint;
    protected int inputType;
    protected CharSequence inputLabelText;
    protected InputFilter[] editTextFilters;

    protected ItvSession session;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        session = ItvSession.getInstance();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The input-mode observer is tied to the view lifecycle. It is registered only when an
        // activity is attached and a description is set, and it goes away with the view.
        if(getActivity() != null && !TextUtils.isEmpty(description)) {
            getViewLifecycleOwner().getLifecycle().addObserver(new InputModeLifecycleHelper(getActivity().getWindow()));
        }

    }

    @Override
    public void onResume() {
        super.onResume();

        // The protected fields are read here, so a subclass must set them before the first resume.
        // Changes made afterwards do not reach the action already built.
        if (build == null) {
            build = new CustomGuidedAction.Builder(getActivity())
                    .editable(true)
                    .inputType(inputType)
                    .editInputType(inputType)
                    .title(getInputDefaultValue())
                    .titleHint(actionHint)
                    .setInputLabelText(inputLabelText)
                    .setEditTextFilters(editTextFilters)
                    .description(description)
                    .build();
            getActions().add(build);
            notifyActionsChanged();
        }
    }

    /**
     * Subclasses override this to prefill the field; the empty default leaves only the hint
     * visible.
     */
    protected String getInputDefaultValue() {
        return "";
    }

    @Override
    public long onGuidedActionEditedAndProceed(GuidedAction action) {
        // Because the text is trimmed, input made only of spaces counts as empty and shows
        // errorHint instead of reaching onValueEdited.
        String text = action.getTitle().toString().trim();
        if (TextUtils.isEmpty(text)) {
            showError(errorHint);
            return 1L;
        }

        return handleAction(onValueEdited(text), action);
    }

    @Override
    public GuidanceStylist.Guidance onCreateGuidance(Bundle savedInstanceState) {
        // If both title and actionHint are 0, getString fails, so at least one must name a string
        // resource.
        if(title == 0) {
            title = actionHint;
        }
        return new GuidanceStylist.Guidance(getString(title), null, null, null);
    }

    protected void updateUser(final String oldValue, final String newValue) {

        // The progress bar shows first, then setValue runs before the request, so whatever its
        // override changes on currentUser is included in the update.
        progressBarManager.show();

        setValue(newValue);

        session.getUsers().updateAccount(session.getSessionData(), currentUser, false).subscribe(new Promise.UICallback<UserAccountFullInfo>(this) {

            @Override
            protected void onArrival(UserAccountFullInfo result) {
                progressBarManager.hide();
                finishFragment();
            }

            @Override
            protected void onError(Exception e) {
                int errorMessage = R.string.error_account_info_update;
                if (e instanceof EdgeCommException) {
                    EdgeCommException ex = (EdgeCommException) e;
                    // 1304: account allowance exceeded
                    if (ex.getError() != null && ex.getError().getReturnCode() == 1304) {
                        errorMessage = R.string.vod_msg_er_allowance_exceeded;
                    }
                }
                // On failure the old value is put back through setValue before the steps close,
                // leaving the local account as it was before the edit.
                ErrorActivity.showError(getActivity(), errorMessage);
                progressBarManager.hide();
                setValue(oldValue);
                finishFragment();
            }
        });
    }

    /**
     * Empty hook that updateUser calls with the new value and, on failure, with the old one.
     * Without an override, currentUser is sent unchanged.
     */
    protected void setValue(String value) {

    }

    protected void finishFragment() {
        finishGuidedStepSupportFragments();
    }

    protected abstract long onValueEdited(String value);

}
