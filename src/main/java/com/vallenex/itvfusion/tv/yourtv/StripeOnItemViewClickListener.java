/*
 * Routes clicks on Leanback stripe rows to playback, detail screens, app launches or page-ad
 * targets, based on the clicked item's type and the stripe's configured onClick style.
 * onItemClicked gets the stripe from the abstract getStripe, logs a content-selected analytics
 * event, calls willClick, then dispatches. Stripe items and page ads first resolve their target
 * asynchronously; stripe items then re-enter onItemClicked from the UI callback. mixedStripeItem
 * carries the originating stripe item across that re-entry so folder-like targets open details
 * under its title. Subclasses supply stripe lookup, the manager holder, the analytics object and
 * the pre-click hook.
 */
package com.vallenex.itvfusion.tv.yourtv;

import android.os.Handler;
import android.text.TextUtils;
import android.view.View;

import androidx.leanback.widget.ObjectAdapter;
import androidx.leanback.widget.OnItemViewClickedListener;
import androidx.leanback.widget.Presenter;
import androidx.leanback.widget.Row;
import androidx.leanback.widget.RowPresenter;

import com.vallenex.android.AppLibraryItem;
import com.vallenex.android.ItvDynamicRoot;
import com.vallenex.android.ItvPageAd;
import com.vallenex.android.ItvParentObject;
import com.vallenex.android.ItvPresetObject;
import com.vallenex.android.ItvRootObject;
import com.vallenex.android.ManagerHolder;
import com.vallenex.android.analytics.AnalyticsEventListenerImpl;
import com.vallenex.android.analytics.ContentSelectedEventComposer;
import com.vallenex.android.analytics.ContentSelectedObject;
import com.vallenex.android.backoffice.configurables.Stripe;
import com.vallenex.android.backoffice.configurables.StripeItem;
import com.vallenex.android.backoffice.configurables.StripeItemParent;
import com.vallenex.android.backoffice.configurables.StripeStyle;
import com.vallenex.android.backoffice.vod.ItvVodAssetObject;
import com.vallenex.android.backoffice.vod.ItvVodSeriesObject;
import com.vallenex.android.backoffice.vod.VodStorefrontManager;
import com.vallenex.android.interfaces.CommonInfo;
import com.vallenex.android.interfaces.DetailsPromised;
import com.vallenex.android.interfaces.PlayMode;
import com.vallenex.android.interfaces.TvChannel;
import com.vallenex.android.interfaces.TvProgram;
import com.vallenex.android.playback.AdsPlayerControllerBase;
import com.vallenex.android.remotescheduler.RecAsset;
import com.vallenex.android.utils.ItvLog;
import com.vallenex.android.utils.async.Promise;
import com.vallenex.itvfusion.tv.yourtv.ondemand.VodStorefrontFragment;
import com.vallenex.itvfusion.tv.yourtv.player.PlaybackOrigin;
import com.vallenex.itvfusion.tv.yourtv.search.SearchFragment;
import com.vallenex.itvfusion.tv.yourtv.utils.TvUtils;
import com.vallenex.itvfusion.tv.yourtv.widget.AssetCardView;

public abstract class StripeOnItemViewClickListener implements OnItemViewClickedListener {
    private static final String TAG = "StripeOnItemViewClickListener";

    /**
     * Every navigation, playback and overlay call in this listener goes through this activity.
     */
    private SingleActivity singleActivity;
    private final Handler handler = new Handler();
    /**
     * Set by openApp just before performOpening, which posts it either at once or after an ad
     * finishes; a second openApp during an ad replaces it, so the later post opens the newer app.
     */
    private Runnable openRunnable;
    /**
     * Non-null only while handleStripeItem re-enters onItemClicked; the folder branch clears it
     * after use, and handleStripeItem clears it again afterwards.
     */
    public StripeItem mixedStripeItem;

    public StripeOnItemViewClickListener(SingleActivity singleActivity) {
        this.singleActivity = singleActivity;
        mixedStripeItem = null;
    }

    /**
     * Assumes every card view is an AssetCardView; returns null when no holder is given.
     */
    private View getSharedView(Presenter.ViewHolder itemViewHolder) {
        return itemViewHolder != null ? ((AssetCardView) itemViewHolder.view).getMainImageView() : null;
    }

    /**
     * Records the stripe as the activity's channel-list stripe before playback starts in the given
     * mode.
     */
    private void playLiveTv(CommonInfo info, Stripe stripe, PlayMode playMode) {
        singleActivity.setChannelListStripe(stripe);
        SingleActivity.startPlayback(singleActivity, info, 0, playMode);
    }

    /**
     * A running program plays as RESTART_TV when restart is enabled, else LIVE. A program that has
     * started and has catch-up plays as CUTV. Anything else opens details. Example: a program that
     * ended an hour ago with catch-up enabled plays as CUTV; a future program opens details even
     * if isCatchupEnabled reports true.
     */
    private void handleLiveTv(TvProgram program, Presenter.ViewHolder itemViewHolder, Stripe stripe) {
        long currentTime = System.currentTimeMillis();
        boolean isCatchUp = program.isCatchupEnabled(currentTime);
        boolean isRestart = program.isRestartEnabled();
        boolean isCurrentlyRunning = program.isCurrentlyRunning();
        boolean isProgramInTheFuture = program.getStartDateTime() > currentTime;
        if (isCurrentlyRunning) {
            playLiveTv(program, stripe, isRestart ? PlayMode.RESTART_TV : PlayMode.LIVE);
        } else if (isCatchUp && !isProgramInTheFuture) {
            playLiveTv(program, stripe, PlayMode.CUTV);
        } else {
            singleActivity.presentDetails(program, getSharedView(itemViewHolder));
        }
    }

    private void handlePageAd(final ItvPageAd pageAd, final Presenter.ViewHolder itemViewHolder) {
        // The target arrives asynchronously and is handled on the UI callback, so the click has no
        // effect until it resolves.
        pageAd.promiseTarget().subscribe(new Promise.UICallback<Object>(singleActivity) {
            @Override
            protected void onArrival(final Object value) {
                final Stripe stripe = pageAd.getStripe();
                ItvLog.d(TAG, "handlePageAd() stripe=" + stripe + ", buttonTarget="
                        + stripe.button.targetType + ", onClick=" + stripe.style.onClick + ", value=" + value);
                if (stripe.button.targetType == -1) return; // the ad is not clickable

                // onClick values other than DETAILED_PAGE and PLAY do nothing.
                switch (stripe.style.onClick) {
                    case DETAILED_PAGE:
                        if (value instanceof CommonInfo) {
                            singleActivity.presentDetails((CommonInfo) value, getSharedView(itemViewHolder));
                        } else if (value instanceof Stripe) {
                            singleActivity.presentDetails((Stripe) value, getSharedView(itemViewHolder),
                                    stripe.getTitle());
                        }
                        break;
                    case PLAY:
                        // TvProgram is tested before CommonInfo because a program is also passed
                        // around as CommonInfo; reversing the order would send programs to
                        // playContent. Programs here always play as LIVE, with no handleLiveTv
                        // mode choice.
                        if (value instanceof TvProgram) {
                            playLiveTv((TvProgram) value, stripe, PlayMode.LIVE);
                        } else if (value instanceof CommonInfo) {
                            TvUtils.playContent(singleActivity, (CommonInfo) value);
                        } else if (value instanceof Stripe) {
                            singleActivity.presentDetails((Stripe) value, getSharedView(itemViewHolder),
                                    stripe.getTitle());
                        }
                        break;
                }
            }

            @Override
            protected void onError(final Exception exc) {
                // On failure only a log entry is written; the user sees no response to the click.
                ItvLog.e(TAG, "Failed to get Page Ad target!", exc);
            }
        });
    }

    private void handleStripeItem(final Presenter.ViewHolder itemViewHolder, final StripeItem stripeItem,
            final RowPresenter.ViewHolder rowViewHolder, final Row row) {
        // The resolved target is dispatched through onItemClicked like a normal click, with
        // mixedStripeItem set so a folder-like target opens details under the stripe item's title.
        stripeItem.promiseTarget().subscribe(new Promise.UICallback<Object>(singleActivity) {
            @Override
            protected void onArrival(final Object value) {
                mixedStripeItem = stripeItem;
                onItemClicked(itemViewHolder, value, rowViewHolder, row);
                mixedStripeItem = null;
            }

            @Override
            protected void onError(final Exception exc) {
                ItvLog.e(TAG, "Failed to get Stripe Item target!", exc);
            }
        });
    }

    @Override
    public void onItemClicked(final Presenter.ViewHolder itemViewHolder, final Object item,
            final RowPresenter.ViewHolder rowViewHolder, final Row row) {
        // Placeholder rows are ignored entirely, with no analytics event.
        if (item instanceof VodStorefrontFragment.WatchListEmptyRow || item instanceof SearchFragment.MessageRow) {
            return;
        }
        final boolean isTvProgram = item instanceof TvProgram;
        Stripe localStripe;
        CommonInfo asset;
        boolean isClickable = true;

        // For a Stripe item the asset is the stripe's category. Clickability depends on the last
        // object in the row's adapter: the item is clickable when the stripe is adult, when that
        // object is a parent without its own image, or when it is a StripeItem. Example: last
        // object is a parent with its own image and the stripe is not adult, so only the analytics
        // event fires.
        if (item instanceof Stripe) {
            localStripe = getStripe(item, rowViewHolder, row);
            asset = localStripe.category;
            if (row != null) {
                final ObjectAdapter itemsAdapter = ((SourcedListRow) row)
                        .getCustomObjectAdapter();
                final Object customListObject = itemsAdapter
                        .get(itemsAdapter.size() - 1);
                isClickable = localStripe.isAdult()
                        || ((customListObject instanceof ItvParentObject)
                        && !((ItvParentObject) customListObject).hasOwnImage())
                        || customListObject instanceof StripeItem;
            }
        } else {
            // Any other item is used directly as the asset; the stripe may be null here.
            localStripe = getStripe(item, rowViewHolder, row);
            asset = (CommonInfo) item;
        }
        // Stays empty when there is no stripe; it feeds the ad initiator and the analytics module
        // title.
        String moduleTitle = "";
        if (localStripe != null) {
            moduleTitle = localStripe.getTitle();
            ItvLog.d(TAG, "onItemClick() stripe=" + localStripe + ", buttonTarget=" +
                    localStripe.button.targetType + ", asset=" + asset);
        }
        // Logged before the clickability check, so non-clickable stripe clicks are still counted.
        AnalyticsEventListenerImpl.logContentSelectedEvent(ContentSelectedEventComposer
                .composeAssetEvent(getContentSelectedObject(row, item, rowViewHolder), localStripe, asset));
        if (!isClickable) {
            return;
        }

        // Runs only for clickable items, once per dispatch; a re-entry from handleStripeItem calls
        // it again with the resolved target.
        willClick(item);
        if (item instanceof AppLibraryItem) {
            openApp((AppLibraryItem) item);
        } else if (item instanceof TvChannel) {
            // Ad initiator and tune-in action are recorded before the activity handles the
            // channel-list click.
            AdsHelper.setAdInitiator(moduleTitle);
            AnalyticsEventListenerImpl.setPlaybackInitiatorAction(AnalyticsEventListenerImpl.TuneInAction.STRIPE,
                    moduleTitle, singleActivity.getHomeFragment().getSelectedItemName());
            singleActivity.handleChannelListStripeClick(localStripe, asset);
        } else if (isTvProgram && localStripe != null
                && localStripe.category instanceof VodStorefrontManager.VodStorefrontCategoryStripe
                && VodStorefrontManager.StripeType.FIXED_LIVE_TV
                .equals(((VodStorefrontManager.VodStorefrontCategoryStripe) localStripe.category).getStripeType())) {
            // Programs in a fixed live-TV storefront stripe with PLAY style go through
            // handleLiveTv's mode choice. Other programs fall through to the general branch below.
            if (localStripe.style.onClick == StripeStyle.OnClick.PLAY) {
                AdsHelper.setAdInitiator(moduleTitle);
                AnalyticsEventListenerImpl.setPlaybackInitiatorAction(AnalyticsEventListenerImpl.TuneInAction.STRIPE,
                        moduleTitle, singleActivity.getHomeFragment().getSelectedItemName());
                handleLiveTv((TvProgram)item, itemViewHolder, localStripe);
            } else {
                singleActivity.presentDetails((TvProgram)item, getSharedView(itemViewHolder));
            }
        } else {
            // Forget the cached details of an ended recording so they are fetched again
            if (asset instanceof RecAsset && ((RecAsset) asset).getEndDateTime() < System.currentTimeMillis()) {
                ((DetailsPromised) asset).getDetailsPromise(getManagerHolder())
                        .forgetResult(Promise.Amnesia.FULL);
            }
            // Page ads are checked before the folder-like types.
            if (asset instanceof ItvPageAd) {
                handlePageAd((ItvPageAd) asset, itemViewHolder);
            } else if (asset instanceof ItvPresetObject || asset instanceof ItvRootObject
                    || asset instanceof AppLibraryItem.AppLibraryRoot || asset instanceof StripeItemParent
                    || asset instanceof ItvDynamicRoot.ChildSlot || asset == ItvParentObject.DUMMY) {
                // Folder-like assets open details for the whole stripe. Clearing mixedStripeItem
                // here keeps a later direct click from reusing a stale title.
                if (mixedStripeItem != null) {
                    singleActivity.presentDetails(localStripe, getSharedView(itemViewHolder),
                            mixedStripeItem.getTitle());
                    mixedStripeItem = null;
                } else {
                    singleActivity.presentDetails(localStripe, getSharedView(itemViewHolder), "");
                }
            } else if (VodStorefrontManager.isSmartHighlightLiveStripe(localStripe)) {
                singleActivity.showSmartHighlightFragment(asset);
            } else {
                // Stripe items are resolved asynchronously and dispatched again.
                if (asset instanceof StripeItem) {
                    handleStripeItem(itemViewHolder, (StripeItem) asset, rowViewHolder, row);
                } else if (!shouldPlayOnClick(localStripe, asset)) {
                    singleActivity.presentDetails(asset, getSharedView(itemViewHolder));
                } else {
                    AdsHelper.setAdInitiator(moduleTitle);
                    // The analytics module name is "GOP_" plus the stripe title inside the VOD
                    // filters screen. For example, "Movies" becomes "GOP_Movies". Elsewhere it is
                    // the selected home item's name.
                    final boolean isInVodFilters = singleActivity.isFragmentWithTagShown("VodFiltersFragment");
                    String moduleName = isInVodFilters ?
                            String.format("GOP_%s", moduleTitle) : singleActivity.getHomeFragment().getSelectedItemName();
                    AnalyticsEventListenerImpl.setPlaybackInitiatorAction(AnalyticsEventListenerImpl.TuneInAction.STRIPE,
                            moduleTitle, moduleName);
                    TvUtils.playContent(singleActivity, asset);
                }
            }
        }
    }

    private void openApp(AppLibraryItem appLibraryItem) {
        ItvLog.d(TAG, "openApp: " + appLibraryItem);
        openRunnable = () -> SingleActivity.openApp(singleActivity, appLibraryItem);
        performOpening(appLibraryItem);
    }

    /**
     * A non-empty ad URL means an ad plays first and the app opens only after the ad finishes. The
     * overlay info is hidden after 2000 ms and again when the ad finishes. Without an ad, the open
     * is posted at once.
     */
    private void performOpening(AppLibraryItem appLibraryItem) {
        String adUrl = AdsHelper.getAdUrl("", appLibraryItem, PlaybackOrigin.STRIPE);
        if (!TextUtils.isEmpty(adUrl)) {
            ItvLog.d(TAG, "performStaging - play ad break, url: " + adUrl);
            handler.postDelayed(() -> singleActivity.showOrHideOverlayInfo(false), 2000);
            singleActivity.requestAndPlayAd(adUrl, new AdsPlayerControllerBase.Listener() {
                @Override
                public void onAdsFocusRequested() {
                }

                @Override
                public void onAdsFinished(AdsPlayerControllerBase.AdsFinishStatus finishStatus) {
                    ItvLog.d(TAG, "performStaging-onAdsFinished, finishStatus: " + finishStatus);
                    singleActivity.showOrHideOverlayInfo(false);
                    AdsHelper.sendContentAnalytics(finishStatus, null, null, appLibraryItem);
                    handler.post(openRunnable);
                }
            });
        } else {
            ItvLog.d(TAG, "performOpening - open app directly");
            handler.post(openRunnable);
        }

    }

    /**
     * Returns false for a null stripe, so the caller opens details. Playback needs PLAY style and
     * a VOD asset or series.
     */
    private boolean shouldPlayOnClick(Stripe localStripe, CommonInfo asset) {
        return localStripe != null && localStripe.style.onClick == StripeStyle.OnClick.PLAY
                && (asset instanceof ItvVodAssetObject || asset instanceof ItvVodSeriesObject);
    }

    /**
     * Hook called just before dispatch for each clickable item.
     */
    public abstract void willClick(Object item);

    /**
     * Needed to reach the details promise of ended recordings so their cached result can be
     * dropped.
     */
    public abstract ManagerHolder getManagerHolder();

    /**
     * Called for every non-placeholder item; for non-Stripe items a null result skips every
     * stripe-dependent branch.
     */
    public abstract Stripe getStripe(Object item, RowPresenter.ViewHolder rowViewHolder, Row row);

    public abstract ContentSelectedObject getContentSelectedObject(Row row, Object item, RowPresenter.ViewHolder rowViewHolder);
}
