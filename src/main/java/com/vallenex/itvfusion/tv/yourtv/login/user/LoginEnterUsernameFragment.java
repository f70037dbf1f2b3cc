/*
 * Collects the name for a new account in a guided input step. A name is rejected if it already
 * appears in the supplied account list or if it contains anything other than letters, digits and
 * spaces. An accepted name is written onto the shared defaults user. The next step is then added:
 * avatar selection when the session's syncAccountsPin() is true, PIN entry otherwise.
 */
package com.vallenex.itvfusion.tv.yourtv.login.user;

import android.os.Bundle;
import android.text.InputType;

import com.vallenex.android.ItvSession;
import com.vallenex.android.backoffice.UserAccountObject;
import com.vallenex.itvfusion.tv.yourtv.R;

import java.util.List;

/**
 * Wizard step asking for the name of a new user account.
 */
public class LoginEnterUsernameFragment extends LoginInputFragment {

    private OnWizardFinishListener listener;
    private List<UserAccountObject> accountsList;
    private UserAccountObject defaultsUser;

    /**
     * The listener, list and defaults are stored straight into fields, not into fragment
     * arguments, so this factory is the only place they get set.
     */
    public static LoginEnterUsernameFragment newInstance(OnWizardFinishListener listener,
                                                         List<UserAccountObject> list,
                                                         UserAccountObject defaults) {
        LoginEnterUsernameFragment fragment = new LoginEnterUsernameFragment();
        fragment.listener = listener;
        fragment.accountsList = list;
        fragment.defaultsUser = defaults;
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // These values must be set here, before onResume, because LoginInputFragment builds its
        // editable action from them there.
        inputType = InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PERSON_NAME;
        actionHint = R.string.profiles_lbl_username;
        errorHint = R.string.error_username_empty;
    }

    @Override
    protected long onValueEdited(String name) {
        // Uniqueness is checked first, so a taken name that also has symbols shows the "taken"
        // message. Names are compared with case-sensitive equals.
        if (!UserValidator.isUniqueName(name, accountsList)) {
            showError(UserValidator.ERROR_USER_ALREADY_EXIST);
            return 7L;
        }

        if(!UserValidator.isValidName(name)) {
            showError(UserValidator.ERROR_CONTAINS_SPECIAL_SYMBOLS);
            return 7L;
        }

        // This mutates the caller's defaults object; the same instance is handed to whichever step
        // comes next.
        defaultsUser.setName(name);
        if(ItvSession.getInstance().syncAccountsPin()) {
            add(getActivity().getSupportFragmentManager(),
                    AvatarSelectionFragment.newInstanceInGuidedStepFragment(listener, defaultsUser));
        } else {
            add(getActivity().getSupportFragmentManager(),
                    LoginEnterPINFragment.newInstance(listener, defaultsUser));
        }

        return 6L;
    }
}
