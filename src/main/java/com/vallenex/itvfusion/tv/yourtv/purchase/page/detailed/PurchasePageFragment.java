/*
 * The fragment works as the main fragment of a BrowseSupportFragment through the lazily created
 * MainFragmentAdapter, and tells the host when its view exists. onCreateView sets the title and
 * embeds a VodStorefrontFragment for the stripes. onViewCreated waits for the session's
 * ManagerHolder, and only then does showPurchase fill in the price, the error line, the button and
 * the background image. Every promise goes through hope into one holder, which is dropped in
 * onDestroyView. As a PPV status listener the fragment hands each purchase outcome to the
 * manager's result screen.
 */
package com.vallenex.itvfusion.tv.yourtv.purchase.page.detailed;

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

import com.vallenex.android.ItvSession;
import com.vallenex.android.ManagerHolder;
import com.vallenex.android.PurchasePageItem;
import com.vallenex.android.backoffice.configurables.Stripe;
import com.vallenex.android.interfaces.CommonInfo;
import com.vallenex.android.ppv.Ppv;
import com.vallenex.android.utils.async.ImagePromise;
import com.vallenex.android.utils.async.Promise;
import com.vallenex.itvfusion.tv.yourtv.ActionListener;
import com.vallenex.itvfusion.tv.yourtv.R;
import com.vallenex.itvfusion.tv.yourtv.ondemand.VodStorefrontFragment;
import com.vallenex.itvfusion.tv.yourtv.ppv.PpvUiMgr;
import com.vallenex.itvfusion.tv.yourtv.purchase.page.utils.PurchaseCommon;
import com.vallenex.itvfusion.tv.yourtv.utils.TvUtils;

import java.util.List;

/**
 * A purchase page of the detailed template: the package's picture, name and price, a button that buys it (or goes
 * back when it needs no purchase or the device can't buy), an error line when it can't, and the page's stripes
 * below. The purchase goes through the PPV manager's confirmation and PIN steps.
 */
public class PurchasePageFragment extends BrandedSupportFragment implements Promise.Hopeful,
        BrowseSupportFragment.MainFragmentAdapterProvider, PpvUiMgr.PpvTxStatusListener {
    /**
     * The holder is tied to this fragment through Promise.Fragile.from. Every promise passed to
     * hope is kept in it until drop.
     */
    private final Promise.Holder hopes = new Promise.Holder(Promise.Fragile.from(this));
    private final PurchaseCommon common = new PurchaseCommon();
    private BrowseSupportFragment.MainFragmentAdapter<PurchasePageFragment> mainFragmentAdapter;
    private List<Stripe> stripes;
    private PurchasePageItem purchaseItem;

    public static PurchasePageFragment newInstance(ActionListener listener, List<Stripe> stripes, PurchasePageItem purchaseItem) {
        PurchasePageFragment fragment = new PurchasePageFragment();
        fragment.stripes = stripes;
        fragment.purchaseItem = purchaseItem;
        // An empty arguments bundle, with the data kept in the fields above.
        fragment.setArguments(new Bundle());
        return fragment;
    }

    @Override
    public <T, P extends Promise<T>> P hope(P promise) {
        return hopes.hold(promise);
    }

    @Override
    public BrowseSupportFragment.MainFragmentAdapter<PurchasePageFragment> getMainFragmentAdapter() {
        // Created on first use, so every call returns the same adapter and the host always sees
        // one instance.
        if (mainFragmentAdapter == null) {
            mainFragmentAdapter = new BrowseSupportFragment.MainFragmentAdapter<>(this);
        }
        return mainFragmentAdapter;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_purchase_page, container, false);
        ((TextView) root.findViewById(R.id.purchase_page_title)).setText(purchaseItem.getTitle());
        // Stripes are embedded only when there are some. Otherwise their container stays empty.
        if (stripes != null && !stripes.isEmpty()) {
            getChildFragmentManager().beginTransaction().replace(R.id.purchase_page_stripes,
                    VodStorefrontFragment.newInstance(requireActivity(), stripes, purchaseItem.getContentId(),
                            purchaseItem.getTitle(), 2, "")).commit();
        }
        return root;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        BrowseSupportFragment.FragmentHost host = getMainFragmentAdapter().getFragmentHost();
        // The host is null when the fragment isn't inside a browse fragment, and then nothing is
        // notified.
        if (host != null) {
            host.notifyViewCreated(getMainFragmentAdapter());
        }
        // The purchase part waits for the managers, and the button is made visible only once they
        // arrive.
        hope(ItvSession.getInstance().home()).subscribe(new Promise.UICallback<ManagerHolder>(this) {
            @Override
            protected void onArrival(ManagerHolder managers) {
                showPurchase(view, managers);
            }

            // On failure the page keeps only its title and stripes.
            @Override
            protected void onError(Exception cause) {
            }
        });
    }

    private void showPurchase(View root, ManagerHolder managers) {
        // When no purchase is required the price stays empty and the button just goes back.
        boolean required = TvUtils.isPurchaseRequired(purchaseItem);
        boolean allowed = managers.edge.isPurchaseAllowed();
        // With no PPV controller the price is empty.
        String price = managers.ppvController != null ? managers.ppvController.getPpvItemPrice(purchaseItem) : "";
        ((TextView) root.findViewById(R.id.purchase_page_price)).setText(required ? price : "");

        TextView error = root.findViewById(R.id.purchase_page_error);
        // The error shows only when a purchase is required but the device isn't allowed to buy.
        error.setVisibility(required && !allowed ? View.VISIBLE : View.GONE);
        error.setText(R.string.generic_msg_purchase_disabled_atv);

        Button button = root.findViewById(R.id.purchase_page_button);
        // Three cases. Required and allowed buys, with the item's button text or buy_now when that
        // is empty. Required but not allowed goes back and shows the error. Not required goes back
        // with no error.
        boolean buy = required && allowed;
        button.setText(buy ? (TextUtils.isEmpty(purchaseItem.getButtonText()) ? getString(R.string.buy_now) : purchaseItem.getButtonText())
                : getString(R.string.generic_btn_go_back));
        button.setVisibility(View.VISIBLE);
        button.setOnClickListener(v -> {
            if (buy) {
                // The fragment itself goes into the purchase process, and as a PpvTxStatusListener
                // it receives OnPpvPurchase.
                PpvUiMgr.getInstance().startPurchaseProcess(requireActivity().getSupportFragmentManager(), this, purchaseItem, this);
            } else {
                requireActivity().onBackPressed();
            }
        });
        // Focus lands on the button, so the D-pad starts there.
        button.requestFocus();

        // The background is fetched only when the item names an image, sized to the window.
        if (!TextUtils.isEmpty(purchaseItem.getBackgroundImageId())) {
            Size size = common.getWindowSize(requireActivity());
            ImageView background = root.findViewById(R.id.purchase_page_background);
            common.downloadImage(managers.edge, purchaseItem.getBackgroundImageId(), size, new Promise.UICallback<ImagePromise.Result>(this) {
                @Override
                protected void onArrival(ImagePromise.Result result) {
                    background.setVisibility(View.VISIBLE);
                    // The result holds a drawable or a bitmap, and the drawable wins when both are
                    // set.
                    if (result.drawable != null) {
                        background.setImageDrawable(result.drawable);
                    } else {
                        background.setImageBitmap(result.bitmap);
                    }
                }

                @Override
                protected void onError(Exception cause) {
                }
            });
        }
    }

    /** The purchase's outcome shows on its result screen. */
    @Override
    public void OnPpvPurchase(CommonInfo item, Ppv.PpvPurchaseTxnStatus status) {
        // Every status, success or failure, goes to the result screen.
        PpvUiMgr.getInstance().showPurchaseResultFragment(status);
    }

    @Override
    public void OnPpvCancelPurchase(CommonInfo item, Ppv.PpvPurchaseTxnStatus status) {
    }

    @Override
    public void onDestroyView() {
        // Dropped before the view goes, ahead of the base class teardown.
        hopes.drop();
        super.onDestroyView();
    }
}
