/*
 * Shows a full-screen storefront page for one purchase item, with an orientation-matched
 * background image, an optional error line and a single action button. Nothing is filled in until
 * the session's ManagerHolder arrives in onViewCreated; mManagers must be set before
 * initActionButton, getButtonText or downloadBackgroundImage run, since each reads mManagers.edge.
 * The button either starts a pay-per-view purchase through PpvUiMgr, whose result comes back
 * through OnPpvPurchase, or acts as a back press. The home screen's progress bar is hidden once
 * the background has loaded, failed or been skipped. The fragment can also sit inside a leanback
 * browse screen through its lazily created main-fragment adapter.
 */
package com.vallenex.itvfusion.tv.yourtv.purchase.page.fullscreen;

import android.os.Bundle;
import android.text.TextUtils;
import android.util.Size;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.leanback.app.BrandedSupportFragment;
import androidx.leanback.app.BrowseSupportFragment;

import com.vallenex.android.ItvFusionApp;
import com.vallenex.android.ItvSession;
import com.vallenex.android.ManagerHolder;
import com.vallenex.android.PurchasePageItem;
import com.vallenex.android.interfaces.CommonInfo;
import com.vallenex.android.ppv.Ppv;
import com.vallenex.android.utils.ItvLog;
import com.vallenex.android.utils.async.ImagePromise;
import com.vallenex.android.utils.async.Promise;
import com.vallenex.itvfusion.tv.yourtv.R;
import com.vallenex.itvfusion.tv.yourtv.SingleActivity;
import com.vallenex.itvfusion.tv.yourtv.home.HomeFragment;
import com.vallenex.itvfusion.tv.yourtv.ppv.PpvUiMgr;
import com.vallenex.itvfusion.tv.yourtv.purchase.page.utils.PurchaseCommon;
import com.vallenex.itvfusion.tv.yourtv.utils.TvUtils;

public class FullscreenPurchasePageFragment extends BrandedSupportFragment implements Promise.Hopeful, BrowseSupportFragment.MainFragmentAdapterProvider, PpvUiMgr.PpvTxStatusListener {
    private static final String TAG = "FullscreenPurchasePageFragment";

    /**
     * Set only by newInstance, directly on the instance; the arguments bundle it creates stays
     * empty.
     */
    private PurchasePageItem mPurchaseItem;
    // 1 = buy the item, 2 = go back
    private int mAction;
    private Button mButton;
    private ImageView mBackgroundView;
    private TextView errorView;
    private PurchaseCommon mCommon;
    private Promise.Holder mHopes = null;
    private View root;
    private ManagerHolder mManagers;
    private BrowseSupportFragment.MainFragmentAdapter<FullscreenPurchasePageFragment> mMainFragmentAdapter;
    /**
     * Read from resources once, when the instance is constructed; at the end of onArrival it alone
     * decides whether the button is shown, whatever mAction is.
     */
    private final boolean presentButtonOnStorefrontFullscreen = ItvFusionApp.getInstance().getResources().getBoolean(R.bool.present_button_on_storefront_fullscreen);

    public static FullscreenPurchasePageFragment newInstance(PurchasePageItem purchaseItem) {
        FullscreenPurchasePageFragment rtnFragment = new FullscreenPurchasePageFragment();
        rtnFragment.mPurchaseItem = purchaseItem;
        Bundle bundle = new Bundle();
        rtnFragment.setArguments(bundle);
        return rtnFragment;
    }

    @Override
    public void onCreate(Bundle savedInstance) {
        super.onCreate(savedInstance);
        // Promises passed to hope() are held here, tied to this fragment through Promise.Fragile.
        mHopes = new Promise.Holder(Promise.Fragile.from(this));
        mCommon = new PurchaseCommon();
        // The host is only present once a leanback browse fragment has attached one to the
        // adapter; without it, hiding the title and the creation notice are skipped.
        BrowseSupportFragment.FragmentHost fragmentHost = getMainFragmentAdapter().getFragmentHost();
        if (fragmentHost != null) {
            fragmentHost.showTitleView(false);
            fragmentHost.notifyViewCreated(getMainFragmentAdapter());
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // Takes focus only inside a SingleActivity whose headers menu is closed, so an open menu
        // keeps focus; root is still null if no view has been built.
        if (getActivity() instanceof SingleActivity && !((SingleActivity) getActivity()).isShowingHeadersMenu()) {
            if (root != null) {
                root.requestFocus();
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        root = inflater.inflate(R.layout.fragment_fullscreen_purchase_page, container, false);

        mButton = (Button) root.findViewById(R.id.button);
        mBackgroundView = (ImageView) root.findViewById(R.id.background_image);
        errorView = (TextView) root.findViewById(R.id.details_error_message);

        // Both start hidden; onArrival decides their final visibility once managers are known.
        mButton.setVisibility(View.GONE);
        errorView.setVisibility(View.GONE);

        return root;

    }

    /**
     * Uses the same test as getButtonText, so the label and the click action always agree:
     * purchase required and allowed gives the item's label and action 1, any other case gives the
     * go-back label and action 2.
     */
    private void initActionButton() {
        String actionText = getButtonText();
        mAction = 2;

        if (TvUtils.isPurchaseRequired(mPurchaseItem) && mManagers.edge.isPurchaseAllowed()) {
            mAction = 1;
        }
        mButton.setText(actionText);

        mButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // mAction is read at click time, so it reflects the last initActionButton call.
                switch (mAction) {
                    case 1:
                        ItvLog.d(TAG, "Purchase click");
                        PpvUiMgr.getInstance().startPurchaseProcess(getActivity().getSupportFragmentManager(), FullscreenPurchasePageFragment.this, mPurchaseItem, FullscreenPurchasePageFragment.this);
                        break;
                    case 2:
                        // The fragment may already be detached when the click arrives.
                        if (getActivity() != null) {
                            getActivity().onBackPressed();
                        }
                        break;
                }
            }
        });
    }

    @Override
    public void OnPpvPurchase(CommonInfo commonInfo, Ppv.PpvPurchaseTxnStatus ppvPurchaseTxnStatus) {
        // Every completed transaction status is handed to PpvUiMgr, which shows the result screen.
        PpvUiMgr.getInstance().showPurchaseResultFragment(ppvPurchaseTxnStatus);
    }

    @Override
    public void OnPpvCancelPurchase(CommonInfo commonInfo, Ppv.PpvPurchaseTxnStatus ppvPurchaseTxnStatus) {

    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        ItvSession session = ItvSession.getInstance();
        // The callback is bound to this fragment; onArrival must set mManagers first because the
        // two calls after it read mManagers.edge.
        session.home().subscribe(new Promise.UICallback<ManagerHolder>(this) {
            @Override
            protected void onArrival(ManagerHolder managers) {
                mManagers = managers;
                initActionButton();
                downloadBackgroundImage();
                String purchaseErrorString = null;
                // The error appears only for items that need a purchase the edge manager does not
                // allow, the one required case in which the button falls back to going back.
                if (TvUtils.isPurchaseRequired(mPurchaseItem) && !mManagers.edge.isPurchaseAllowed()) {
                    purchaseErrorString = getString(R.string.generic_msg_purchase_disabled_atv);
                }
                if (!TextUtils.isEmpty(purchaseErrorString)) {
                    errorView.setText(purchaseErrorString);
                    errorView.setVisibility(View.VISIBLE);
                } else {
                    errorView.setVisibility(View.GONE);
                }

                mButton.setVisibility(presentButtonOnStorefrontFullscreen ? View.VISIBLE : View.GONE);
            }

            @Override
            protected void onError(Exception e) {
            }
        });
    }

    /**
     * Downloads the fullscreen image matching the window orientation into the background view.
     */
    private void downloadBackgroundImage() {
        String backgroundImageID = mPurchaseItem.getBackgroundImageId();
        // With no id nothing is downloaded, but the progress bar is still hidden so it does not
        // stay on screen.
        if (TextUtils.isEmpty(backgroundImageID)) {
            ItvLog.d(TAG, "Set default background image: no given image id.");
            hideHomeProgress();
            return;
        }
        Promise.UICallback callback = new Promise.UICallback<ImagePromise.Result>(this) {
            @Override
            protected void onArrival(ImagePromise.Result result) {
                mBackgroundView.setVisibility(View.VISIBLE);
                // A drawable takes precedence; the bitmap is used only when no drawable came back.
                if (result.drawable != null) {
                    mBackgroundView.setImageDrawable(result.drawable);
                } else {
                    mBackgroundView.setImageBitmap(result.bitmap);
                }
                hideHomeProgress();
            }

            @Override
            protected void onError(Exception e) {
                // Failure also hides the progress bar, so each outcome of this method ends with it
                // hidden.
                hideHomeProgress();
                ItvLog.d(TAG, "Background image: downloaded failed :" + e);
            }
        };

        Size size = mCommon.getWindowSize(getActivity());
        // A portrait window picks the vertical image: 1080x1920 has width below height and gets
        // the vertical id, 1920x1080 gets the horizontal one, and a square window also gets
        // horizontal.
        String id = (size.getWidth() < size.getHeight()) ? mPurchaseItem.getFullscreenVerticalImageId() : mPurchaseItem.getFullscreenHorizontalImageId();
        mCommon.downloadImage(mManagers.edge, id, size, callback);
    }

    public String getButtonText() {
        // Example: a required, allowed purchase whose item has no button text gets the buy_now
        // string; a required purchase that is not allowed keeps go-back.
        String btnText = getString(R.string.generic_btn_go_back);
        if (TvUtils.isPurchaseRequired(mPurchaseItem) && mManagers.edge.isPurchaseAllowed()) {
            btnText = mPurchaseItem.getButtonText();
            btnText = (btnText == null) ? getString(R.string.buy_now) : btnText;
        }
        // Upper-cases with the device's default locale.
        return btnText.toUpperCase();
    }

    @Override
    public <T, P extends Promise<T>> P hope(P promise) {
        // mHopes is created in onCreate, so this needs onCreate to have run.
        return mHopes.hold(promise);
    }

    @Override
    public BrowseSupportFragment.MainFragmentAdapter<FullscreenPurchasePageFragment> getMainFragmentAdapter() {
        // Created on first use; onCreate calls this, so the adapter exists from then on.
        if (mMainFragmentAdapter == null) {
            mMainFragmentAdapter = new BrowseSupportFragment.MainFragmentAdapter<>(this);
        }
        return mMainFragmentAdapter;
    }

    private void hideHomeProgress() {
        // Requires the host to be a SingleActivity whenever attached; when detached the activity
        // is null and nothing happens.
        SingleActivity activity = (SingleActivity) getActivity();
        if (activity != null) {
            HomeFragment home = activity.getHomeFragment();
            if (home != null) {
                home.getProgressBarManager().hide();
            }
        }

    }
}
