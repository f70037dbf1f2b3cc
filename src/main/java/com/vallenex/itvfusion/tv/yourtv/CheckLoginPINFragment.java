/*
 * A PIN entry step built on SingleInputFragment. newInstance stores the expected PIN in the
 * arguments and keeps the listener in a field. onCreate copies the help texts into the base
 * class's fields, and onValueEdited compares each entry with the stored PIN. setHelpTexts only has
 * an effect if called before onCreate, which is where the texts are read.
 */
package com.vallenex.itvfusion.tv.yourtv;

import android.os.Bundle;

import com.vallenex.itvfusion.tv.yourtv.login.OnPinConfirmationListener;
import com.vallenex.itvfusion.tv.yourtv.login.user.UserValidator;
import com.vallenex.itvfusion.tv.yourtv.settings.SingleInputFragment;
import com.vallenex.itvfusion.tv.yourtv.utils.TvUtils;

/**
 * Asks for the PIN of a profile (to log in with it, or to buy with it) and tells the listener when
 * the entry matches.
 */
public class CheckLoginPINFragment extends SingleInputFragment {
    private static final String ARG_ACCOUNT_PIN = "CheckLoginPINFragment.ARG_ACCOUNT_PIN";
    /**
     * Set by newInstance and called once an entered PIN matches.
     */
    private OnPinConfirmationListener listener;
    /**
     * These defaults apply unless setHelpTexts replaces them before onCreate.
     */
    private int helpTitle = R.string.generic_lbl_pin_required;
    private int helpActionHint = R.string.parental_msg_cf_pin_confirm_hint;
    private int helpErrorHint = R.string.generic_msg_er_wrong_pin;

    public static CheckLoginPINFragment newInstance(String accountPin, OnPinConfirmationListener listener) {
        CheckLoginPINFragment fragment = new CheckLoginPINFragment();
        fragment.listener = listener;
        Bundle bundle = new Bundle();
        bundle.putString(ARG_ACCOUNT_PIN, accountPin);
        fragment.setArguments(bundle);
        return fragment;
    }

    /**
     * Replaces the title, the hint of the input and the wrong-PIN message; before the step shows.
     */
    public void setHelpTexts(int title, int actionHint, int errorHint) {
        helpTitle = title;
        helpActionHint = actionHint;
        helpErrorHint = errorHint;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        inputType = getInputType();
        description = getString(R.string.pin_additional_text);
        title = helpTitle;
        actionHint = helpActionHint;
        errorHint = helpErrorHint;
        editTextFilters = UserValidator.getPinMaxLengthFilter();
    }

    @Override
    protected long onValueEdited(String pin) {
        // The comparison is an exact string match; a missing stored PIN never matches, because
        // equals returns false for null.
        if (pin.equals(getArguments().getString(ARG_ACCOUNT_PIN))) {
            listener.onSuccess();
            // Returns 6 after a match and 7 after showing the error; the two values are handed
            // back to the base class.
            return 6L;
        }
        showError(errorHint);
        return 7L;
    }

    @Override
    public void onDestroyView() {
        // The keyboard is hidden while the view still exists, before the base class tears it down.
        TvUtils.hideKeyboard(getView());
        super.onDestroyView();
    }
}
