/*
 * The Done action of the keyboard on the input field triggers the check. Every try ends with the
 * field cleared. The outcome goes to the confirmation listener as a ChoiceDefinition. The PIN is
 * compared with the one of the current account in the session data. onResume puts focus in the
 * field so the user can type at once.
 */
package com.vallenex.itvfusion.tv.yourtv.purchase;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import com.vallenex.android.ManagerHolder;
import com.vallenex.android.backoffice.UserAccountObject;
import com.vallenex.android.remotescheduler.ChoiceDefinition;
import com.vallenex.itvfusion.tv.yourtv.R;

/**
 * The PIN step of a purchase: the PIN typed is checked against the current account's; the right one confirms
 * (generic_btn_yes), a wrong one is an error (generic_msg_er_wrong_pin) and the field is cleared for another try.
 */
public class PurchasePinFragment extends ChainedNavigationFragment {
    private ManagerHolder managers;
    private OnChoiceConfirmationListener confirmationListener;

    public static PurchasePinFragment newInstance(ManagerHolder managers, OnChoiceConfirmationListener confirmationListener) {
        PurchasePinFragment fragment = new PurchasePinFragment();
        fragment.managers = managers;
        fragment.confirmationListener = confirmationListener;
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_purchase_pin, container, false);
        if (!TextUtils.isEmpty(getTitle())) {
            ((TextView) root.findViewById(R.id.purchase_pin_title)).setText(getTitle());
        }
        EditText input = root.findViewById(R.id.purchase_pin_input);
        input.setOnEditorActionListener((view, actionId, event) -> {
            // Other editor actions return false, so their default handling goes on.
            if (actionId != EditorInfo.IME_ACTION_DONE) {
                return false;
            }
            checkPin(input.getText().toString());
            // Cleared after right and wrong PINs alike.
            input.setText("");
            return true;
        });
        return root;
    }

    @Override
    public void onResume() {
        super.onResume();
        View view = getView();
        if (view != null) {
            view.findViewById(R.id.purchase_pin_input).requestFocus();
        }
    }

    private void checkPin(String pin) {
        // Without a listener the PIN isn't checked at all.
        if (confirmationListener == null) {
            return;
        }
        // Missing managers or no current account count as a wrong PIN. The match is exact string
        // equality, so "1234 " doesn't match "1234".
        UserAccountObject account = managers != null ? managers.sessionData.getCurrentAccount() : null;
        if (account != null && pin.equals(account.getPIN())) {
            confirmationListener.onSuccess(new ChoiceDefinition(R.string.generic_btn_yes));
        } else {
            confirmationListener.onError(new ChoiceDefinition(R.string.generic_msg_er_wrong_pin));
        }
    }
}
