/*
 * Confirmation step of a purchase: the guidance shows the item title, its price when positive and
 * a charge notice, and two actions, buy with id 1 and cancel with id 2. A click passes the
 * buy-or-cancel choice to PpvUiMgr along with the activity's fragment manager. setPpvProgram must
 * be called before the guidance and actions are built, since both read purchaseItem;
 * setPpvUiManager is optional, and without it a click does nothing beyond the base handling.
 */
package com.vallenex.itvfusion.tv.yourtv.purchase.page.steps;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.leanback.widget.GuidanceStylist;
import androidx.leanback.widget.GuidedAction;

import com.vallenex.android.ItvSession;
import com.vallenex.android.PurchasePageItem;
import com.vallenex.android.interfaces.CommonInfo;
import com.vallenex.itvfusion.tv.yourtv.R;
import com.vallenex.itvfusion.tv.yourtv.common.CustomGuidedAction;
import com.vallenex.itvfusion.tv.yourtv.common.CustomGuidedStepFragment;
import com.vallenex.itvfusion.tv.yourtv.ppv.PpvUiMgr;

import java.util.ArrayList;
import java.util.List;

public class PurchasePageConfirmationFragment extends CustomGuidedStepFragment {
    PpvUiMgr mPpvUiMgr = null;
    public static PurchasePageConfirmationFragment newInstance() {
        PurchasePageConfirmationFragment rtnFragment = new PurchasePageConfirmationFragment();
        return rtnFragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View ans = super.onCreateView(inflater, container, savedInstanceState);
        // The title holds the item title plus a price line, so it is allowed up to five lines.
        getGuidanceStylist().getTitleView().setMaxLines(5);
        return ans;
    }

    @Override
    public void onCreateActions(List<GuidedAction> actions, Bundle savedInstanceState) {
        super.onCreateActions(actions, savedInstanceState);
        // The buy and cancel actions are appended after whatever the base class added.
        actions.addAll(getActionsList());
    }

    @Override
    public void onGuidedActionClicked(GuidedAction action) {
        super.onGuidedActionClicked(action);
        ItvSession session = ItvSession.getInstance();
        String accountId = session.getSessionData().getAccountId();
        session.getUsers().getCurrentAccount(accountId);

        if (mPpvUiMgr != null) {
            // action 1 is "buy", anything else cancels
            mPpvUiMgr.updatePpvPurchaseConfirmation(getActivity().getSupportFragmentManager(), action.getId() == 1L);
        }
    }

    @Override
    public GuidanceStylist.Guidance onCreateGuidance(Bundle savedInstanceState) {
        String pageTitle = purchaseItem.getTitle();
        // The price line is added only for a positive price: an item titled "Movie" with price
        // above zero shows "Movie" then the formatted price on a second line, while price zero
        // shows the title alone.
        if (purchaseItem.getPrice() > 0) {
            pageTitle += "\n" + ItvSession.getInstance().getPpvController().getPpvItemPrice(purchaseItem);
        }
        String bottomInfo = getString(R.string.charge_to_future_invoice);
        return new GuidanceStylist.Guidance(pageTitle, bottomInfo, null, null);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    public void setBreadcrumb(String text) {
        getGuidanceStylist().getBreadcrumbView().setText(text);
    }

    private List<GuidedAction> getActionsList() {
        String buyButtonText = getBuyButtonText();
        List<GuidedAction> actions = new ArrayList<>();
        actions.add(new CustomGuidedAction.Builder(getActivity())
                .id(1L)
                .title(buyButtonText)
                .description("")
                .build());
        actions.add(new CustomGuidedAction.Builder(getActivity())
                .id(2L)
                .title(getContext().getString(R.string.generic_btn_cancel))
                .description("")
                .build());
        return actions;
    }

    private String getBuyButtonText() {
        String btnText = purchaseItem.getButtonText();
        // Only null falls back to the buy_now string; an empty label is kept as given.
        return (btnText == null) ? getString(R.string.buy_now) : btnText;
    }

    public void setPpvUiManager(PpvUiMgr ppvUiManager) {
        this.mPpvUiMgr = ppvUiManager;
    }

    /**
     * Set by setPpvProgram and read by the guidance and buy-label code.
     */
    PurchasePageItem purchaseItem = null;

    public void setPpvProgram(CommonInfo ppvProgram) {
        // The argument must really be a PurchasePageItem, or the cast throws ClassCastException.
        this.purchaseItem = (PurchasePageItem) ppvProgram;
    }
}
