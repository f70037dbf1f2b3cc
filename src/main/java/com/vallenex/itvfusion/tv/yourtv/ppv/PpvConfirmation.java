/*
 * The three setters must run before the step is shown, since the guidance text, the button titles
 * and the click handling read the program, isPurchase and the manager. onCreateGuidance builds the
 * title from the program's title and its price taken from the session's PPV controller.
 * onCreateActions adds a yes action and a cancel action. onGuidedActionClicked turns the clicked
 * id into a yes/no answer for the purchase or the cancel confirmation of the manager.
 */
package com.vallenex.itvfusion.tv.yourtv.ppv;

import android.os.Bundle;

import androidx.leanback.widget.GuidanceStylist;
import androidx.leanback.widget.GuidedAction;

import com.vallenex.android.ItvSession;
import com.vallenex.android.interfaces.CommonInfo;
import com.vallenex.itvfusion.tv.yourtv.R;
import com.vallenex.itvfusion.tv.yourtv.common.CustomGuidedAction;
import com.vallenex.itvfusion.tv.yourtv.common.CustomGuidedStepFragment;

import java.util.List;

/**
 * The step that confirms buying a pay-per-view event (with its price), or cancelling its purchase; the answer goes
 * to the PPV manager (yes: action 1).
 */
public class PpvConfirmation extends CustomGuidedStepFragment {
    /**
     * Any clicked id other than ACTION_YES counts as a no.
     */
    private static final long ACTION_YES = 1L;
    private static final long ACTION_NO = 2L;

    private PpvUiMgr ppvUiMgr;
    private CommonInfo ppvProgram;
    private boolean isPurchase;

    public static PpvConfirmation newInstance() {
        return new PpvConfirmation();
    }

    public void SetPpvUiManager(PpvUiMgr ppvUiMgr) {
        this.ppvUiMgr = ppvUiMgr;
    }

    public void SetPpvProgram(CommonInfo ppvProgram) {
        this.ppvProgram = ppvProgram;
    }

    /** True to buy the event, false to cancel its purchase. */
    public void SetIsPpvPurchase(boolean isPurchase) {
        this.isPurchase = isPurchase;
    }

    @Override
    public GuidanceStylist.Guidance onCreateGuidance(Bundle savedInstanceState) {
        // With no program the title is empty, and the null program is still passed to the price
        // lookup.
        String title = ppvProgram != null ? ppvProgram.getTitle() : "";
        String price = ItvSession.getInstance().getPpvController() != null
                ? ItvSession.getInstance().getPpvController().getPpvItemPrice(ppvProgram) : "";
        String description = getString(isPurchase ? R.string.purchase_ppv_main_title_part1 : R.string.ppv_btn_cancel_purchase);
        // The price goes on a second title line only when it isn't empty: "Match" with "4.99"
        // gives "Match\n4.99".
        return new GuidanceStylist.Guidance(price.isEmpty() ? title : title + "\n" + price, description, null, null);
    }

    @Override
    public void onCreateActions(List<GuidedAction> actions, Bundle savedInstanceState) {
        super.onCreateActions(actions, savedInstanceState);
        actions.add(new CustomGuidedAction.Builder(getActivity()).id(ACTION_YES)
                .title(getString(isPurchase ? R.string.purchase_ppv_purchase : R.string.ppv_btn_cancel_purchase)).build());
        actions.add(new CustomGuidedAction.Builder(getActivity()).id(ACTION_NO)
                .title(getString(R.string.generic_btn_cancel)).build());
    }

    @Override
    public void onGuidedActionClicked(GuidedAction action) {
        super.onGuidedActionClicked(action);
        // Without a manager a click does nothing past the base handling.
        if (ppvUiMgr == null) {
            return;
        }
        boolean yes = action.getId() == ACTION_YES;
        if (isPurchase) {
            // The answer reaches the manager first, so the in-progress check below sees the state
            // after the manager handled it.
            ppvUiMgr.updatePpvPurchaseConfirmation(getActivity().getSupportFragmentManager(), yes);
            if (yes && !ppvUiMgr.isPurchaseProcessInProgress()) {
                // Bought without a PIN step: the answer shows on the screen under this step.
                finishGuidedStepSupportFragments();
            }
        } else {
            // On the cancel path this step does not finish the guided steps itself.
            ppvUiMgr.updatePpvCancelConfirmation(getActivity().getSupportFragmentManager(), yes);
        }
    }
}
