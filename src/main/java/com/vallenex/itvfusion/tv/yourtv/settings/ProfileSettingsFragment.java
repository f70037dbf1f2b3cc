/*
 * Edits one profile in a guided step screen, and every edit or sub-screen ends in save(), which
 * sends the whole user object with the master PIN to the server. The name and PIN are edited in
 * place, while the avatar and ratings open their own steps on the parent fragment manager. Delete
 * closes the steps, then hands the account id to the activity. Once a save of the primary profile
 * goes through, its PIN becomes the master PIN for the next saves. The callbacks, when set, hear
 * of every save the server accepted.
 */
package com.vallenex.itvfusion.tv.yourtv.settings;

import android.os.Bundle;
import android.text.InputType;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.leanback.widget.GuidanceStylist;
import androidx.leanback.widget.GuidedAction;

import com.vallenex.android.ItvSession;
import com.vallenex.android.backoffice.UserAccountFullInfo;
import com.vallenex.android.backoffice.UserAccountObject;
import com.vallenex.android.constants.ItvObjectType;
import com.vallenex.android.utils.async.Promise;
import com.vallenex.itvfusion.tv.yourtv.ErrorActivity;
import com.vallenex.itvfusion.tv.yourtv.R;
import com.vallenex.itvfusion.tv.yourtv.SingleActivity;
import com.vallenex.itvfusion.tv.yourtv.common.CustomGuidedStepFragment;
import com.vallenex.itvfusion.tv.yourtv.login.user.AvatarSelectionFragment;
import com.vallenex.itvfusion.tv.yourtv.login.user.OnWizardFinishListener;

import java.util.List;

/**
 * Edits a profile, once its PIN or the master PIN was given: its name, PIN, avatar and ratings;
 * a profile other than the primary one can be deleted. Each change is saved on the server at once.
 */
public class ProfileSettingsFragment extends CustomGuidedStepFragment {
    /**
     * Ids of the actions, matched by the click and edit handlers; delete is added only for a
     * profile that is not the primary one.
     */
    private static final long ACTION_NAME = 1;
    private static final long ACTION_PIN = 2;
    private static final long ACTION_AVATAR = 3;
    private static final long ACTION_RATINGS = 4;
    private static final long ACTION_DELETE = 5;

    /**
     * The profile being edited; an edit changes this object itself before it is sent.
     */
    private UserAccountObject user;
    private String masterPin;
    /**
     * The profiles checked for a name clash; when null, no name counts as taken.
     */
    private List<UserAccountObject> accounts;
    private Callbacks callbacks;

    /**
     * masterPin: the PIN that the step before checked (the primary profile's); the server takes
     * the change with it.
     */
    public static ProfileSettingsFragment newInstance(UserAccountObject user, String masterPin, List<UserAccountObject> accounts) {
        ProfileSettingsFragment fragment = new ProfileSettingsFragment();
        fragment.user = user;
        fragment.masterPin = masterPin;
        fragment.accounts = accounts;
        return fragment;
    }

    /**
     * Optional; without it a save still goes through, but nobody is told.
     */
    public void setCallbacks(Callbacks callbacks) {
        this.callbacks = callbacks;
    }

    @Override
    @NonNull
    public GuidanceStylist.Guidance onCreateGuidance(Bundle savedInstanceState) {
        return new GuidanceStylist.Guidance(user.getName(), getString(R.string.set_lbl_settings), null, null);
    }

    @Override
    public void onCreateActions(@NonNull List<GuidedAction> actions, Bundle savedInstanceState) {
        actions.add(new GuidedAction.Builder(getActivity()).id(ACTION_NAME).title(user.getName())
                .description(R.string.profiles_lbl_username).editable(true).build());
        actions.add(new GuidedAction.Builder(getActivity()).id(ACTION_PIN).title("")
                .description(R.string.generic_lbl_enter_pin).editable(true)
                .inputType(getInputType()).editInputType(getInputType()).build());
        actions.add(new GuidedAction.Builder(getActivity()).id(ACTION_AVATAR).title(R.string.shell_profile_avatar).build());
        actions.add(new GuidedAction.Builder(getActivity()).id(ACTION_RATINGS).title(R.string.shell_profile_ratings).build());
        if (!user.isPrimaryAcc()) {
            actions.add(new GuidedAction.Builder(getActivity()).id(ACTION_DELETE).title(R.string.shell_profile_delete).build());
        }
    }

    @Override
    public long onGuidedActionEditedAndProceed(GuidedAction action) {
        // A null title counts as empty, and the value is trimmed, so " Anna " is saved as "Anna"
        // and a blank field is refused.
        String value = action.getTitle() != null ? action.getTitle().toString().trim() : "";
        if (action.getId() == ACTION_NAME) {
            // On a bad name the field shows the old name again. An empty value gives the
            // empty-name error; renaming to "ben" while another profile is "Ben" gives the taken
            // error, as names are compared without case.
            if (TextUtils.isEmpty(value) || isNameTaken(value)) {
                action.setTitle(user.getName());
                showError(TextUtils.isEmpty(value) ? R.string.shell_profile_name_empty : R.string.profiles_msg_descrp_username_taken);
                return GuidedAction.ACTION_ID_CURRENT;
            }
            user.setName(value);
            // The title shows the new name, and an earlier error goes.
            getGuidanceStylist().getTitleView().setText(value);
            getGuidanceStylist().getBreadcrumbView().setText(null);
            save();
        } else if (action.getId() == ACTION_PIN) {
            // The field is cleared whatever was typed, so the PIN does not stay on screen.
            action.setTitle("");
            // The PIN must have exactly the length of pin_max_length and hold only digits; with a
            // length of four, "0123" passes while "123" and "12a4" are refused.
            if (value.length() != getResources().getInteger(R.integer.pin_max_length) || !TextUtils.isDigitsOnly(value)) {
                showError(R.string.pin_additional_text);
                return GuidedAction.ACTION_ID_CURRENT;
            }
            user.setPIN(value);
            save();
        }
        // Every path returns the current action, so the focus stays on the edited field.
        return GuidedAction.ACTION_ID_CURRENT;
    }

    /**
     * A profile clashes only when it is another object with the same name, ignoring case, and a
     * different account id. So the edited profile never clashes with itself, even as a separate
     * copy in the list.
     */
    private boolean isNameTaken(String name) {
        if (accounts != null) {
            for (UserAccountObject account : accounts) {
                if (account != user && name.equalsIgnoreCase(account.getName())
                        && !account.getAccountId().equals(user.getAccountId())) {
                    return true;
                }
            }
        }
        return false;
    }

    @Override
    public void onGuidedActionClicked(GuidedAction action) {
        if (action.getId() == ACTION_AVATAR) {
            add(getParentFragmentManager(), AvatarSelectionFragment.newInstanceInGuidedStepFragment(null, user));
        } else if (action.getId() == ACTION_RATINGS) {
            // Movie ratings step; when it finishes, onFinish calls save() so the changed parental
            // data reaches the server.
            add(getParentFragmentManager(), RatingsFragment.newInstance(ItvObjectType.MOVIE_RATING, user, new OnWizardFinishListener() {
                @Override
                public void onFinish(UserAccountObject accountObject) {
                    save();
                }

                @Override
                public boolean shouldShowRatingsScreens() {
                    return true;
                }
            }));
        } else if (action.getId() == ACTION_DELETE) {
            // The guided steps close before the activity is given the account id.
            finishGuidedStepSupportFragments();
            ((SingleActivity) requireActivity()).showAccountChooserOnTop(user.getAccountId());
        }
    }

    private void save() {
        progressBarManager.show();
        ItvSession session = ItvSession.getInstance();
        // The user object already holds the change when it is sent, so it keeps the change
        // whichever way the call ends.
        hope(session.getUsers().updateAccount(session.getSessionData(), user, false, masterPin)).subscribe(new Promise.UICallback<UserAccountFullInfo>(this) {
            @Override
            protected void onArrival(UserAccountFullInfo result) {
                progressBarManager.hide();
                // A new PIN of the primary profile is the one that the server takes from now on.
                if (user.isPrimaryAcc()) {
                    masterPin = user.getPIN();
                }
                if (callbacks != null) {
                    callbacks.onProfileUpdated();
                }
            }

            @Override
            protected void onError(Exception e) {
                progressBarManager.hide();
                // On failure the progress hides and an error screen shows; the callbacks are not
                // told.
                ErrorActivity.showError(getActivity(), R.string.error_account_info_update);
            }
        });
    }

    /**
     * Told after each save that the server accepted.
     */
    public interface Callbacks {
        void onProfileUpdated();
    }
}
