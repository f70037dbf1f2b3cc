/*
 * PIN step of a purchase: it shows the same title, price and charge guidance as the confirmation
 * step and asks for the master PIN. The expected PIN travels in the arguments bundle, while the
 * listener and item are kept only on the instance. Each edit is compared with the stored PIN; a
 * match calls the listener's onSuccess, a mismatch shows the wrong-PIN hint.
 */
package com.vallenex.itvfusion.tv.yourtv.purchase.page.steps;

import android.os.Bundle;

import androidx.leanback.widget.GuidanceStylist;

import com.vallenex.android.ItvSession;
import com.vallenex.android.PurchasePageItem;
import com.vallenex.itvfusion.tv.yourtv.R;
import com.vallenex.itvfusion.tv.yourtv.login.OnPinConfirmationListener;
import com.vallenex.itvfusion.tv.yourtv.login.user.UserValidator;
import com.vallenex.itvfusion.tv.yourtv.settings.SingleInputFragment;
import com.vallenex.itvfusion.tv.yourtv.utils.TvUtils;

public class PurchasePagePinFragment extends SingleInputFragment {
    private static final String TAG = "CheckLoginPINFragment";
    /**
     * Argument key built from TAG, giving "CheckLoginPINFragment.ARG_ACCOUNT_PIN".
     */
    private static final String ARG_ACCOUNT_PIN = TAG + ".ARG_ACCOUNT_PIN";
    private OnPinConfirmationListener listener;
    private PurchasePageItem purchaseItem;

    public static PurchasePagePinFragment newInstance(String accountPin, PurchasePageItem purchaseItem, OnPinConfirmationListener listener) {
        PurchasePagePinFragment fragment = new PurchasePagePinFragment();
        // Listener and item are set on the instance only; just the PIN goes into the bundle.
        fragment.listener = listener;
        fragment.purchaseItem = purchaseItem;
        Bundle bundle = new Bundle();
        bundle.putString(ARG_ACCOUNT_PIN, accountPin);
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // These inherited fields configure the input step; errorHint is reused by onValueEdited on
        // a mismatch.
        inputType = getInputType();
        description = getString(R.string.pin_additional_text);


        title = R.string.enter_master_pin_to_confirm_transaction;
        actionHint = R.string.enter_master_pin_to_confirm_transaction;
        errorHint = R.string.generic_msg_er_wrong_pin;
        editTextFilters = UserValidator.getPinMaxLengthFilter();
    }

    @Override
    public GuidanceStylist.Guidance onCreateGuidance(Bundle savedInstanceState) {
        String pageTitle = purchaseItem.getTitle();
        if (purchaseItem.getPrice() > 0) {
            pageTitle += "\n" + ItvSession.getInstance().getPpvController().getPpvItemPrice(purchaseItem);
        }
        String bottomInfo = getString(R.string.charge_to_future_invoice);
        return new GuidanceStylist.Guidance(pageTitle, bottomInfo, null, null);
    }

    @Override
    protected String getInputDefaultValue() {
        return "";
    }

    @Override
    protected long onValueEdited(String pin) {
        // Exact string match: with stored PIN "1234", entering "1234" calls onSuccess and returns
        // 6, while "1243" shows the error hint and returns 7.
        if (pin.equals(getArguments().getString(ARG_ACCOUNT_PIN))) {
            listener.onSuccess();
            return 6L;
        }
        showError(errorHint);
        return 7L;
    }

    @Override
    public void onDestroyView() {
        // Hides the keyboard before the base class tears down the view, while getView still
        // returns it.
        TvUtils.hideKeyboard(getView());
        super.onDestroyView();
    }
}
