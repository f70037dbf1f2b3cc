/*
 * Runs the pay-per-view screens on the TV: confirming and paying for a PPV item or purchase page
 * entry, cancelling a bought one, showing the result and watching the free preview window of a PPV
 * channel. A single shared instance keeps the state of the current flow in fields.
 * startPurchaseProcess or startCancelPurchaseProcess stores the fragment manager, item,
 * originating fragment and listener, and the later confirmation, PIN (onSuccess) and result
 * callbacks read them. Controller promises are subscribed with Promise.UICallback objects; on
 * arrival they close the guided steps and notify the listener. A separate path (onPlaybackStarted,
 * then a timer reposted every 5 seconds) ends a free preview by re-tuning its channel. setContext
 * must be called with a SingleActivity before the result, preview or resync methods run.
 */
package com.vallenex.itvfusion.tv.yourtv.ppv;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.leanback.app.GuidedStepSupportFragment;

import com.vallenex.android.ItvFusionApp;
import com.vallenex.android.ItvSession;
import com.vallenex.android.PurchasePageItem;
import com.vallenex.android.UxByService;
import com.vallenex.android.backoffice.UserAccountObject;
import com.vallenex.android.constants.ResyncSessionParameter;
import com.vallenex.android.interfaces.CommonInfo;
import com.vallenex.android.interfaces.EpgProgram;
import com.vallenex.android.interfaces.PlayMode;
import com.vallenex.android.interfaces.Refreshable;
import com.vallenex.android.interfaces.TvChannel;
import com.vallenex.android.interfaces.TvChannelUnit;
import com.vallenex.android.multiscreen.StbManager;
import com.vallenex.android.ppv.Ppv;
import com.vallenex.android.throwables.EdgeCommException;
import com.vallenex.android.utils.ItvLog;
import com.vallenex.android.utils.async.Promise;
import com.vallenex.itvfusion.tv.yourtv.CheckLoginPINFragment;
import com.vallenex.itvfusion.tv.yourtv.ErrorFragment;
import com.vallenex.itvfusion.tv.yourtv.R;
import com.vallenex.itvfusion.tv.yourtv.SingleActivity;
import com.vallenex.itvfusion.tv.yourtv.common.CustomGuidedStepFragment;
import com.vallenex.itvfusion.tv.yourtv.home.HomeFragment;
import com.vallenex.itvfusion.tv.yourtv.login.OnPinConfirmationListener;
import com.vallenex.itvfusion.tv.yourtv.player.FullScreenPlaybackInfo;
import com.vallenex.itvfusion.tv.yourtv.player.PlaybackFragment;
import com.vallenex.itvfusion.tv.yourtv.purchase.page.steps.PurchasePageConfirmationFragment;
import com.vallenex.itvfusion.tv.yourtv.purchase.page.steps.PurchasePagePinFragment;

/**
 * Implements OnPinConfirmationListener so the PIN step shown by updatePpvPurchaseConfirmation can
 * call back into onSuccess once the PIN is accepted.
 */
public class PpvUiMgr implements OnPinConfirmationListener
{
    private static final String TAG = "PpvUiMgr";

    /**
     * Delay between free preview checks: 5 * 1000 = 5000 ms, passed to postOnUIThread each time
     * the check is scheduled.
     */
    static final int FREE_PREVIEW_MONITOR_TIMER_INTERVAL = 5*1000;

    /**
     * Created on the first getInstance call. The package-private constructor keeps code in other
     * packages from making a second instance.
     */
    static PpvUiMgr instance = null;
    /**
     * Set only by setContext. The result screen, the free preview timer and the resync handler all
     * use it.
     */
    SingleActivity singleActivity = null;
    ErrorFragment errorFragment;

    /**
     * The free preview fields are set together in onPlaybackStarted and cleared together. The
     * timer acts only while the program is non-null, the channel id is non-empty and the start
     * time is non-zero.
     */
    CommonInfo ppvFreePreviewProgramInfo = null;
    long freePreviewProgramStartTime = 0;
    String freePreviewChannelId = "";
    /**
     * Recorded for any PPV-channel EpgProgram that starts playing, even one outside a preview. It
     * is not cleared with the other preview fields.
     */
    TvChannel freePreviewChannel = null;

    /**
     * Fragment manager of the current flow. handleBackKey, finishPurchase, the cancel callbacks
     * and the result screen all use it, so a start method must run first.
     */
    FragmentManager mFm = null;
    boolean isPpvPurchaseInProgress = false;
    CommonInfo ppvProgramInfo = null;
    Fragment reqOriginatedFragment = null;
    Promise<Ppv.PpvPurchaseTxnStatus> mPurchasePromise = null;
    Promise<Boolean> mCancelPpvPromise = null;
    /**
     * Back stack id returned by GuidedStepSupportFragment.add for the confirmation step.
     */
    int fragmentIdBackStackPpvConfirm = 0;
    /**
     * PIN step of the current purchase. The insufficient-credit branch in onSuccess shows its
     * error here. handleBackKey and finishPurchase reset it to null.
     */
    CustomGuidedStepFragment fragmentBackStackPinReq = null;
    /**
     * True from a successful start call until the flow is closed. handleBackKey and finishPurchase
     * do nothing while it is false.
     */
    boolean is_purchase_process_on = false;

    PpvTxStatusListener txListener = null;
    Promise<Boolean> mPpvResyncPromise = null;

    Promise.UICallback<Ppv.PpvPurchaseTxnStatus> callback = null;
    Promise.UICallback<Boolean> callbackCancel = null;
    Promise.UICallback<Boolean> ppvBoughtResyncCb = null;

    public enum PpvTransactionStatus
    {
        PPV_TXN_STATUS_OKAY,
        PPV_TXN_STATUS_FAILED
    }

    public enum PpvItemStatus
    {
        PPV_ITEM_NOT_A_PPV_ITEM,
        PPV_ITEM_NEED_PURCHASE,
        PPV_ITEM_PURCHASED,
        PPV_ITEM_FREE_PROGRAM,
        PPV_ITEM_IN_FREE_PREVIEW,
        PPV_ITEM_OUT_OF_PURCHASE_WINDOW
    }

    /**
     * Result callbacks. OnPpvPurchase gets the controller's status or
     * PPV_PURCHASE_TXN_UNKNOWN_ERROR. OnPpvCancelPurchase gets PPV_CANCEL_PURCHASE_TXN_SUCCESS or
     * PPV_CANCEL_PURCHASE_TXN_ERROR.
     */
    public interface PpvTxStatusListener
    {
        void OnPpvPurchase(CommonInfo ppvItem, Ppv.PpvPurchaseTxnStatus txStatus);
        void OnPpvCancelPurchase(CommonInfo ppvItem, Ppv.PpvPurchaseTxnStatus txStatus);
    }

    PpvUiMgr()
    {
    }

    /**
     * Called by the PIN step after a correct PIN. It buys the item stored by startPurchaseProcess,
     * so ppvProgramInfo and reqOriginatedFragment must already be set.
     */
    @Override
    public void onSuccess()
    {
        mPurchasePromise = ItvSession.getInstance().getPpvController().purchaseSinglePpv( ppvProgramInfo );
        // The callback is bound to the originating fragment and kept in a field as it is created.
        mPurchasePromise.subscribe( callback = new Promise.UICallback<Ppv.PpvPurchaseTxnStatus>( reqOriginatedFragment )
        {
            @Override
            protected void onArrival( Ppv.PpvPurchaseTxnStatus ppvTxStatus )
            {
                // finishPurchase has to run before the flag is cleared, because it only closes the
                // guided steps while is_purchase_process_on is still true.
                finishPurchase();
                is_purchase_process_on = false;

                String tag = reqOriginatedFragment.getTag();
                // When the purchase started from the fragment tagged "EASFragment", the bought
                // item starts playing live from position 0.
                if ( ( tag != null ) && ( tag.compareTo( "EASFragment" ) == 0 ))
                {
                    SingleActivity.startPlayback( reqOriginatedFragment.getActivity(), ppvProgramInfo, 0, PlayMode.LIVE );
                }
                if ( txListener != null )
                    txListener.OnPpvPurchase( ppvProgramInfo, ppvTxStatus );
            }

            @Override
            protected void onError( Exception e )
            {
                // For a purchase page item with a PIN step on screen, a 1304 response keeps the
                // steps open and shows the message on that step. The flag stays set and the
                // listener is not called. Every other error closes the steps and reports
                // PPV_PURCHASE_TXN_UNKNOWN_ERROR.
                if ((ppvProgramInfo instanceof PurchasePageItem) && (e instanceof EdgeCommException)
                        && (((EdgeCommException) e).getResponseCode() == 1304) // 1304 - not enough credits
                        && (fragmentBackStackPinReq != null))
                {
                    fragmentBackStackPinReq.showError(R.string.vod_msg_insufficient_credit);
                }
                else
                {
                    finishPurchase();
                    if ( txListener != null )
                        txListener.OnPpvPurchase( ppvProgramInfo, Ppv.PpvPurchaseTxnStatus.PPV_PURCHASE_TXN_UNKNOWN_ERROR );
                }
            }
        });
    }

    public static PpvUiMgr getInstance()
    {
        if (instance == null)
        {
            instance = new PpvUiMgr();
        }
        return instance;
    }

    /**
     * The context is cast to SingleActivity, so any other Context type throws ClassCastException.
     */
    public void setContext(Context context)
    {
        singleActivity = (SingleActivity) context;
    }

    /**
     * Resolves the PPV item and goes ahead only when it needs purchase or is in free preview; for
     * any other status no state changes. Purchase page inputs get
     * PurchasePageConfirmationFragment; other inputs get PpvConfirmation in purchase mode. It
     * returns true in every case.
     */
    public boolean startPurchaseProcess(FragmentManager fm, Fragment reqOriginatedFragment, CommonInfo ppvProgramInfo, PpvTxStatusListener txListener)
    {
        boolean retval = true;
        CommonInfo ppvItem = Ppv.getPpvItem( ppvProgramInfo );
        Ppv.PpvItemStatus ppvItemStatus = getPpvItemStatus( ppvItem );

        // For example, a PurchasePageItem with isEnableBuy() true is rated NEED_PURCHASE by
        // getPpvItemStatus, so its confirmation step is added.
        if (Ppv.PpvItemStatus.PPV_ITEM_NEED_PURCHASE == ppvItemStatus || Ppv.PpvItemStatus.PPV_ITEM_IN_FREE_PREVIEW == ppvItemStatus)
        {
            is_purchase_process_on = true;

            if (ppvProgramInfo instanceof PurchasePageItem)
            {
                PurchasePageConfirmationFragment purchasePageConfirmationFragment = PurchasePageConfirmationFragment.newInstance();
                purchasePageConfirmationFragment.setPpvUiManager(this);
                purchasePageConfirmationFragment.setPpvProgram(ppvItem);
                fragmentIdBackStackPpvConfirm = GuidedStepSupportFragment.add(fm, purchasePageConfirmationFragment);
            }
            else
            {
                PpvConfirmation ppvFrag = PpvConfirmation.newInstance();
                ppvFrag.SetPpvUiManager(this);
                ppvFrag.SetPpvProgram(ppvItem);
                ppvFrag.SetIsPpvPurchase(true);
                fragmentIdBackStackPpvConfirm = GuidedStepSupportFragment.add(fm, ppvFrag);
            }

            reqOriginatedFragment.getActivity().setTheme(R.style.AppTheme);
            // The confirmation and PIN callbacks receive only a fragment manager and a status, so
            // the flow keeps its context here. The caller's ppvProgramInfo, not the resolved item,
            // is what purchaseSinglePpv later receives.
            mFm = fm;
            isPpvPurchaseInProgress = true;
            this.ppvProgramInfo = ppvProgramInfo;
            this.reqOriginatedFragment = reqOriginatedFragment;
            this.txListener = txListener;
        }

        return retval;
    }

    /**
     * Mirror of startPurchaseProcess for cancelling. It proceeds only for PPV_ITEM_PURCHASED and
     * shows the confirmation step with SetIsPpvPurchase(false) for non-purchase-page items. It
     * always returns true.
     */
    public boolean startCancelPurchaseProcess(FragmentManager fm, Fragment reqOriginatedFragment, CommonInfo ppvProgramInfo, PpvTxStatusListener txListener)
    {
        boolean retval = true;
        CommonInfo ppvItem = Ppv.getPpvItem( ppvProgramInfo );

        Ppv.PpvItemStatus ppvItemStatus = getPpvItemStatus( ppvItem );
        if ( Ppv.PpvItemStatus.PPV_ITEM_PURCHASED == ppvItemStatus )
        {
            is_purchase_process_on = true;

            if (ppvItem instanceof PurchasePageItem)
            {
                PurchasePageConfirmationFragment purchasePageConfirmationFragment = PurchasePageConfirmationFragment.newInstance();
                purchasePageConfirmationFragment.setPpvUiManager(this);
                purchasePageConfirmationFragment.setPpvProgram(ppvItem);

                reqOriginatedFragment.getActivity().setTheme(R.style.AppTheme);

                fragmentIdBackStackPpvConfirm = GuidedStepSupportFragment.add(fm, purchasePageConfirmationFragment);
            }
            else
            {
                PpvConfirmation ppvFrag = PpvConfirmation.newInstance();
                ppvFrag.SetPpvUiManager(this);
                ppvFrag.SetPpvProgram(ppvItem);

                reqOriginatedFragment.getActivity().setTheme(R.style.AppTheme);
                ppvFrag.SetIsPpvPurchase(false);
                fragmentIdBackStackPpvConfirm = GuidedStepSupportFragment.add(fm, ppvFrag);
            }
            mFm = fm;
            isPpvPurchaseInProgress = true;
            this.ppvProgramInfo = ppvProgramInfo;
            this.reqOriginatedFragment = reqOriginatedFragment;
            this.txListener = txListener;
        }

        return retval;
    }

    /**
     * Starts from PPV_ITEM_FREE_TO_WATCH. An EpgProgram is rated by the session's PPV controller.
     * A PurchasePageItem with buying enabled is NEED_PURCHASE. Anything else, including null,
     * which fails both instanceof tests, stays FREE_TO_WATCH.
     */
    public Ppv.PpvItemStatus getPpvItemStatus( CommonInfo item )
    {
        Ppv.PpvItemStatus ppvItemStatus = Ppv.PpvItemStatus.PPV_ITEM_FREE_TO_WATCH;
        CommonInfo ppvItem = Ppv.getPpvItem( item );

        if (ppvItem instanceof EpgProgram)
        {
            ppvItemStatus = com.vallenex.android.ItvSession.getInstance().getPpvController().getPpvItemStatus( ppvItem );
        }
        else if (ppvItem instanceof PurchasePageItem && ((PurchasePageItem) ppvItem).isEnableBuy())
        {
            ppvItemStatus = Ppv.PpvItemStatus.PPV_ITEM_NEED_PURCHASE;
        }

        return ppvItemStatus;
    }

    /**
     * Runs when the result screen is dismissed. On success it returns to home, shows the
     * navigation, selects and refreshes home, sets the purchase-screen UX trigger and resyncs the
     * session at once.
     */
    private void purchasePageResultClick(Ppv.PpvPurchaseTxnStatus ppvTxStatus)
    {
        if (ppvTxStatus == Ppv.PpvPurchaseTxnStatus.PPV_PURCHASE_TXN_SUCCESS)
        {
            singleActivity.popBackstackToHome();
            singleActivity.showNavigation();

            HomeFragment homeFragment = singleActivity.getHomeFragment();
            if (homeFragment != null)
            {
                homeFragment.selectHome();
                homeFragment.startHeadersTransition(true);
                homeFragment.refresh();
            }

            UxByService.getInstance().setUiUpdateTrigger(UxByService.UxByServiceTrigger.UX_BY_SERVICE_TRIGGER_PURCHASE_SCREEN);
            singleActivity.resyncSession(ResyncSessionParameter.Immediate.INSTANCE);
        }
        else
        {
            // Removes the "ErrorFragment" entry added by showPurchaseResultFragment, plus anything
            // above it. If a guided step is then in the content area, its view gets focus back so
            // remote key presses reach it.
            mFm.popBackStackImmediate("ErrorFragment", FragmentManager.POP_BACK_STACK_INCLUSIVE);
            Fragment target = mFm.findFragmentById(android.R.id.content);
            if (target instanceof GuidedStepSupportFragment)
            {
                View targetView = target.getView();
                if (targetView != null)
                {
                    ItvLog.d(TAG, "purchasePageResultClick(), request focus in fragment - " + target);
                    targetView.requestFocus();
                }
            }
        }
    }

    /**
     * Shows the outcome in an ErrorFragment. The title and button default to the not-processed
     * text with OK; success switches them to the success text with a View button. The button and
     * the back key both lead to purchasePageResultClick with the same status.
     */
    public void showPurchaseResultFragment(Ppv.PpvPurchaseTxnStatus ppvTxStatus)
    {
        PpvUiMgr ppvUiMgr = PpvUiMgr.getInstance();
        SingleActivity context = ppvUiMgr.singleActivity;

        String errorTitle = context.getString(R.string.transaction_not_processed);
        String btnOk = context.getString(R.string.generic_btn_ok);

        if (ppvTxStatus == Ppv.PpvPurchaseTxnStatus.PPV_PURCHASE_TXN_SUCCESS)
        {
            errorTitle = context.getString( R.string.transaction_successful );
            btnOk = context.getString( R.string.ppage_btn_view );
        }

        errorFragment = ErrorFragment.newInstance(errorTitle, null, true, -1, btnOk, false);
        errorFragment.setCallbacks(new ErrorFragment.Callbacks() {
            @Override
            public void onButtonClicked() {
                purchasePageResultClick(ppvTxStatus);
            }

            @Override
            public void onDismissByBackKey() {
                purchasePageResultClick(ppvTxStatus);
            }
        });

        // The back stack name "ErrorFragment" must match the name popped in
        // purchasePageResultClick.
        FragmentTransaction transaction = mFm.beginTransaction();
        transaction.add(android.R.id.content, errorFragment);
        transaction.addToBackStack("ErrorFragment").commit();
    }

    /**
     * status is the user's answer on the confirmation step. When the current account requires a
     * PIN, a PIN step with this object as listener is added, and onSuccess does the purchase
     * later. Otherwise the purchase starts here. A false status pops one back stack entry and ends
     * the flow.
     */
    public void updatePpvPurchaseConfirmation(FragmentManager fm, boolean status)
    {
        if ( status )
        {
            String currUserId =  ItvSession.getInstance().getSessionData().getAccountId();
            UserAccountObject currentUserAccountObject = ItvSession.getInstance().getUsers().getCurrentAccount(currUserId);
            UserAccountObject primaryUserAccountObject = ItvSession.getInstance().getUsers().getPrimaryAccount();
            if (currentUserAccountObject.requiresPin())
            {
                CustomGuidedStepFragment pinFragment;

                if(ppvProgramInfo instanceof PurchasePageItem)
                {
                    PurchasePageItem pi = (PurchasePageItem) ppvProgramInfo;
                    // Purchase pages check the primary account's PIN; other PPV items check the
                    // current account's PIN.
                    pinFragment = PurchasePagePinFragment.newInstance(primaryUserAccountObject.getPIN(), pi, this);
                }
                else
                {
                    pinFragment = CheckLoginPINFragment.newInstance(currentUserAccountObject.getPIN(), this);
                    ((CheckLoginPINFragment) pinFragment).setHelpTexts(R.string.ppv_lbl_enter_pin,
                            R.string.ppv_msg_nt_enter_pin, R.string.generic_msg_er_wrong_pin);
                }

                GuidedStepSupportFragment.add(fm, pinFragment);
                // Kept so onSuccess can show the insufficient-credit message on this step.
                fragmentBackStackPinReq = pinFragment;
            }
            else
            {
                is_purchase_process_on = false;

                // Purchase without a PIN step. The listener is notified on arrival and on error.
                mPurchasePromise = ItvSession.getInstance().getPpvController().purchaseSinglePpv( ppvProgramInfo );
                mPurchasePromise.subscribe( callback = new Promise.UICallback<Ppv.PpvPurchaseTxnStatus>( reqOriginatedFragment )
                {
                    @Override
                    protected void onArrival( Ppv.PpvPurchaseTxnStatus ppvTxStatus )
                    {
                        is_purchase_process_on = false;

                        String tag = reqOriginatedFragment.getTag();
                        // Playback and refresh both need a non-null tag, so an untagged
                        // originating fragment is neither played nor refreshed.
                        if ( tag != null )
                        {
                            if ( tag.compareTo( "EASFragment" ) == 0 )
                            {
                                SingleActivity.startPlayback( reqOriginatedFragment.getActivity(), ppvProgramInfo, 0, PlayMode.LIVE );
                            }
                            else if ( reqOriginatedFragment instanceof Refreshable )
                            {
                                ((Refreshable)reqOriginatedFragment).refresh();
                            }
                        }
                        if ( txListener != null )
                            txListener.OnPpvPurchase( ppvProgramInfo, ppvTxStatus );
                    }

                    @Override
                    protected void onError( Exception e )
                    {
                        finishPurchase();
                        if ( txListener != null )
                            txListener.OnPpvPurchase( ppvProgramInfo, Ppv.PpvPurchaseTxnStatus.PPV_PURCHASE_TXN_UNKNOWN_ERROR );
                    }
                });
            }
        }
        else
        {
            is_purchase_process_on = false;
            fm.popBackStack();
        }
    }

    /**
     * status is the user's answer on the cancel confirmation. When true, the controller cancels
     * the stored item; when false, one back stack entry is popped and the flow ends.
     */
    public void updatePpvCancelConfirmation(FragmentManager fm, boolean status)
    {
        if ( status )
        {
            mCancelPpvPromise = com.vallenex.android.ItvSession.getInstance().getPpvController().cancelSinglePpvPurchase( ppvProgramInfo );
            mCancelPpvPromise.subscribe( callbackCancel = new Promise.UICallback<Boolean>( reqOriginatedFragment) {

                @Override
                protected void onArrival( Boolean aBoolean )
                {
                    is_purchase_process_on = false;
                    mFm.popBackStack();
                    String tag = reqOriginatedFragment.getTag(); // Is it EASFragment
                    // Playback or refresh happens only when the controller returns true. The
                    // listener gets PPV_CANCEL_PURCHASE_TXN_SUCCESS for either value.
                    if ( aBoolean && ( tag != null ) && ( tag.compareTo( "EASFragment" ) == 0 ))
                    {
                        SingleActivity.startPlayback( reqOriginatedFragment.getActivity(), ppvProgramInfo, 0, PlayMode.LIVE );
                    }
                    else if ( aBoolean && reqOriginatedFragment instanceof Refreshable )
                    {
                        // Refresh the mainUI
                        ((Refreshable)reqOriginatedFragment).refresh();
                    }
                    if ( txListener != null )
                        txListener.OnPpvCancelPurchase( ppvProgramInfo, Ppv.PpvPurchaseTxnStatus.PPV_CANCEL_PURCHASE_TXN_SUCCESS );
                }

                @Override
                protected void onError( Exception e )
                {
                    is_purchase_process_on = false;
                    mFm.popBackStack();
                    if ( txListener != null )
                        txListener.OnPpvCancelPurchase( ppvProgramInfo, Ppv.PpvPurchaseTxnStatus.PPV_CANCEL_PURCHASE_TXN_ERROR );
                }
            });
        }
        else
        {
            is_purchase_process_on = false;
            fm.popBackStack();
        }
    }

    /**
     * True while a purchase or cancel flow is open.
     */
    public boolean isPurchaseProcessInProgress()
    {
        return is_purchase_process_on;
    }

    /**
     * Does nothing unless a flow is open and its fragment manager is known, so it can be called on
     * every back press. It closes the guided steps, pops one more entry and ends the flow.
     */
    public void handleBackKey()
    {
        if ( is_purchase_process_on )
        {
            if ( mFm != null )
            {
                GuidedStepSupportFragment currFrag = GuidedStepSupportFragment.getCurrentGuidedStepSupportFragment(mFm);
                if ( currFrag != null )
                    currFrag.finishGuidedStepSupportFragments();
                mFm.popBackStack();
                is_purchase_process_on = false;
                fragmentBackStackPinReq = null;
            }
        }
    }

    /**
     * Closes the guided steps and drops the PIN step, but leaves the flag as it is and pops
     * nothing. Callers that end the flow clear the flag themselves.
     */
    public void finishPurchase()
    {
        if (is_purchase_process_on)
        {
            if (mFm != null)
            {
                GuidedStepSupportFragment currentFragment = GuidedStepSupportFragment.getCurrentGuidedStepSupportFragment(mFm);
                if (currentFragment != null)
                {
                    currentFragment.finishGuidedStepSupportFragments();
                }
                fragmentBackStackPinReq = null;
            }
        }
    }

    /**
     * Starts free preview monitoring for a PPV-channel EpgProgram rated IN_FREE_PREVIEW with a
     * positive start time whose preview has not yet ended. Example: start T and a 300 s preview
     * end at T+300000 ms; at T+120000 the remainder is 180000 ≥ 0, so the state is recorded and a
     * check runs in 5 s.
     */
    public void onPlaybackStarted(CommonInfo commonInfo)
    {
        CommonInfo ppvItem = Ppv.getPpvItem(commonInfo);
        long freePreviewStartTime = 0;
        String channelId = "";
        if ( ( ppvItem instanceof EpgProgram )
                && (((EpgProgram)ppvItem).getChannelType() == TvChannelUnit.ChannelType.PPV) )
        {
            EpgProgram epgProgram = (EpgProgram)ppvItem;
            freePreviewStartTime = epgProgram.getStartDateTime();
            channelId = epgProgram.getChannelId();
            freePreviewChannel = epgProgram.getChannel();
        }

        Ppv.PpvItemStatus ppvItemStatus = Ppv.PpvItemStatus.PPV_ITEM_NOT_A_PPV_ITEM;
        ppvItemStatus = getPpvItemStatus(ppvItem);

        // A preview that has already ended takes neither branch, so any preview state recorded
        // earlier is left as it is.
        if (( ppvItemStatus == Ppv.PpvItemStatus.PPV_ITEM_IN_FREE_PREVIEW ) && (freePreviewStartTime > 0))
        {
            int freePreviewSeconds = com.vallenex.android.ItvSession.getInstance().getPpvController().getFreePreviewDuration(channelId);
            // With ≥ here, a start exactly at the end moment is still recorded. The first timer
            // check, which needs > 0, then treats it as ended.
            if (freePreviewStartTime + (freePreviewSeconds * 1000) - System.currentTimeMillis() >= 0)
            {
                ppvFreePreviewProgramInfo = ppvItem;
                freePreviewProgramStartTime = freePreviewStartTime;
                freePreviewChannelId = channelId;
                ItvSession.getInstance().postOnUIThread(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        processFreePreviewMonitorTimer();
                    }
                }, FREE_PREVIEW_MONITOR_TIMER_INTERVAL);
            }
        }
        else if (ppvFreePreviewProgramInfo != null)
        {
            ppvFreePreviewProgramInfo = null;
            freePreviewProgramStartTime = 0;
            freePreviewChannelId = "";
        }
    }

    /**
     * Clears the preview state, so the next pending timer check sees a null program and stops
     * rescheduling.
     */
    public void onFinishPlayback(CommonInfo commonInfo)
    {
        ppvFreePreviewProgramInfo = null;
        freePreviewProgramStartTime = 0;
        freePreviewChannelId = "";
    }

    /**
     * Timer check that reposts itself every 5 s while preview time remains. Example: end T+300000,
     * check at T+298000 → 2000 > 0, reschedule; check at T+303000 → -3000, so the preview ends.
     */
    public void processFreePreviewMonitorTimer()
    {
        if ( ( ppvFreePreviewProgramInfo != null) && (!TextUtils.isEmpty(freePreviewChannelId)) && (freePreviewProgramStartTime != 0))
        {
            int freePreviewSeconds = com.vallenex.android.ItvSession.getInstance().getPpvController().getFreePreviewDuration(freePreviewChannelId);
            long currTime = System.currentTimeMillis();
            if (freePreviewProgramStartTime + (freePreviewSeconds * 1000) - currTime > 0)
            {
                ItvSession.getInstance().postOnUIThread(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        processFreePreviewMonitorTimer();
                    }
                }, FREE_PREVIEW_MONITOR_TIMER_INTERVAL);
            }
            else
            {
                if (singleActivity.hasPlayback())
                {
                    CommonInfo commonInfo = singleActivity.getCurrentPlayback();
                    if ( FullScreenPlaybackInfo.isLiveTv(commonInfo))
                    {
                        CommonInfo ppvItem = Ppv.getPpvItem(commonInfo);
                        String channelId = "";
                        if ((ppvItem instanceof EpgProgram ))
                        {
                            channelId = ((EpgProgram)ppvItem).getChannelId();
                        }
                        // The channel is re-tuned only when live TV is still showing the preview's
                        // channel. After a channel change, nothing is switched.
                        if (( !TextUtils.isEmpty(channelId)) && (channelId.equals(freePreviewChannelId)))
                        {
                            singleActivity.switchChannel(freePreviewChannel);
                        }
                    }
                }
                // Clearing the state stops the chain, because no further check is scheduled.
                ppvFreePreviewProgramInfo = null;
                freePreviewProgramStartTime = 0;
                freePreviewChannelId = "";
            }
        }
    }
    /**
     * Passes the multiscreen payload to the PPV controller. A true result refreshes the home PPV
     * stripes. In addition, a live, inactive playback fragment with no current playback is tuned
     * to the selected item if that item is purchased. A false result and errors are only logged.
     */
    public void processPpvResyncCommand(StbManager.ResyncCommand multiScreenCommand)
    {
        mPpvResyncPromise = com.vallenex.android.ItvSession.getInstance().getPpvController().processPpvResyncCommand(multiScreenCommand.payLoad);

        // No purchase flow is involved here, so the callback is bound to the full screen info
        // fragment.
        mPpvResyncPromise.subscribe(ppvBoughtResyncCb = new Promise.UICallback<Boolean>(singleActivity.getFullScreenInfoFragment())
        {
            @Override
            protected void onArrival( Boolean aBoolean )
            {
                if (aBoolean)
                {
                    ItvLog.d("PpvUiMgr", "PPV Live: MSCS PPV Resync success\n");
                    PlaybackFragment playbackFragment = singleActivity.getPlaybackFragment();

                    if(playbackFragment != null && playbackFragment.isLiveTv() && !playbackFragment.isActive())
                    {
                        if (playbackFragment.getCurrentPlayback() == null)
                        {
                            // The selected item may be null. Its title then falls back to "No
                            // Title" for the log, and getPpvItemStatus rates it FREE_TO_WATCH, so
                            // nothing plays.
                            CommonInfo cummonInfo = ItvFusionApp.getInstance().getSelectedMovie();
                            Ppv.PpvItemStatus ppvItemStatus = getPpvItemStatus(cummonInfo);
                            String prgTitle = (cummonInfo != null) ? cummonInfo.getTitle() : "No Title";

                            ItvLog.i("PpvUiMgr", "PPV Live: Tune to video after ppv resync. Event name is : " + prgTitle);

                            if (ppvItemStatus == Ppv.PpvItemStatus.PPV_ITEM_PURCHASED)
                            {
                                // With playback in front, playback starts live from position 0.
                                // Otherwise the current playback moves to the background and the
                                // full screen info fragment plays the channel.
                                if (singleActivity.isPlaybackToFront())
                                {
                                    SingleActivity.startPlayback(singleActivity, cummonInfo, 0, PlayMode.LIVE);
                                }
                                else
                                {
                                    singleActivity.playCurrentPlaybackInBackground(true);
                                    singleActivity.getFullScreenInfoFragment().playChannel(cummonInfo, null);
                                }
                            }
                        }
                        else
                        {
                            ItvLog.d("PpvUiMgr", "PPV Live: MSCS PPV Resync : No playback is required\n");
                        }
                    }

                    singleActivity.getHomeFragment().invalidatePpvStripes();
                }
                else
                {
                    ItvLog.i("PpvUiMgr", "PPV Live: MSCS PPV Resync failed\n");
                }
            }

            @Override
            protected void onError( Exception e )
            {
                ItvLog.d("PpvUiMgr", "PpvResync exception :", e);
            }
        });
    }
}
