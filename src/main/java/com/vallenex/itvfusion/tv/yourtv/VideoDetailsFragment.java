/*
 * Shows the leanback details screen for one content item. It resolves the item passed in the
 * arguments through the edge manager, then fills a details overview row with poster, description
 * and action buttons, and appends optional "other ways to watch" and similar-titles rows.
 * refresh() restarts the whole pipeline from mInitialContent, and its promise chain ends in
 * getDisplayAssetCallback, which stores the result in mSelectedMovie and calls displayDetails() to
 * build the row, buttons and extra rows. Buttons are first collected into a fresh
 * SparseArrayObjectAdapter; recordable content then waits for a RecordingInfoBundleObject before
 * presentButtons() merges everything into the row's adapter by action id. Button clicks lead to
 * playback, purchase, watch-list calls or recording dialogs; the dialogs are child
 * GuidanceContainerFragments shown in a placeholder over the screen and closed through the child
 * back stack.
 */
package com.vallenex.itvfusion.tv.yourtv;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.transition.Fade;
import android.transition.Slide;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.Toast;

import androidx.annotation.StyleRes;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.leanback.app.DetailsSupportFragment;
import androidx.leanback.app.DetailsSupportFragmentBackgroundController;
import androidx.leanback.widget.Action;
import androidx.leanback.widget.ArrayObjectAdapter;
import androidx.leanback.widget.BrowseFrameLayout;
import androidx.leanback.widget.ClassPresenterSelector;
import androidx.leanback.widget.DetailsOverviewLogoPresenter;
import androidx.leanback.widget.DetailsOverviewRow;
import androidx.leanback.widget.FullWidthDetailsOverviewRowPresenter;
import androidx.leanback.widget.FullWidthDetailsOverviewSharedElementHelper;
import androidx.leanback.widget.HeaderItem;
import androidx.leanback.widget.HorizontalGridView;
import androidx.leanback.widget.ListRow;
import androidx.leanback.widget.ObjectAdapter;
import androidx.leanback.widget.OnActionClickedListener;
import androidx.leanback.widget.OnItemViewClickedListener;
import androidx.leanback.widget.Presenter;
import androidx.leanback.widget.Row;
import androidx.leanback.widget.RowPresenter;
import androidx.leanback.widget.SparseArrayObjectAdapter;
import androidx.recyclerview.widget.RecyclerView;

import com.vallenex.android.ItvSession;
import com.vallenex.android.ManagerHolder;
import com.vallenex.android.SimilarObject;
import com.vallenex.android.analytics.AnalyticsEventListenerImpl;
import com.vallenex.android.analytics.ContentSelectedEventComposer;
import com.vallenex.android.backoffice.ItvEdgeManager;
import com.vallenex.android.backoffice.configurables.StripeStyle;
import com.vallenex.android.backoffice.tv.EpgDataManager;
import com.vallenex.android.backoffice.tv.ItvSeriesObject;
import com.vallenex.android.backoffice.tv.ItvSourcedProgramObject;
import com.vallenex.android.backoffice.tv.ItvTvAssetObject;
import com.vallenex.android.backoffice.vod.ItvVodAssetObject;
import com.vallenex.android.cachers.ImageTagsHelper;
import com.vallenex.android.constants.ItvObjectType;
import com.vallenex.android.interfaces.CommonInfo;
import com.vallenex.android.interfaces.Episodic;
import com.vallenex.android.interfaces.MultipleSources;
import com.vallenex.android.interfaces.PlayMode;
import com.vallenex.android.interfaces.Playable;
import com.vallenex.android.interfaces.PlayableResource;
import com.vallenex.android.interfaces.Purchasable;
import com.vallenex.android.interfaces.Refreshable;
import com.vallenex.android.interfaces.TvAsset;
import com.vallenex.android.interfaces.TvChannel;
import com.vallenex.android.interfaces.TvProgram;
import com.vallenex.android.interfaces.TvRecording;
import com.vallenex.android.interfaces.VideoDetailsUnit;
import com.vallenex.android.interfaces.VodAsset;
import com.vallenex.android.playback.TrackSelectionHelper;
import com.vallenex.android.ppv.Ppv;
import com.vallenex.android.remotescheduler.ChoiceDefinition;
import com.vallenex.android.remotescheduler.RecAsset;
import com.vallenex.android.remotescheduler.RecordingInfoBundleObject;
import com.vallenex.android.remotescheduler.RecordingsDataManager_v3;
import com.vallenex.android.remotescheduler.ScheduleBrowse;
import com.vallenex.android.remotescheduler.SeasonRecording;
import com.vallenex.android.remotescheduler.SeasonRecordingDetails;
import com.vallenex.android.remotescheduler.SingleRecording;
import com.vallenex.android.remotescheduler.SingleRecordingDetails;
import com.vallenex.android.throwables.InsufficientQuotaException;
import com.vallenex.android.utils.Functions;
import com.vallenex.android.utils.ItvLog;
import com.vallenex.android.utils.PlaybackUtils;
import com.vallenex.android.utils.SharedUtils;
import com.vallenex.android.utils.UIUtils;
import com.vallenex.android.utils.async.ImagePromise;
import com.vallenex.android.utils.async.Promise;
import com.vallenex.itvfusion.tv.yourtv.login.LoadingFragment;
import com.vallenex.itvfusion.tv.yourtv.ondemand.AssetViewPresenter;
import com.vallenex.itvfusion.tv.yourtv.player.ExtraStartPlaybackParams;
import com.vallenex.itvfusion.tv.yourtv.player.FullScreenPlaybackInfo;
import com.vallenex.itvfusion.tv.yourtv.player.PlaybackOrigin;
import com.vallenex.itvfusion.tv.yourtv.ppv.PpvUiMgr;
import com.vallenex.itvfusion.tv.yourtv.purchase.ChainedNavigationFragment;
import com.vallenex.itvfusion.tv.yourtv.purchase.ChoicesListFragment;
import com.vallenex.itvfusion.tv.yourtv.purchase.OnChoiceConfirmationListener;
import com.vallenex.itvfusion.tv.yourtv.purchase.PurchasePinFragment;
import com.vallenex.itvfusion.tv.yourtv.recordings.InsufficientQuotaFragment;
import com.vallenex.itvfusion.tv.yourtv.recordings.QuotaView;
import com.vallenex.itvfusion.tv.yourtv.tv.SourceViewPresenter;
import com.vallenex.itvfusion.tv.yourtv.utils.DebounceActon;
import com.vallenex.itvfusion.tv.yourtv.utils.TvUtils;
import com.vallenex.itvfusion.tv.yourtv.widget.AssetCardView;
import com.vallenex.itvfusion.tv.yourtv.widget.CustomListRowPresenter;
import com.vallenex.itvfusion.tv.yourtv.widget.DownIndicatorView;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

/**
 * A wrapper fragment for leanback details screens.
 * It shows a detailed view of video and its metadata plus related videos.
 */
public class VideoDetailsFragment extends DetailsSupportFragment implements Promise.Hopeful, OnActionClickedListener, Refreshable,
        PpvUiMgr.PpvTxStatusListener, BackNavigation {
    public static final String TAG = "VideoDetailsFragment";
    /**
     * Argument keys for the item to show and its optional parent; makeArguments writes them and
     * onCreate reads them back.
     */
    public static final String MOVIE = "movie_details";
    public static final String MOVIE_PARENT = "movie_parent";
    /**
     * Intent extra read by checkAutoplay. Any value other than NO_NOTIFICATION asks for a one-time
     * autoplay, after which the extra is reset to NO_NOTIFICATION; the static startPlayback resets
     * it the same way.
     */
    public static final String EXTRA_NOTIFICATION_ID = "NotificationId";
    public static final int NO_NOTIFICATION = -1;
    /**
     * Differs from NO_NOTIFICATION, so checkAutoplay treats an extra holding this value as a
     * request to autoplay.
     */
    public static final int NO_NOTIFICATION_START_PLAY = -2;
    public static final String EXTRA_CAN_PURCHASE = "can_purchase_item";

    /**
     * Timeout in milliseconds handed to the shared-element enter transition of the "hero" poster
     * in setupAdapter.
     */
    private static final long IMAGE_TIMEOUT = 2000L;
    /**
     * Subtracted from the padded duration in isRecordingWatched, in the same units as Playable
     * duration and position, so a position inside the last stretch of a recording counts as
     * watched.
     */
    private static final int WATCHED_RECORDING_INTERVAL = 60;
    /**
     * Message codes handled by the VideoDetailsHandler callback: one re-runs checkRowImage, the
     * other clears TRANSITION_POSTER.
     */
    private static final int MSG_CHECK_ROW_IMAGE = 5;
    private static final int MSG_PRUNE_POSTER = 10;
    /**
     * One handler shared by every instance; onCreate points it at the newest fragment, so only
     * that fragment receives image checks.
     */
    private static final VideoDetailsHandler HANDLER = new VideoDetailsHandler();

    // actions id
    private static final int ACTION_NEED_PURCHASE = 1;
    /**
     * Together with ACTION_NEED_PURCHASE, these ids are keys in a SparseArrayObjectAdapter, which
     * orders items by key, so the numeric value also fixes each button's place in the row.
     * presentButtons walks ids 1..ACTION_LAST, so every action id must stay inside that range.
     */
    private static final int ACTION_PREVIEW = 2;
    private static final int ACTION_RESUME = 3;
    private static final int ACTION_PLAY = 4;
    private static final int ACTION_LAUNCH_APP = 5;
    private static final int ACTION_WATCH = 6;
    private static final int ACTION_RENT = 7;
    private static final int ACTION_RESTART = 8;
    private static final int ACTION_RECORD = 9;
    private static final int ACTION_EPISODES = 10;
    private static final int ACTION_PROTECT = 11;
    private static final int ACTION_CANCEL_PURCHASE = 12;
    private static final int ACTION_ADD_TO_WATCH_LIST = 13;
    private static final int ACTION_REMOVE_FROM_WATCH_LIST = 14;
    private static final int ACTION_TRAILER = 15;
    /**
     * Upper bound of the merge loop in presentButtons; an action with a higher id than this would
     * never be copied into the row's adapter.
     */
    private static final int ACTION_LAST = ACTION_TRAILER;

    /**
     * Choice ids kept below zero so they cannot clash with R.string ids, which are positive and
     * serve as ids for the other choices in the same menus.
     */
    private static final int RECORD_SERIES_SOURCE = -100;
    private static final int RECORD_SERIES_SOURCE_CURRENT_CHANNEL = -101;
    private static final int RECORD_SERIES_EPISODES_TYPE = -200;
    private static final int RECORD_SERIES_KEEP_TYPE = -300;
    private static final int ENABLE_EPISODE_RECORDING = -401;
    private static final int DISABLE_EPISODE_RECORDING = -402;
    
    /**
     * When set, updatePoster shows this bitmap instead of loading a poster; a MSG_PRUNE_POSTER
     * message clears it.
     */
    private static Bitmap TRANSITION_POSTER = null;

    // Members
    private int mTheme;
    /**
     * Item currently on screen. Each refresh resets it to mInitialContent, and
     * getDisplayAssetCallback later replaces it with the resolved item (unwrapped from
     * ScheduleBrowse).
     */
    private CommonInfo mSelectedMovie;
    /**
     * Last item actually displayed, kept only for isDisplayingSameContent.
     */
    private CommonInfo mDetailsContent;
    /**
     * Recording state loaded by startPresentRecordingPromise; null when none has arrived. refresh
     * clears it unless confirmProtection asked to keep it.
     */
    private RecordingInfoBundleObject recordingInfoBundleObject;
    /**
     * Item every refresh starts from; selectRecording and recordConfirmed replace it to steer the
     * next refresh to another item.
     */
    private CommonInfo mInitialContent;
    /**
     * Pending poster request; updatePoster unsubscribes from it before asking for a new poster so
     * a late result for the old item cannot overwrite the new one.
     */
    private Promise<ImagePromise.Result> detailsInfoPosterPromise;
    /**
     * Item the last poster was requested for; setupDetailsOverviewRow compares against it to skip
     * repeated poster requests.
     */
    private Object mImageRequested;
    /**
     * Set in the refresh chain when the session's ManagerHolder arrives; null until then, and most
     * button and recording code dereferences it.
     */
    private ManagerHolder managers;
    /**
     * Rows of the screen: the details overview row is always added first, list rows are appended
     * after it.
     */
    private ArrayObjectAdapter mAdapter;
    private DetailsOverviewRowPresenter detailsRowPresenter;
    private DetailsDescriptionPresenter detailsDescriptionPresenter;
    private FullWidthDetailsOverviewSharedElementHelper detailsSharedElementSharedElementHelper;
    /**
     * Created on the first setupDetailsOverviewRow call and reused afterwards by swapping its
     * item.
     */
    private DetailsOverviewRow detailsRow;
    /**
     * Shared end point of refresh and switchSourcePromise, so both paths display through
     * displayDetails.
     */
    private Promise.UICallback<CommonInfo> getDisplayAssetCallback;
    /**
     * Adapter holding the buttons on screen once presentButtons has run; the watch-list handlers
     * edit it in place.
     */
    private SparseArrayObjectAdapter actionButtonsAdapter;
    /**
     * Created the first time alternative sources exist and refilled on later calls, so the row is
     * added to mAdapter only once.
     */
    private ArrayObjectAdapter sourceListRowAdapter;
    /**
     * Filled only in the ItvTvAssetObject branch of refresh; addOtherWayToWatchListRow does
     * nothing while it is null.
     */
    private List<ItvSourcedProgramObject> displayedAssetSourceList;
    /**
     * Becomes non-null once a non-empty similar list arrives; loadSimilar starts a new request
     * only while it is still null.
     */
    private ArrayObjectAdapter similarListRowAdapter;
    /**
     * Season resolved during refresh for TV assets; used as poster parent in updatePoster and as
     * parent in getSimilarObject.
     */
    private CommonInfo displayedSeason;
    /**
     * Bitmap size of a vertical medium stripe card, used for poster requests.
     */
    private AssetViewPresenter.ImageCardViewImageDimensions imageDimens;
    /**
     * Posted by showLoadingFragment with LoadingFragment.LOADING_TIMEOUT so the loading overlay
     * disappears even if no callback hides it; hideLoadingFragment cancels it.
     */
    private Runnable mHideLoadingRunnable = this::hideLoadingFragment;
    /**
     * Holds promises passed through hope(); onDestroyView drops them all at once.
     */
    private Promise.Holder hopes = null;
    /**
     * Registered in onResume and unregistered in onPause, so it only listens while the fragment is
     * resumed.
     */
    private BroadcastReceiver parentalChangeReceiver;
    private VideoDetailsMoreIndicatorHelper moreIndicatorHelper;
    /**
     * Placeholder visibility saved in onDestroyView and reapplied in onViewCreated, so an open
     * dialog's placeholder survives view recreation.
     */
    private int guidanceFragmentPlaceholderVisibility = View.GONE;
    private FrameLayout guidanceFragmentPlaceholder;
    /**
     * False while buttons are rebuilt; onSetDetailsOverviewRowStatus only touches the error
     * message after presentButtons has set it back to true.
     */
    private boolean buttonInitialisationComplete = false;
    /**
     * Set by confirmProtection so the refresh that follows keeps recordingInfoBundleObject; that
     * refresh resets it to false.
     */
    private boolean isConfirmProtection = false;
    /**
     * Actions row captured in onSetDetailsOverviewRowStatus; processRecordingKeyEvent moves its
     * selection to the record button.
     */
    private HorizontalGridView actionsRowView;
    private DebounceActon openChainedNavigationDebounce;
    private DebounceActon recordingKeyDebounce;

    /**
     * Passed together with mQuotaResponseListener to InsufficientQuotaFragment when a recording
     * fails for lack of quota: this listener shows the loading overlay on either choice, the other
     * hides it.
     */
    private QuotaView.QuotaViewListener mQuotaRequestListener = new QuotaView.QuotaViewListener() {
        @Override
        public void onInsufficientQuotaCancel() {
            showLoadingFragment();
        }

        @Override
        public void onInsufficientQuotaContinue() {
            showLoadingFragment();
        }
    };

    private QuotaView.QuotaViewListener mQuotaResponseListener = new QuotaView.QuotaViewListener() {
        @Override
        public void onInsufficientQuotaCancel() {
            hideLoadingFragment();
        }

        @Override
        public void onInsufficientQuotaContinue() {
            hideLoadingFragment();
        }
    };

    /**
     * Builds the debouncers and the display callback here rather than in onCreate, so they exist
     * before any lifecycle method uses them.
     */
    public VideoDetailsFragment() {
        // Two separate throttles: one stops repeated opening of choice overlays, the other stops
        // repeated RECORD key handling in customKeyEventHandle.
        this.openChainedNavigationDebounce = new DebounceActon(700);
        this.recordingKeyDebounce = new DebounceActon(1500);

        this.getDisplayAssetCallback = new Promise.UICallback<CommonInfo>(VideoDetailsFragment.this) {
            @Override
            protected void onArrival(CommonInfo result) {
                // A restricted item is never shown; the screen closes and no field is updated.
                if (result.isRestricted()) {
                    ItvLog.d(TAG, "Closing details because item is restricted: %s", result);
                    closeDetailsFragment();
                    return;
                }

                mSelectedMovie = result;
                // ScheduleBrowse is unwrapped for display, while mInitialContent keeps the
                // wrapper; much of the class checks mInitialContent instanceof ScheduleBrowse to
                // tell this case apart.
                if (result instanceof ScheduleBrowse) {
                    mSelectedMovie = ((ScheduleBrowse)result).getDetails();
                }
                mDetailsContent = mSelectedMovie;
                displayDetails();
            }

            @Override
            protected void onError(final Exception e) {
                // On failure the screen closes first; the no-connection overlay is shown only when
                // finishIfForbidden did not handle the error.
                ItvLog.d(TAG, "Won't initialize because of error", e);
                closeDetailsFragment();

                if (!UIUtils.finishIfForbidden(e, managers, getActivity())) {
                    ((SingleActivity)getActivity()).getOverlayInfoView().bootstrapNoConnectionOverlay();
                }
            }
        };
    }

    // Fragment builder
    public static Bundle makeArguments(CommonInfo info, CommonInfo parent, boolean isTvObject) {
        // Arguments for a new instance: the parent is only used when info is a SingleRecording and
        // parent a SeasonRecording, and isTvObject picks the TV theme in onCreateView and
        // onResume.
        Bundle args = new Bundle();
        args.putParcelable(MOVIE, info);
        args.putParcelable(MOVIE_PARENT, parent);
        args.putBoolean("EXTRA_IS_TV_OBJECT", isTvObject);
        return args;
    }

    /**
     * The default details theme is set before super.onCreate so the base fragment is created with
     * it; onCreateView may then switch to the TV theme.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        setTheme(R.style.CustomLeanbackDetails);

        super.onCreate(savedInstanceState);

        ItvLog.d(TAG, "onCreate()");

        // Retargets the shared handler at this instance; the weak reference lets an older fragment
        // be collected.
        HANDLER.setFragment(this);
        this.moreIndicatorHelper = new VideoDetailsMoreIndicatorHelper();

        DetailsSupportFragmentBackgroundController bgManager = new DetailsSupportFragmentBackgroundController(this);
        bgManager.setSolidColor(getResources().getColor(R.color.other_ways_to_watch_background_color));
        bgManager.enableParallax();

        // Promises held here are tied to this fragment through Promise.Fragile.from(this).
        hopes = new Promise.Holder(Promise.Fragile.from(this));

        Bundle arguments = getArguments();
        mInitialContent = arguments.getParcelable(MOVIE);
        CommonInfo parentContent = arguments.getParcelable(MOVIE_PARENT);
        // Links a recording to its season so poster fallback, the Episodes button and deletion
        // handling can reach the season.
        if (mInitialContent instanceof SingleRecording && parentContent instanceof SeasonRecording) {
            ((SingleRecording) mInitialContent).setParentSeason((SeasonRecording) (parentContent));
        }
        imageDimens = new AssetViewPresenter.ImageCardViewImageDimensions(getActivity(), 0, StripeStyle.VERTICAL, StripeStyle.MEDIUM);
        // Must run before onResume calls refresh, because refresh and its callbacks use
        // detailsDescriptionPresenter and mAdapter created here.
        setupAdapter();
        setOnItemViewClickedListener(new ItemViewClickedListener());

        // Reacts only to a PARENTAL_CHANGE broadcast whose PARENTAL_LOCKED extra is true (a
        // missing extra counts as true), and only while the secondary view is in front; the
        // refresh then closes the screen through getDisplayAssetCallback if the item became
        // restricted.
        parentalChangeReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if ("com.vallenex.itvfusion.tv.yourtv.PARENTAL_CHANGE".equals(intent.getAction()) &&
                    intent.getBooleanExtra("PARENTAL_LOCKED", true)) {
                    if (getActivity() instanceof SingleActivity) {
                        SingleActivity singleActivity = (SingleActivity) getActivity();
                        if (singleActivity.isSecondaryViewToFront()) {
                            refresh();
                        }
                    }
                }
            }
        };
    }

    /**
     * Picks the TV or default details theme from the argument before the base class inflates the
     * view.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        setTheme(getArguments().getBoolean("EXTRA_IS_TV_OBJECT") ? R.style.TVCustomLeanbackDetails : R.style.CustomLeanbackDetails);

        return super.onCreateView(inflater, container, savedInstanceState);
    }

    /**
     * Adds the more-content indicator and the full-screen guidance placeholder to the root; the
     * placeholder is added last so it draws above the indicator and the rows.
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        FrameLayout root = view.findViewById(R.id.details_fragment_root);
        guidanceFragmentPlaceholder = new FrameLayout(view.getContext());
        guidanceFragmentPlaceholder.setBackgroundColor(ContextCompat.getColor(view.getContext(),
                R.color.guidance_left_container_background));
        // Restores the visibility saved by onDestroyView, so an open child dialog keeps its
        // backdrop.
        guidanceFragmentPlaceholder.setVisibility(guidanceFragmentPlaceholderVisibility);
        // This id is the container that openChainedNavigationFragment replaces with guidance
        // fragments.
        guidanceFragmentPlaceholder.setId(R.id.guidance_fragment_placeholder);

        addMoreContentIndicatorView(root);
        root.addView(guidanceFragmentPlaceholder, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));

        // When the frame hands focus to its children, the guidance fragment gets first chance; a
        // true return means it took focus and the rows do not.
        if (view instanceof BrowseFrameLayout) {
            BrowseFrameLayout browseFrameLayout = ((BrowseFrameLayout) view);
            browseFrameLayout.setOnChildFocusListener(new BrowseFrameLayout.OnChildFocusListener() {
                @Override
                public boolean onRequestFocusInDescendants(int direction, Rect previouslyFocusedRect) {
                    return tryGiveFocusToGuidanceFragment();
                }

                @Override
                public void onRequestChildFocus(View child, View focused) {}
            });
        }
    }

    /**
     * Creates the down indicator 21dp wide, bottom-centred, and hidden until moreIndicatorHelper
     * decides to show it. The measure call runs before the extra shadow size is read, and the
     * bottom margin is the safe-zone margin minus that shadow size.
     */
    private void addMoreContentIndicatorView(FrameLayout container) {
        DownIndicatorView indicator = new DownIndicatorView(container.getContext());

        int width = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 21, getResources().getDisplayMetrics());
        indicator.setVisibility(View.GONE);
        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(width, ViewGroup.LayoutParams.WRAP_CONTENT);
        layoutParams.gravity = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;

        indicator.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY), View.MeasureSpec.UNSPECIFIED);
        layoutParams.bottomMargin = getResources().getDimensionPixelSize(R.dimen.safe_zone_vertical) - indicator.getExtraShadowSizeVerticalPx();
        indicator.setLayoutParams(layoutParams);

        container.addView(indicator);
        this.moreIndicatorHelper.setIndicatorView(indicator);
    }

    /**
     * Hides any running playback each time the screen starts; the cast assumes the host activity
     * is a SingleActivity.
     */
    @Override
    public void onStart() {
        super.onStart();
        SingleActivity activity = (SingleActivity)getActivity();
        activity.hidePlayback();
    }

    /**
     * Theme is reapplied only while the secondary view is in front. Any open child dialog is
     * popped, the item reloaded, and the parental receiver registered for the resumed period.
     */
    @Override
    public void onResume() {
        super.onResume();

        @StyleRes int theme = getArguments().getBoolean("EXTRA_IS_TV_OBJECT") ? R.style.TVCustomLeanbackDetails : R.style.CustomLeanbackDetails;
        if (getActivity() instanceof SingleActivity) {
            SingleActivity secondaryActivity = (SingleActivity) getActivity();
            if (secondaryActivity.isSecondaryViewToFront()) {
                setTheme(theme);
            }
        }

        // Pops one child dialog entry before reloading, so a dialog left open in the paused period
        // does not stay over fresh data.
        closeChildFragment();
        refresh();

        if (getActivity() != null) {
            ContextCompat.registerReceiver(getActivity(), parentalChangeReceiver, new IntentFilter("com.vallenex.itvfusion.tv.yourtv.PARENTAL_CHANGE"),
                    ContextCompat.RECEIVER_NOT_EXPORTED);
        }
        // Runs right after refresh started, with whatever mSelectedMovie holds at that moment.
        detailsDescriptionPresenter.updatePpvStatus(mSelectedMovie);
    }

    /**
     * Rebuilds everything from mInitialContent: resets state, logs the screen, clears buttons, and
     * chains session, search resolution and present-info promises; for TV assets it also loads
     * season or series data for displayedSeason and displayedAssetSourceList. The chain ends in
     * getDisplayAssetCallback.
     */
    @Override
    public void refresh() {
        mSelectedMovie = mInitialContent;

        // Keeps the recording bundle only across the one refresh that follows confirmProtection;
        // any other refresh starts without it.
        if (!isConfirmProtection) {
            recordingInfoBundleObject = null;
        }
        isConfirmProtection = false;

        if (mInitialContent != null) {
            // Screen name is "DIP" when the content type is empty, otherwise "DIP_" followed by
            // the type.
            String contentType = AnalyticsEventListenerImpl.getContentType(mInitialContent);
            AnalyticsEventListenerImpl.screenPresented("DIP" + (contentType.isEmpty() ? "" : "_" + contentType));
        }

        ItvLog.d(TAG, "refresh()");

        // Gives the row an empty adapter so old buttons vanish while new ones load; presentButtons
        // later merges into this fresh adapter.
        if (detailsRow != null) {
            buttonInitialisationComplete = false;
            detailsRow.setActionsAdapter(new SparseArrayObjectAdapter());
        }

        hope(ItvSession.getInstance().home().alsoPromise(new Functions.F1<Promise<CommonInfo>, ManagerHolder>() {
            @Override
            public Promise<CommonInfo> apply(final ManagerHolder managerHolder) {
                ItvLog.d(TAG, String.format("onArrival() (ManagerHolder: %s) (edge: %s)", managerHolder, managerHolder.edge));
                // The presenter is told about the managers only when a different holder arrives.
                if (managers != managerHolder) {
                    managers = managerHolder;
                    detailsDescriptionPresenter.setManagersHolder(managers);
                }
                // The item is first resolved as a search result, then its present info is fetched;
                // both steps use the edge manager.
                return managers.edge.promiseResolveSearch(mSelectedMovie)
                        .alsoPromise(new Functions.F1<Promise<CommonInfo>, CommonInfo>() {
                            @Override
                            public Promise<CommonInfo> apply(final CommonInfo resolvedItem) {
                                return  managers.edge.createPresentInfoPromise(resolvedItem);
                            }
                        });
            }
        }).alsoPromise(new Functions.F1<Promise<CommonInfo>, CommonInfo>() {
            @Override
            public Promise<CommonInfo> apply(final CommonInfo arg) {

                // For a TV asset, the season is looked up, or the series when there is no season.
                // If the first lookup yields a season it is kept in displayedSeason and the series
                // is fetched next. The final object supplies displayedAssetSourceList, while the
                // value passed on is always the asset itself.
                if (arg instanceof ItvTvAssetObject) {
                    final ItvTvAssetObject tvAsset = (ItvTvAssetObject) arg;
                    final CommonInfo asSeason = tvAsset.getSeasonObject();
                    final CommonInfo asSeries = tvAsset.getMetadataObject();

                    return managers.edge.createPresentInfoPromise(asSeason != null ? asSeason : asSeries, arg).alsoPromise(new Functions.F1<Promise<CommonInfo>, CommonInfo>() {
                        @Override
                        public Promise<CommonInfo> apply(final CommonInfo arg) {
                            // Example: an episode with a season object gets a SEASON result here,
                            // so displayedSeason is set and the series is requested; without a
                            // season the series result is passed straight on.
                            if (arg.getType() == ItvObjectType.SEASON) {
                                displayedSeason = arg;
                                return managers.edge.createPresentInfoPromise(asSeries);
                            } else {
                                return Promise.forValue(arg);
                            }
                        }
                    }).alsoPromise(new Functions.F1<Promise<CommonInfo>, CommonInfo>() {
                        @Override
                        public Promise<CommonInfo> apply(final CommonInfo sourcesInfo) {
                            // The cast assumes the season or series object implements
                            // MultipleSources.
                            displayedAssetSourceList = Arrays.asList(((MultipleSources) sourcesInfo).getSources());
                            return Promise.forValue(arg);
                        }
                    }, Promise.forValue(arg));
                } else {
                    return Promise.forValue(arg);
                }
            }
        })).subscribe(getDisplayAssetCallback);

        // Runs right after the chain starts; gives an open guidance dialog focus again.
        tryGiveFocusToGuidanceFragment();
    }

    /**
     * Returns true only when an attached guidance container took focus through onResumeActions.
     */
    private boolean tryGiveFocusToGuidanceFragment() {
        GuidanceContainerFragment guidanceContainerFragment = getGuidanceContainerFragment();
        if (guidanceContainerFragment != null && guidanceContainerFragment.isAdded()) {
            return guidanceContainerFragment.onResumeActions();
        }
        return false;
    }

    /**
     * Builds or updates the overview row, then buttons and extra rows. The scroll listener is
     * removed before being added so repeated displays never register it twice.
     */
    private void displayDetails() {
        setupDetailsOverviewRow();
        detailsRowPresenter.onUpdateItem(detailsRow);
        if (mSelectedMovie != null) {
            getRowsSupportFragment().getVerticalGridView().removeOnScrollListener(scrollListener);
            getRowsSupportFragment().getVerticalGridView().addOnScrollListener(scrollListener);
            moreIndicatorHelper.setHasContent();
            setActionButtons();
            // Source row is added synchronously; the similar row is appended later when its
            // promise arrives, so it ends up after the source row.
            addOtherWayToWatchListRow();
            loadSimilar();
        }
    }

    @Override
    public void onPause() {
        ItvLog.d(TAG, "onPause()");
        if (getActivity() != null) {
            // Pairs with the registration in onResume.
            getActivity().unregisterReceiver(parentalChangeReceiver);
        }
        super.onPause();
    }

    /**
     * Starts playback automatically once when the activity was opened with a notification id and
     * the resource flag allows it. Preference is RESUME, then PLAY, then WATCH; getAction returns
     * null for ids missing from the row. The id is reset so this fires only once, and items that
     * still need purchase never autoplay.
     */
    private void checkAutoplay() {
        if (!getResources().getBoolean(R.bool.enable_autoplay_from_search)) {
            return;
        }

        Action firstAction = null;
        Activity activity = getActivity();
        if (activity != null && activity.getIntent() != null && activity.getIntent().getIntExtra(EXTRA_NOTIFICATION_ID, NO_NOTIFICATION) != NO_NOTIFICATION) {
            // A notification id is set: start watching as soon as possible
            firstAction = activity.getIntent().getIntExtra(EXTRA_NOTIFICATION_ID, NO_NOTIFICATION) != NO_NOTIFICATION ? getAction(ACTION_RESUME) : null;

            if (firstAction == null) {
                firstAction = getAction(ACTION_PLAY);
            }
            if (firstAction == null) {
                firstAction = getAction(ACTION_WATCH);
            }
            Intent startIntent = activity.getIntent();
            // clear the notification id so the autoplay is done only once
            startIntent.putExtra(EXTRA_NOTIFICATION_ID, NO_NOTIFICATION);
            activity.setIntent(startIntent);
        }

        // Clicks 200 ms later through the normal click path, and only if the view still exists at
        // that time.
        if (firstAction != null && !TvUtils.isPurchaseRequired(mSelectedMovie) && getView() != null) {
            final Action finalFirstAction = firstAction;
            getView().postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (getView() != null) {
                        onActionClicked(finalFirstAction);
                    }
                }
            }, 200);
        }
    }

    /**
     * Stores the theme for getTheme and applies it to the activity when attached.
     */
    private void setTheme(@StyleRes int theme) {
        mTheme = theme;
        if (getActivity() != null) {
            getActivity().setTheme(theme);
        }
    }

    public @StyleRes int getTheme() {
        return mTheme;
    }

    /**
     * fullImage true clears the row image with a null bitmap; false shows the portrait placeholder
     * drawable. checkRowImage calls it with true.
     */
    static private void drawEmptyImage(final Context context, final AssetViewPresenter.ImageCardViewImageDimensions cardDimens, final DetailsOverviewRow detailsRow, boolean fullImage) {
        if (fullImage) {
            detailsRow.setImageBitmap(context, null);
        } else {
            Drawable missingPoster = context.getResources().getDrawable(R.drawable.default_poster_portrait);
            detailsRow.setImageDrawable(missingPoster);
        }
    }

    /**
     * Linear search over the row's current actions adapter; null when no action has that id. Needs
     * detailsRow to exist.
     */
    private Action getAction(int currentActionId){
        ObjectAdapter adapter = detailsRow.getActionsAdapter();
        int n = adapter.size();
        for (int i = 0; i < n; i++) {
            Object o = adapter.get(i);
            if ( o instanceof Action && ((Action)o).getId() == currentActionId){
                return (Action) adapter.get(i);
            }
        }
        return null;
    }

    /**
     * Same search as getAction but returns the adapter index, or -1 when absent.
     */
    private int getActionPosition(int currentActionId){
        ObjectAdapter adapter = detailsRow.getActionsAdapter();
        int n = adapter.size();
        for (int i = 0; i < n; i++) {
            Object o = adapter.get(i);
            if ( o instanceof Action && ((Action)o).getId() == currentActionId){
                return i;
            }
        }
        return -1;
    }

    /**
     * The first call creates the row and appends it to mAdapter, which is still empty then, so the
     * row sits at index 0; later calls only swap the item. A poster is requested only when the
     * item differs from the last one requested.
     */
    private void setupDetailsOverviewRow() {
        Log.d(TAG, "setupDetailsOverviewRow: " + mSelectedMovie.toString());
        boolean full = detailsRow == null;
        if (full) {
            detailsRow = new DetailsOverviewRow(mSelectedMovie);
        } else {
            detailsRow.setItem(mSelectedMovie);
        }
        // A poster is requested only for a different item than the last request.
        final boolean fullImage = !mSelectedMovie.equals(mImageRequested);
        if (fullImage) {
            updatePoster();
        }

        /**
         * Update background if no AI Companion is open
         */
        final SingleActivity activity = (SingleActivity) getActivity();
        // The background follows the item unless the AI companion panel is showing.
        if (activity != null && !activity.isAiCompanionVisible()) {
            activity.updateBackground(mSelectedMovie, managers);
        }

        if (full) {
            mAdapter.add(detailsRow);
        }
    }

    /**
     * Records the requested item and drops the previous poster request. Without a transition
     * poster it asks ImageUtils for a poster with parent and grandparent fallbacks: VOD episodes
     * use their season and series; TV assets use displayedSeason and a copy of themselves flagged
     * to use the series poster; recordings use their season and a flagged copy of it.
     */
    private void updatePoster() {
        mImageRequested = mSelectedMovie;
        if (detailsInfoPosterPromise != null) {
            detailsInfoPosterPromise.unsubscribe(this);
        }
        // This path neither loads a poster nor calls checkRowImage.
        if (TRANSITION_POSTER != null) {
            detailsRow.setImageBitmap(getActivity(), TRANSITION_POSTER);
            ItvLog.d(TAG, "Use transition poster");
        } else {
            final int width = imageDimens.getBitmapWidth();
            final int height = imageDimens.getBitmapHeight();

            CommonInfo parent = null;
            CommonInfo grandParent = null;

            if (mSelectedMovie instanceof ItvVodAssetObject) {
                /**
                 * A vod asset that belongs to a series can use the poster of its season or series.
                 */
                if (!TextUtils.isEmpty(((ItvVodAssetObject) mSelectedMovie).getSeriesUri())) {
                    ItvVodAssetObject itvVodAsset = (ItvVodAssetObject) mSelectedMovie;
                    parent = itvVodAsset.getSeason();
                    grandParent = itvVodAsset.getSeries();
                }
            } else if (mSelectedMovie instanceof ItvTvAssetObject) {

                parent = displayedSeason;
                // Deep clone so setting the series-poster flag does not change the displayed item.
                CommonInfo seriesDup = SharedUtils.deepClone(mSelectedMovie);
                seriesDup.setUseSeriesPoster(true);
                grandParent = seriesDup;

            } else if (mSelectedMovie instanceof SingleRecording) {
                parent = ((SingleRecording)mSelectedMovie).getParentSeason();

                if (parent != null) {
                    CommonInfo asSeries = SharedUtils.deepClone(parent);
                    asSeries.setUseSeriesPoster(true);
                    grandParent = asSeries;
                }
            }

            // May return null; then nothing is subscribed and checkRowImage puts the empty image
            // in place.
            detailsInfoPosterPromise = ImageUtils.getDetailsInfoPosterPromise(managers, width, height, mSelectedMovie, parent, grandParent);
            if (detailsInfoPosterPromise != null) {
                detailsInfoPosterPromise.subscribe(new Promise.UICallback<ImagePromise.Result>(this) {
                    @Override
                    protected void onArrival(ImagePromise.Result posterImage) {
                        Log.d(TAG, "poster image url ready: " + posterImage.bitmap.getWidth() + "x"
                                + posterImage.bitmap.getHeight() + " : " + posterImage.builder.getHash());
                        if (posterImage.drawable != null) {
                            detailsRow.setImageDrawable(posterImage.drawable);
                        } else {
                            detailsRow.setImageBitmap(getContext(), posterImage.bitmap);
                        }
                    }
                    @Override
                    protected void onError(final Exception e) {
                        ItvLog.d(TAG, "Failed to load image", e);
                    }
                });
            }

            // Called directly right after subscribing: if the poster is not there yet the row gets
            // the empty image, the entrance transition starts, and the poster replaces the image
            // when it arrives.
            HANDLER.checkRowImage();
        }
    }

    /**
     * Collects buttons for the current item into a new adapter. Playback buttons are added only
     * for sessions with playback or anonymous login: channels get PPV and Watch buttons, programs
     * get Watch/Restart or Play/Resume, VOD gets Launch, Play/Resume or Rent plus Trailer.
     * Watch-list and Episodes buttons follow. Recording-capable items then finish asynchronously;
     * others are presented at once.
     */
    private void setActionButtons() {
        SparseArrayObjectAdapter resultAdapter = actionButtonsAdapter = new SparseArrayObjectAdapter();
        Resources res = getResources();

        if (managers.sessionData.hasPlayback() || managers.sessionData.isAnonymousLogin()) {
            if (mSelectedMovie instanceof TvChannel) {
                TvProgram currentProgram = null;
                Ppv.PpvItemStatus itemStatus = Ppv.PpvItemStatus.PPV_ITEM_NOT_A_PPV_ITEM;

                // When the EPG is not collected the program stays null and the status stays
                // NOT_A_PPV, so only the Watch button is added.
                try {
                    currentProgram = managers.epg.getCurrentScheduledProgram((TvChannel)mSelectedMovie);
                    itemStatus = managers.ppvController.getPpvItemStatus(currentProgram);
                } catch (EpgDataManager.EpgNotCollectedException e) {
                }

                // Purchase is offered only inside the purchase window and when purchase is
                // allowed, with the price appended to the label; free preview also adds Preview.
                // Cancel Purchase appears for a purchased item unless cancelling is disabled.
                if (itemStatus == Ppv.PpvItemStatus.PPV_ITEM_NEED_PURCHASE || itemStatus == Ppv.PpvItemStatus.PPV_ITEM_IN_FREE_PREVIEW) {
                    if (!managers.ppvController.isPpvItemOutOfPurchaseWindow(currentProgram) && managers.edge.isPurchaseAllowed()) {
                        setAction(resultAdapter, new Action(ACTION_NEED_PURCHASE, res.getString(R.string.purchase_ppv_program) + " " + managers.ppvController.getPpvItemPrice(currentProgram)));
                    }
                    if (itemStatus == Ppv.PpvItemStatus.PPV_ITEM_IN_FREE_PREVIEW) {
                        setAction(resultAdapter, new Action(ACTION_PREVIEW, res.getString(R.string.purchase_ppv_preview)));
                    }
                } else if (!ItvSession.getInstance().isDisableCancelPurchase() && itemStatus == Ppv.PpvItemStatus.PPV_ITEM_PURCHASED) {
                    setAction(resultAdapter, new Action(ACTION_CANCEL_PURCHASE, res.getString(R.string.ppv_btn_cancel_purchase)));
                }

                if (itemStatus != Ppv.PpvItemStatus.PPV_ITEM_NEED_PURCHASE && itemStatus != Ppv.PpvItemStatus.PPV_ITEM_IN_FREE_PREVIEW) {
                    // Second label carries the channel's call sign.
                    setAction(resultAdapter, new Action(ACTION_WATCH, res.getString(R.string.playback_btn_watch), ((TvChannel) mSelectedMovie).getCallSign()));
                }
            } else if (mSelectedMovie instanceof TvProgram) {
                TvProgram program = (TvProgram) mSelectedMovie;
                Ppv.PpvItemStatus itemStatus = Ppv.PpvItemStatus.PPV_ITEM_NOT_A_PPV_ITEM;

                // PPV buttons apply only to ItvTvAssetObject programs; Cancel Purchase is hidden
                // while the program is running.
                if (mSelectedMovie instanceof ItvTvAssetObject) {
                    itemStatus = managers.ppvController.getPpvItemStatus(mSelectedMovie);
                    if (itemStatus == Ppv.PpvItemStatus.PPV_ITEM_NEED_PURCHASE || itemStatus == Ppv.PpvItemStatus.PPV_ITEM_IN_FREE_PREVIEW) {
                        if (!managers.ppvController.isPpvItemOutOfPurchaseWindow(mSelectedMovie) && managers.edge.isPurchaseAllowed()) {
                            setAction(resultAdapter, new Action(ACTION_NEED_PURCHASE, res.getString(R.string.purchase_ppv_program) + " " + managers.ppvController.getPpvItemPrice(mSelectedMovie)));
                        }
                        if (itemStatus == Ppv.PpvItemStatus.PPV_ITEM_IN_FREE_PREVIEW) {
                            setAction(resultAdapter, new Action(ACTION_PREVIEW, res.getString(R.string.purchase_ppv_preview)));
                        }
                    } else if (!ItvSession.getInstance().isDisableCancelPurchase() && itemStatus == Ppv.PpvItemStatus.PPV_ITEM_PURCHASED && !((ItvTvAssetObject) mSelectedMovie).isCurrentlyRunning()) {
                        setAction(resultAdapter, new Action(ACTION_CANCEL_PURCHASE, res.getString(R.string.ppv_btn_cancel_purchase)));
                    }
                }

                // Playback buttons need a non-empty playback URL and are never shown when the
                // screen was opened from a ScheduleBrowse item.
                if (!PlaybackUtils.getPlaybackUrl(mSelectedMovie).isEmpty() && !(mInitialContent instanceof ScheduleBrowse)) {
                    // It is playable
                    if (program.isCurrentlyRunning() && !(program instanceof SingleRecording)) {
                        itemStatus = managers.ppvController.getPpvItemStatus(mSelectedMovie);
                        if (itemStatus != Ppv.PpvItemStatus.PPV_ITEM_NEED_PURCHASE && itemStatus != Ppv.PpvItemStatus.PPV_ITEM_IN_FREE_PREVIEW) {
                            setAction(resultAdapter, new Action(ACTION_WATCH, res.getString(R.string.playback_btn_watch)));
                            if (PlaybackUtils.hasRestartTv(program)) {
                                setAction(resultAdapter, new Action(ACTION_RESTART, res.getString(R.string.playback_btn_restart)));
                            }
                        }
                    } else if (program.getEndDateTime() < System.currentTimeMillis() && program.isCatchupEnabled(System.currentTimeMillis()) || (program instanceof SingleRecording)) {
                        Playable playableProgram = (Playable) program;
                        // A watched recording always gets Play and skips the Resume check.
                        // Otherwise showResumeButton adds Resume when the position is above zero,
                        // and Play is added only if it did not.
                        if (isRecordingWatched(playableProgram) || !showResumeButton(resultAdapter, playableProgram)) {
                            setAction(resultAdapter, new Action(ACTION_PLAY, res.getString(R.string.generic_btn_play)));
                        }
                    }
                }
            } else if (mSelectedMovie instanceof VodAsset && (isAllowedPlatform(mSelectedMovie) || managers.sessionData.isAnonymousLogin())) {
                VodAsset vodAsset = (VodAsset) mSelectedMovie;
                Purchasable purchasable = (Purchasable) vodAsset;
                if (isPlayable(vodAsset) || managers.sessionData.isAnonymousLogin()) {
                    ItvVodAssetObject vodAssetObject = (ItvVodAssetObject)mSelectedMovie;
                    // App-backed assets get the launch button. Free assets get Resume or Play, and
                    // the others get Rent with a formatted price and duration.
                    if (vodAssetObject.hasAppProtocolResource() || vodAssetObject.hasThirdPartyAppMatch()) {
                        addGoToAppButton(resultAdapter, res);
                    } else if (!TvUtils.isPurchaseRequired(vodAsset)) {
                        if (!showResumeButton(resultAdapter, (Playable) mSelectedMovie)) {
                            setAction(resultAdapter, new Action(ACTION_PLAY, res.getString(R.string.generic_btn_play)));
                        }
                    } else {
                        String priceDur = managers.sessionData.getInfoProvider().formatRentPriceDuration(purchasable, true);
                        setAction(resultAdapter, new Action(ACTION_RENT, res.getString(R.string.rent_for_value, priceDur)));
                    }
                }
                // Trailer is offered whether or not the asset itself is playable.
                if (vodAsset.hasTrailer()) {
                    setAction(resultAdapter, new Action(ACTION_TRAILER, res.getString(R.string.playback_btn_trailer)));
                }
            }
        }

        // Watch-list buttons depend only on the item type and the session flag, not on playback
        // permission.
        if ((mSelectedMovie instanceof VodAsset) && ItvSession.getInstance().isWatchListEnabled()) {
            VodAsset vodAsset = (VodAsset) mSelectedMovie;
            if (vodAsset.isFavorite()) {
                setAction(resultAdapter, new Action(ACTION_REMOVE_FROM_WATCH_LIST, res.getString(R.string.remove_from_watch_list)));
            } else {
                setAction(resultAdapter, new Action(ACTION_ADD_TO_WATCH_LIST, res.getString(R.string.add_to_watch_list)));
            }
        }

        // Episodes appears for a recording whose season holds more than one recording, for a live
        // TV series and for a VOD episode with a season. Example: a season with a single recording
        // gives no button.
        if ((mSelectedMovie instanceof SingleRecording && ((SingleRecording) mSelectedMovie).getParentSeason()!= null &&
                ((SingleRecording) mSelectedMovie).getParentSeason().getRecordings().size() > 1) || isShowingLiveTvSeries() || isShowingVodSeries()) {
            setAction(resultAdapter, new Action(ACTION_EPISODES, getString(R.string.meta_btn_episodes_dip)));
        }

        // getRSButtonsInfo starts the asynchronous recording lookup and returns true for
        // recording-capable items; only otherwise are the buttons presented here.
        if (!getRSButtonsInfo(resultAdapter)) {
            presentButtons(resultAdapter);
        }
    }

    /**
     * Label names the matching third-party app or, without a match, reads Play; both send
     * ACTION_LAUNCH_APP, which onActionClicked handles like Watch.
     */
    private void addGoToAppButton(SparseArrayObjectAdapter adapter, Resources resources) {
        if (mSelectedMovie instanceof ItvVodAssetObject) {
            ItvVodAssetObject vodAsset = (ItvVodAssetObject) mSelectedMovie;
            String buttonText;
            if (vodAsset.hasThirdPartyAppMatch()) {
                buttonText = resources.getString(R.string.meta_btn_go_to_app_dip, vodAsset.getAppForRedirection().getName());
            } else {
                buttonText = resources.getString(R.string.generic_btn_play);
                ItvLog.i(TAG, "No app item that matches the conditions for Go To app button.");
                ItvLog.i(TAG, "Show Play button that makes the same thing like the Go to app button");
            }
            setAction(adapter, new Action(ACTION_LAUNCH_APP, buttonText));
        }
    }

    /**
     * Merges the new buttons into the row's existing SparseArrayObjectAdapter so unchanged buttons
     * keep their objects. Example: old ids {4, 13} and new ids {3, 13} clear 4 and set 3 and 13.
     * It then marks buttons complete, hides the loading overlay, checks autoplay and updates the
     * protection indicator.
     */
    private void presentButtons(SparseArrayObjectAdapter actionAdapter) {
        if (detailsRow.getActionsAdapter() instanceof SparseArrayObjectAdapter) {
            SparseArrayObjectAdapter originalAdapter = (SparseArrayObjectAdapter) detailsRow.getActionsAdapter();
            for (int actionId = 1; actionId <= ACTION_LAST; ++actionId) {
                if (actionAdapter.indexOf(actionId) < 0) {
                    // not in the new adapter, clear from original
                    ItvLog.d(TAG, String.format(Locale.ROOT, "Clear action: %d", actionId));
                    originalAdapter.clear(actionId);
                } else {
                    // set item to its place in new adapter
                    originalAdapter.set(actionId, actionAdapter.get(actionAdapter.indexOf(actionId)));
                }
            }
            // Both the field and the adapter set on the row now point at the row's own adapter, so
            // the watch-list handlers edit the buttons on screen.
            actionButtonsAdapter = actionAdapter = originalAdapter;
        }
        buttonInitialisationComplete = true;
        detailsRow.setActionsAdapter(actionAdapter);

        hideLoadingFragment(); // all options are ready
        checkAutoplay();

        if (detailsDescriptionPresenter != null) {
            detailsDescriptionPresenter.updateProtectorIndicator(getIsProtected(mSelectedMovie, recordingInfoBundleObject));
        }
    }

    /**
     * True for recordings, TV assets on an nDVR-enabled channel, ScheduleBrowse entries and series
     * objects; these finish button setup after the recording bundle loads.
     */
    private boolean getRSButtonsInfo(SparseArrayObjectAdapter resultAdapter) {
        if (mSelectedMovie instanceof SingleRecording || (mSelectedMovie instanceof ItvTvAssetObject && FullScreenPlaybackInfo.getChannel(mSelectedMovie) != null &&
                FullScreenPlaybackInfo.getChannel(mSelectedMovie).isNDVREnabled()) || mInitialContent instanceof ScheduleBrowse ||
                mSelectedMovie instanceof ItvSeriesObject) {
            startPresentRecordingPromise(resultAdapter);
            return true;
        }
        return false;
    }

    /**
     * No bundle removes the Protect button. A bundle with no series schedule, season recordings,
     * recording asset or task offers Record; any existing recording offers the edit buttons.
     * Buttons are presented in every case.
     */
    private void addRSButtons(SparseArrayObjectAdapter resultAdapter) {
        if (recordingInfoBundleObject != null) {
            if (recordingInfoBundleObject.getSeriesRecordingSchedule() == null && recordingInfoBundleObject.getSeasonRecordings().isEmpty() &&
                    recordingInfoBundleObject.getRecordingAsset() == null && recordingInfoBundleObject.getRecordingTask() == null) {
                addRecordButton(resultAdapter);
            } else {
                addEditRecording(resultAdapter);
            }
        } else {
            removeAction(resultAdapter, ACTION_PROTECT);
        }
        presentButtons(resultAdapter);
    }

    /**
     * Adds Protect or Unprotect matching the current state when the item allows it. Recording
     * options are generated into the bundle; a single option labels the Record button with its own
     * title, and several options label it as Manage.
     */
    private void addEditRecording(SparseArrayObjectAdapter resultAdapter) {
        if (canProtectUnprotect(mSelectedMovie, recordingInfoBundleObject)) {
            if (getIsProtected(mSelectedMovie, recordingInfoBundleObject)) {
                setAction(resultAdapter, new Action(ACTION_PROTECT, getString(R.string.rec_btn_unprotect_dip)));
            } else {
                setAction(resultAdapter, new Action(ACTION_PROTECT, getString(R.string.rec_btn_protect_recording_dip)));
            }
        }
        recordingInfoBundleObject.generateRecordingOptions(managers.epg, 0, getContext());
        ArrayList<ChoiceDefinition> recordChoices = recordingInfoBundleObject.getAtvChoice();
        if (recordChoices.size() == 1) {
            setAction(resultAdapter, new Action(ACTION_RECORD, recordChoices.get(0).asHeader().getTitle(getActivity())));
        } else {
            setAction(resultAdapter, new Action(ACTION_RECORD, getActivity().getString(R.string.rec_btn_manage_recording_dip)));
        }
    }

    /**
     * Record needs the recordings manager and an item the manager considers recordable.
     */
    private void addRecordButton(SparseArrayObjectAdapter resultAdapter) {
        if (managers.recordings_v3 != null && RecordingsDataManager_v3.isRecordable(mSelectedMovie)) {
            Resources res = getResources();
            setAction(resultAdapter, new Action(ACTION_RECORD, res.getString(R.string.rec_btn_record_dip)));
        }
    }

    /**
     * Playable when technically playable and either free or purchasable now, or when a third-party
     * app matches.
     */
    private boolean isPlayable(CommonInfo info) {
        return  (info.isTechnicallyPlayable() && (!TvUtils.isPurchaseRequired(info) || managers.edge.isPurchaseAllowed())) ||
                ((info instanceof ItvVodAssetObject) && ((ItvVodAssetObject) info).hasThirdPartyAppMatch());
    }

    /**
     * Non-Playable items are never on an allowed platform.
     */
    private boolean isAllowedPlatform(CommonInfo info) {
        if (info instanceof Playable) {
            return !managers.sessionData.getInfoProvider().isPlaybackPlatformDenied((Playable) info);
        }
        return false;
    }

    /**
     * Adds Resume and returns true only when the saved position is greater than zero.
     */
    private boolean showResumeButton(SparseArrayObjectAdapter resultAdapter, Playable programAsset) {
        if (programAsset.getPosition() > 0) {
            Resources res = getResources();
            setAction(resultAdapter, new Action(ACTION_RESUME, res.getString(R.string.playback_btn_resume_dip)));
            return true;
        }
        return false;
    }

    /**
     * Replaces an action only when the id is missing or its first label changed, so an identical
     * button keeps its object.
     */
    private void setAction(SparseArrayObjectAdapter adapter, Action action) {
        int id = (int) action.getId();
        int index = adapter.indexOf(id);
        if (index < 0 || !((Action)adapter.get(index)).getLabel1().equals(action.getLabel1())) {
            adapter.set(id, action);
        }
    }

    /**
     * A null adapter is ignored.
     */
    private void removeAction(SparseArrayObjectAdapter adapter, int id) {
        if (adapter != null) {
            adapter.clear(id);
        }
    }

    /**
     * Two error statuses show distinct error codes; any other status clears the error with 0 and
     * rebuilds the buttons for the new purchase state.
     */
    @Override
    public void OnPpvPurchase(CommonInfo item, Ppv.PpvPurchaseTxnStatus status) {
        if (status == Ppv.PpvPurchaseTxnStatus.PPV_PURCHASE_TXN_UNKNOWN_ERROR){
            detailsDescriptionPresenter.setPpvErrorMsgVisibility(item, 99992);
        } else if (status == Ppv.PpvPurchaseTxnStatus.PPV_PURCHASE_TXN_ERROR_LIMIT_EXCEEDED){
            detailsDescriptionPresenter.setPpvErrorMsgVisibility(item, 99993);
        } else {
            detailsDescriptionPresenter.setPpvErrorMsgVisibility(item, 0);
            setActionButtons(); // Ppv purchased, update ui
        }
    }

    @Override
    public void OnPpvCancelPurchase(CommonInfo item, Ppv.PpvPurchaseTxnStatus status) {
        setActionButtons(); // Ppv cancel purchased, update ui
    }

    /**
     * Back is consumed only when the fragment is attached and a child dialog entry was popped.
     */
    @Override
    public boolean handleBackKey() {
        return isAdded() && closeChildFragment();
    }

    /**
     * Creates the description and row presenters, the "hero" shared-element helper, and the click
     * listener for actions. Overview rows and list rows each get their own presenter through a
     * ClassPresenterSelector; the list presenter height is poster height plus card title height.
     */
    private void setupAdapter() {
        /* Set detail background and style. */
        DetailsOverviewLogoPresenter detailsPresenter = new DetailsOverviewLogoPresenter();

        detailsDescriptionPresenter = new DetailsDescriptionPresenter(getActivity());
        detailsRowPresenter = new DetailsOverviewRowPresenter(getActivity(), detailsDescriptionPresenter, detailsPresenter);
        detailsRowPresenter.setActionsBackgroundColor(ContextCompat.getColor(getActivity(), R.color.details_action_btn_bar));

        detailsSharedElementSharedElementHelper = new FullWidthDetailsOverviewSharedElementHelper();
        detailsSharedElementSharedElementHelper.setSharedElementEnterTransition(getActivity(), "hero", IMAGE_TIMEOUT);
        ItvLog.d(TAG, "prepareEntranceTransition");
        detailsRowPresenter.setListener(detailsSharedElementSharedElementHelper);
        detailsRowPresenter.setParticipatingEntranceTransition(false);

        detailsRowPresenter.setOnActionClickedListener(this);

        /* Set up the adapter */
        final ClassPresenterSelector classPresenterSelector = new ClassPresenterSelector();
        mAdapter = new ArrayObjectAdapter(classPresenterSelector);

        classPresenterSelector.addClassPresenter(DetailsOverviewRow.class, detailsRowPresenter);

        int posterHeight = AssetCardView.calculatePosterSize(getActivity(), StripeStyle.getHorizontalSpacing(StripeStyle.MEDIUM), StripeStyle.VERTICAL, StripeStyle.MEDIUM).getHeight();
        int titleHeight = getContext().getResources().getDimensionPixelSize(R.dimen.card_title_height_normal);
        // Stripe spacing is reapplied on every bind of a list row.
        CustomListRowPresenter listPresenter = new CustomListRowPresenter(StripeStyle.getItemScale(StripeStyle.VERTICAL, StripeStyle.MEDIUM), 2, posterHeight + titleHeight, true) {
            @Override
            protected void onBindRowViewHolder(RowPresenter.ViewHolder vh, Object item) {
                super.onBindRowViewHolder(vh, item);
                CustomListRowPresenter.setStripeItemSpacing(vh);
            }
        };
        classPresenterSelector.addClassPresenter(ListRow.class, listPresenter);
        setAdapter(mAdapter);
    }

    /**
     * Offers the alternative sources except the one matching the current content id and any
     * restricted ones. The row is appended once, and later calls replace its contents.
     */
    private void addOtherWayToWatchListRow() {
        if (displayedAssetSourceList != null) {
            List<ItvSourcedProgramObject> list = new ArrayList<>();
            for (ItvSourcedProgramObject otherSource : displayedAssetSourceList) {
                if (!otherSource.getContentId().equals(mSelectedMovie.getContentId()) && !otherSource.isRestricted()) {
                    list.add(otherSource);
                }
            }

            if (list.size() > 0){
                // exist any valid element
                if (sourceListRowAdapter == null) {
                    HeaderItem headerItem = new HeaderItem(getString(R.string.recommendations_lbl_other_ways_to_watch));
                    sourceListRowAdapter = new ArrayObjectAdapter(new SourceViewPresenter(managers, Promise.Fragile.from(this)));
                    sourceListRowAdapter.addAll(0, list);
                    mAdapter.add(new ListRow(headerItem, sourceListRowAdapter));

                    moreIndicatorHelper.setHasMoreContent(); // row added, more content
                } else {
                    sourceListRowAdapter.clear();
                    sourceListRowAdapter.addAll(0, list);
                }
            }
        }
    }

    /**
     * Requests similar titles only while no similar row exists; the first non-empty result builds
     * the presenter with the similar-title image tags and appends the row. Errors are ignored.
     */
    protected void loadSimilar() {
        if (similarListRowAdapter == null) {
            getSimilarObject(mSelectedMovie, displayedSeason).getPagingPromise().subscribeRecurring(new Promise.UICallback<List<CommonInfo>>(this) {
                @Override
                protected void onArrival(List<CommonInfo> contentList) {
                    if (!contentList.isEmpty()) {

                        AssetViewPresenter presenter = new AssetViewPresenter(Promise.Fragile.from(VideoDetailsFragment.this));
                        presenter.setImageTagsMandatory(ImageTagsHelper.getMandatoryTagsSimilarTitles());
                        presenter.setImageTagsOptional(ImageTagsHelper.getOptionalTagsSimilarTitles(mSelectedMovie));
                        similarListRowAdapter = new ArrayObjectAdapter(presenter);
                        similarListRowAdapter.addAll(0, contentList);

                        final HeaderItem header = new HeaderItem(getString(R.string.meta_lbl_similar_titles_dip));
                        mAdapter.add(new ListRow(header, similarListRowAdapter));

                        moreIndicatorHelper.setHasMoreContent(); // row added, more content
                    }
                }
                @Override
                protected void onError(Exception e) {
                }
            });
        }
    }

    /**
     * Starts from the item's own type and id. TV assets use TV_SCHEDULE and the channel's PPV
     * flag; episodes with a parent take the parent's id, or the episode season id on M11 when the
     * parent is a RecAsset, and outside M11 the parent's type. Other TV assets use the schedule's
     * content id for RecAssets on M11, otherwise the program id.
     */
    private SimilarObject getSimilarObject(CommonInfo info, CommonInfo parent) {
        ItvObjectType contentType = info.getType();
        String id = info.getContentId();
        boolean isPPV = false;

        if (info instanceof TvAsset) {
            TvAsset tvAsset = (TvAsset)info;
            isPPV = SharedUtils.isPPV(tvAsset.getChannel());
            contentType = ItvObjectType.TV_SCHEDULE;

            if (!TextUtils.isEmpty(tvAsset.getSeriesId()) && parent != null) {
                // episodes use the series/season id instead of the program id
                id = parent.getContentId();
                if (ItvEdgeManager.isM11()) {
                    if (parent instanceof RecAsset) {
                        // The cast assumes a RecAsset parent here is a SeasonRecordingDetails.
                        id = ((SeasonRecordingDetails) parent).getEpisodeSeasonId();
                    }
                } else {
                    contentType = parent.getType();
                }

            } else {
                if (ItvEdgeManager.isM11()) {
                    if (info instanceof RecAsset) {
                        id = ((SingleRecordingDetails) info).getSchedule().getContentId();
                    }
                } else {
                    id = tvAsset.getProgramId();
                }
            }
        }
        return new SimilarObject(contentType, id, isPPV);
    }

    /**
     * Anonymous sessions are sent to login for every action except Episodes. Otherwise the
     * playback initiator is recorded for analytics and the action id picks playback, purchase,
     * recording, protection, watch-list or episode navigation.
     */
    @Override
    public void onActionClicked(final Action action) {
        ItvLog.d(TAG, "onActionClicked() " + action);
        int actionId = (int) action.getId();
        if (managers.sessionData.isAnonymousLogin() && actionId != ACTION_EPISODES) {
            // make anonymous user pass log in
            ((SingleActivity) getActivity()).showAnonymousLoginFragment(R.id.secondary);
            return;
        }
        AnalyticsEventListenerImpl.setPlaybackInitiatorAction(AnalyticsEventListenerImpl.TuneInAction.DIP, "", ((SingleActivity) getActivity()).getHomeFragment().getSelectedItemName());
        AdsHelper.setAdInitiator("DIP");
        switch (actionId) {
            case ACTION_NEED_PURCHASE:
                PpvUiMgr.getInstance().startPurchaseProcess(getActivity().getSupportFragmentManager(), this, mSelectedMovie, this);
                break;
            case ACTION_PLAY:
                // Recordings play from 0 in RECORDING mode. A running program played through Play
                // starts over in RESTART_TV mode, and everything else uses its default mode.
                if (mSelectedMovie instanceof SingleRecording){
                    startPlayback(mSelectedMovie, 0, PlayMode.RECORDING);
                } else if ((mSelectedMovie instanceof TvProgram) && ((TvProgram) mSelectedMovie).isCurrentlyRunning()) {
                    startPlayback(mSelectedMovie, 0, PlayMode.RESTART_TV);
                } else {
                    startPlayback(mSelectedMovie);
                }
                break;
            case ACTION_PREVIEW:
                // Preview plays live with purchased set to false.
                startPlayback(mSelectedMovie, 0, PlayMode.LIVE, false);
                break;
            case ACTION_LAUNCH_APP:
            case ACTION_WATCH:
                startPlayback(mSelectedMovie, 0, PlayMode.LIVE);
                break;
            case ACTION_RENT:
                startPurchase(0);
                break;
            case ACTION_RESUME:
                // Resume passes the saved position either to playback or, when purchase is still
                // required, through the purchase dialog, which plays from that position after
                // confirmation.
                int replayTime = ((Playable) mSelectedMovie).getPosition();
                if (TvUtils.isPurchaseRequired(mSelectedMovie)) {
                    startPurchase(replayTime);
                } else {
                    if (mSelectedMovie instanceof SingleRecording){
                        startPlayback(mSelectedMovie, replayTime, PlayMode.RECORDING);
                    } else {
                        startPlayback(mSelectedMovie, replayTime, PlayMode.getDefault(mSelectedMovie));
                    }
                }
                break;
            case ACTION_RESTART:
                startPlayback(mSelectedMovie, 0, PlayMode.RESTART_TV);
                break;
            case ACTION_CANCEL_PURCHASE:
                PpvUiMgr.getInstance().startCancelPurchaseProcess(getActivity().getSupportFragmentManager(), this, mSelectedMovie, this);
                break;
            case ACTION_RECORD:
                confirmRecord();
                break;
            case ACTION_EPISODES:
                // The analytics event names the selected item. A recording with a non-empty season
                // opens its season in LiveSeasonsFragment, and a VOD asset opens itself in
                // VodSeriesFragment. Any other item opens itself in LiveSeasonsFragment.
                CommonInfo episodesTarget = mSelectedMovie;
                AnalyticsEventListenerImpl.logContentSelectedEvent(ContentSelectedEventComposer.composeEpisodesEvent(episodesTarget));

                if (mSelectedMovie instanceof SingleRecording && ((SingleRecording) mSelectedMovie).getParentSeason() != null
                        && !((SingleRecording) mSelectedMovie).getParentSeason().getRecordings().isEmpty()) {
                    episodesTarget = ((SingleRecording) mSelectedMovie).getParentSeason();
                } else if (mSelectedMovie instanceof ItvVodAssetObject) {
                    SingleActivity.presentDetails(getActivity(), episodesTarget, -1, "VodSeriesFragment");
                    break;
                }
                SingleActivity.presentDetails(getActivity(), episodesTarget, -1, "LiveSeasonsFragment");
                break;
            case ACTION_PROTECT:
                confirmProtection();
                break;
            case ACTION_ADD_TO_WATCH_LIST:
                processAddToWatchList();
                break;
            case ACTION_REMOVE_FROM_WATCH_LIST:
                processRemoveFromWatchList();
                break;
            case ACTION_TRAILER:
                VodAsset vodAsset = (VodAsset) mSelectedMovie;
                startPlayback(vodAsset.getTrailerPlayable(), 0, PlayMode.TRAILER);
                break;
            default:
                Toast.makeText(getActivity(), action.toString(), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * On a true result swaps Add for Remove in the adapter on screen and marks the model as
     * favorite; false or an error leaves the buttons unchanged.
     */
    private void processAddToWatchList() {
        hope(ItvSession.getInstance().getEdgeManager().promiseAddFavorite(((ItvVodAssetObject) mSelectedMovie).getAnalyticsObjectId())).subscribe(new Promise.UICallback<Boolean>(getActivity()) {
            @Override
            protected void onArrival(Boolean state) {
                if (state) {
                    removeAction(actionButtonsAdapter, ACTION_ADD_TO_WATCH_LIST);
                    setAction(actionButtonsAdapter, new Action(ACTION_REMOVE_FROM_WATCH_LIST, getResources().getString(R.string.remove_from_watch_list)));
                    updateModel(true);
                }
            }
            @Override
            protected void onError(final Exception ex) {
                ItvLog.d(TAG, "Couldn't add favorite, error: " + ex.getMessage());
            }
        });
    }

    /**
     * Mirror of processAddToWatchList: on true swaps Remove for Add and clears the favorite flag.
     */
    private void processRemoveFromWatchList() {
        hope(ItvSession.getInstance().getEdgeManager().promiseRemoveFavorite(((ItvVodAssetObject) mSelectedMovie).getAnalyticsObjectId())).subscribe(new Promise.UICallback<Boolean>(this) {
            @Override
            protected void onArrival(Boolean state) {
                if (state) {
                    removeAction(actionButtonsAdapter, ACTION_REMOVE_FROM_WATCH_LIST);
                    setAction(actionButtonsAdapter, new Action(ACTION_ADD_TO_WATCH_LIST, getResources().getString(R.string.add_to_watch_list)));
                    updateModel(false);
                }
            }
            @Override
            protected void onError(final Exception ex) {
                ItvLog.d(TAG, "Couldn't remove favorite, error: " + ex.getMessage());
            }
        });
    }

    /**
     * Keeps the local item in step with the server so the next setActionButtons picks the right
     * button.
     */
    private void updateModel(boolean isFavorite) {
        VideoDetailsUnit unit = (VideoDetailsUnit) mSelectedMovie;
        unit.setFavorite(isFavorite);
    }

    /**
     * Overloads without a parent choice id pass Integer.MIN_VALUE.
     */
    private void displayChoicesListFragment(int guidanceTitleResId, int titleResId, ChoicesListFragment.ChoicesProvider choicesProvider, OnChoiceConfirmationListener confirmationListener) {
        displayChoicesListFragment(guidanceTitleResId, titleResId, Integer.MIN_VALUE, choicesProvider, confirmationListener);
    }

    private void displayChoicesListFragment(int guidanceTitleResId, String text, ChoicesListFragment.ChoicesProvider choicesProvider, OnChoiceConfirmationListener confirmationListener) {
        displayChoicesListFragment(guidanceTitleResId, text, Integer.MIN_VALUE, choicesProvider, confirmationListener);
    }

    private void displayChoicesListFragment(int guidanceTitleResId, int titleResId, int parentChoiceId, ChoicesListFragment.ChoicesProvider choicesProvider, OnChoiceConfirmationListener confirmationListener) {
        displayChoicesListFragment(guidanceTitleResId, getString(titleResId), parentChoiceId, choicesProvider, confirmationListener);
    }

    /**
     * Wraps a ChoicesListFragment in a guidance container. The provider is queried once with null
     * here; when it yields no choices nothing opens at all.
     */
    private void displayChoicesListFragment(int guidanceTitleResId, String text, int parentChoiceId, ChoicesListFragment.ChoicesProvider choicesProvider, OnChoiceConfirmationListener confirmationListener) {
        GuidanceContainerFragment guidanceFragment = new GuidanceContainerFragment();
        guidanceFragment.setUseLeftContainerTransparentBackground(true);
        guidanceFragment.setGuidanceTitleString(guidanceTitleResId);

        ChoicesListFragment choicesFragment = ChoicesListFragment.newInstance(managers, choicesProvider, confirmationListener);
        choicesFragment.setTitle(text);
        choicesFragment.setParentChoiceId(parentChoiceId);

        ArrayList<ChoiceDefinition> choices = choicesProvider.provideChoices(null);
        if (choices != null && choices.size() > 0) { // nothing is shown when there are no choices
            openChainedNavigationFragment(guidanceFragment, choicesFragment);
        }
    }

    /**
     * Pops the whole child back stack at once and hides the placeholder, closing nested dialogs
     * together.
     */
    private void closeAllChildFragments() {
        getChildFragmentManager().popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
        guidanceFragmentPlaceholder.setVisibility(View.GONE);
    }

    /**
     * Pops one child entry immediately; the placeholder is hidden only when no choices fragment
     * remains underneath. Returns whether anything was popped.
     */
    private boolean closeChildFragment() {
        boolean success = getChildFragmentManager().popBackStackImmediate();
        if (getActiveChoicesFragment() == null) {
            guidanceFragmentPlaceholder.setVisibility(View.GONE);
        }
        return success;
    }

    /**
     * The cast assumes the container's right fragment is a ChainedNavigationFragment.
     */
    private ChainedNavigationFragment getActiveChoicesFragment() {
        GuidanceContainerFragment container = getGuidanceContainerFragment();
        return container != null ? (ChainedNavigationFragment) container.getRightContainerFragment() : null;
    }

    private GuidanceContainerFragment getGuidanceContainerFragment() {
        return (GuidanceContainerFragment) getChildFragmentManager().findFragmentByTag(GuidanceContainerFragment.TAG);
    }

    /**
     * Opens a guidance dialog in the placeholder unless the debouncer rejects the call. It slides
     * in from the right, fades out almost instantly on exit and return, and slides back in on
     * re-enter. Each call adds one back-stack entry under the container tag, so nested dialogs
     * stack and closeChildFragment pops them one at a time.
     */
    private void openChainedNavigationFragment(GuidanceContainerFragment containerFragment, ChainedNavigationFragment navigationFragment) {
        if (!openChainedNavigationDebounce.canPerform()) {
            return;
        }

        if (guidanceFragmentPlaceholder.getVisibility() == View.GONE) {
            guidanceFragmentPlaceholder.setVisibility(View.VISIBLE);
        }
        containerFragment.setRightContainerFragmentInst(navigationFragment);

        FragmentManager fragmentManager = getChildFragmentManager();
        FragmentTransaction transaction = fragmentManager.beginTransaction();

        Slide enterSlideTransition = new Slide(Gravity.RIGHT);
        enterSlideTransition.setDuration(200);
        containerFragment.setEnterTransition(enterSlideTransition);

        Fade exitSlideTransition = new Fade(Fade.OUT);
        exitSlideTransition.setDuration(1);
        containerFragment.setExitTransition(exitSlideTransition);

        Slide reenterSlideTransition = new Slide(Gravity.RIGHT);
        reenterSlideTransition.setDuration(200);
        containerFragment.setReenterTransition(reenterSlideTransition);

        containerFragment.setReturnTransition(exitSlideTransition);

        containerFragment.setAllowEnterTransitionOverlap(false);
        transaction.replace(R.id.guidance_fragment_placeholder, containerFragment, GuidanceContainerFragment.TAG).addToBackStack(GuidanceContainerFragment.TAG).commit();
    }

    /**
     * Hides the loading overlay before popping this screen from its parent manager.
     */
    private void closeDetailsFragment() {
        hideLoadingFragment();
        getFragmentManager().popBackStack();
    }

    /**
     * Records with the bundle's parameters. They are copied first so the quota fragment gets the
     * values used for this request. On success it shows a toast, invalidates schedules, then
     * closes the screen for ScheduleBrowse entries or refreshes. A series recorded from a
     * ScheduleBrowse switches mInitialContent to the selected item so the screen refreshes instead
     * of closing.
     */
    private void recordConfirmed(final ChoiceDefinition msg) {
        if (managers.recordings_v3 == null) {
            return;
        }

        final RecordingsDataManager_v3.RecordParameters recParams = recordingInfoBundleObject.getRecordParameters().copy();
        hope(managers.recordings_v3.recordConfirmedPromise(msg, recordingInfoBundleObject, false)).subscribe(new Promise.UICallback<String>(getActivity()) {
            @Override
            protected void onArrival(final String result) {
                Toast.makeText(getContext(), getToastMsg(msg), Toast.LENGTH_SHORT).show();
                managers.recordings_v3.invalidateSchedules();
                if (recParams.isSeries && mInitialContent instanceof ScheduleBrowse){
                    mInitialContent = mSelectedMovie;
                }
                if (mInitialContent instanceof ScheduleBrowse) {
                    closeDetailsFragment();
                } else {
                    refresh();
                }
            }
            @Override
            protected void onError(final Exception error) {
                managers.recordings_v3.invalidateSchedules();
                hideLoadingFragment();
                // A quota error opens the quota fragment with the copied parameters; any other
                // error shows a generic recording error.
                if (error instanceof InsufficientQuotaException) {
                    InsufficientQuotaFragment.showQuotaFragment((SingleActivity)getActivity(), mQuotaRequestListener, mQuotaResponseListener, mSelectedMovie, recParams);
                } else {
                    showError(R.string.rec_msg_er_create_recording);
                }
            }
        });
        // Shown after subscribing; both callbacks hide it, and the timeout runnable hides it
        // otherwise.
        showLoadingFragment();
    }

    private void showError(int errorMsgRes) {
        showError(errorMsgRes, null);
    }

    /**
     * Errors are shown only when the host is a SingleActivity.
     */
    private void showError(int errorMsgRes, ErrorFragment.Callbacks callbacks) {
        if (getActivity() instanceof SingleActivity) {
            ((SingleActivity)getActivity()).showErrorFragmentInContainer(errorMsgRes, true, callbacks);
        }
    }
    
    /**
     * Lets the user pick the current channel or all channels for a series recording; the left icon
     * is set on whichever option matches the current parameters. Current channel stores the
     * bundle's matching channel id, all channels stores an empty id. Every outcome closes this
     * submenu.
     */
    private void recordSeriesSourceSettings() {
        ArrayList<ChoiceDefinition> choices = new ArrayList<>();
        
        choices.add(new ChoiceDefinition(RECORD_SERIES_SOURCE_CURRENT_CHANNEL)
                .title(getActivity().getString(R.string.rec_opt_from_current_channel, recordingInfoBundleObject.getChannelCallsign(managers.epg)))
                .leftIcon(recordingInfoBundleObject.getRecordParameters().shouldRecordFromCurrentChannel() ? "\ue97f" : null));
        choices.add(new ChoiceDefinition(R.string.rec_opt_from_all_channels)
                .leftIcon(recordingInfoBundleObject.getRecordParameters().shouldRecordFromCurrentChannel() ? null : "\ue97f"));

        displayChoicesListFragment(R.string.options_menu_title_series_recordings, R.string.empty_message, RECORD_SERIES_SOURCE, new ChoicesListFragment.ChoicesProvider() {
            @Override
            public ArrayList<ChoiceDefinition> provideChoices(ArrayList<ChoiceDefinition> parentChoices) {
                return choices;
            }
        }, new OnChoiceConfirmationListener() {
            @Override
            public void onSuccess(ChoiceDefinition choice) {
                switch (choice.getChoiceId()) {
                    case RECORD_SERIES_SOURCE_CURRENT_CHANNEL:
                        recordingInfoBundleObject.getRecordParameters().matchingChannelId = recordingInfoBundleObject.getMatchingChannelId();
                        closeChildFragment();
                        break;
                    case R.string.rec_opt_from_all_channels:
                        recordingInfoBundleObject.getRecordParameters().matchingChannelId = "";
                        closeChildFragment();
                        break;
                    default:
                        closeChildFragment();
                        break;
                }
            }

            @Override
            public void onError(ChoiceDefinition msg) {
                closeChildFragment();
            }
        });
    }

    /**
     * True for recordings and for TV assets whose bundle holds a recording asset.
     */
    private boolean canProtectUnprotect(final CommonInfo programObject, final RecordingInfoBundleObject recordingObject) {
        return (programObject instanceof TvRecording) ||
               (programObject instanceof TvAsset && recordingObject != null && recordingObject.getRecordingAsset() != null);
    }

    /**
     * Recordings report their own flag and TV assets the flag of the bundle's recording asset;
     * anything else counts as unprotected.
     */
    private boolean getIsProtected(final CommonInfo programObject, final RecordingInfoBundleObject recordingObject) {
        return (programObject instanceof TvRecording) ? ((TvRecording)programObject).isProtected() :
                (programObject instanceof TvAsset && recordingObject != null && recordingObject.getRecordingAsset() != null) ? recordingObject.getRecordingAsset().isProtected : false;
    }

    /**
     * Only deleting a protected single recording gets an extra step: the user confirms
     * unprotecting, which starts confirmProtection, closes this dialog and opens the delete
     * confirmation. An unprotected single delete falls through to default. The return value is
     * that of openDiscardRecordingDialog, false for choices that are not cancel or delete
     * operations.
     */
    private boolean openUnprotectRecordingDialog(final ChoiceDefinition msg) {
        final boolean isProtected = getIsProtected(mSelectedMovie, recordingInfoBundleObject);

        switch (msg.getChoiceId()) {
            case R.string.rec_btn_delete_single:
                if (isProtected) {
                    displayChoicesListFragment(R.string.rec_lbl_unprotect_title,
                            getString(R.string.rec_msg_wr_deletion_protected_asset, recordingInfoBundleObject.getSingleRecordingDisplayTitle(getContext())),
                            new ChoicesListFragment.ChoicesProvider() {
                                @Override
                                public ArrayList<ChoiceDefinition> provideChoices(ArrayList<ChoiceDefinition> parentChoices) {
                                    ArrayList<ChoiceDefinition> choices = new ArrayList<>();
                                    choices.add(new ChoiceDefinition(R.string.rec_btn_unprotect_alert));
                                    choices.add(ChoiceDefinition.CANCEL);
                                    return choices;
                                }
                            }, new OnChoiceConfirmationListener() {
                                @Override
                                public void onSuccess(ChoiceDefinition choice) {
                                    switch (choice.getChoiceId()) {
                                        case R.string.rec_btn_unprotect_alert:
                                            confirmProtection();
                                            closeChildFragment();
                                            openDiscardRecordingDialog(msg);
                                            break;
                                        case R.string.generic_btn_cancel:
                                            closeChildFragment();
                                            break;
                                    }
                                }

                                @Override
                                public void onError(ChoiceDefinition msg) {
                                    closeChildFragment();
                                }
                            });
                    return true;
                }
            default:
                return openDiscardRecordingDialog(msg);
        }
    }

    /**
     * Shows the confirmation dialog for cancelling or deleting a recording.
     * @return true if we will handle this msg
     */
    private boolean openDiscardRecordingDialog(final ChoiceDefinition msg){
        // Returns true without showing anything when there is no bundle. Each cancel, stop or
        // delete choice sets the title, message and series and delete flags; other choices return
        // false so the caller treats them as record options. Protected episodes replace the text
        // with a warning and Yes/No with "delete unprotected"/Cancel.
        if (recordingInfoBundleObject == null) {
            return true;
        }
        String title;
        String episodeTitle = "";
        String protectedWarning = null;
        int message = R.string.rec_btn_msg_title_delete;
        boolean hasProtectedEpisodes = false;
        boolean deleteRecording = false;
        boolean seriesOp = false;
        switch (msg.getChoiceId()){
            // Cancelling a single or episode recording uses the single recording title and an
            // empty guidance message.
            case DISABLE_EPISODE_RECORDING:
            case R.string.rec_btn_cancel_episode:
            case R.string.rec_btn_cancel_single:
                title = recordingInfoBundleObject.getSingleRecordingDisplayTitle(getContext());
                message = R.string.empty_message;
                break;
            case R.string.rec_btn_cancel_series:
                title = recordingInfoBundleObject.addBoldHTMLtags(mSelectedMovie.getTitle());
                message = R.string.empty_message;
                seriesOp = true;
                break;
            // Season delete names the season and its season string; protected episodes in the
            // season switch to the warning text.
            case R.string.rec_btn_delete_season_long:
                title = recordingInfoBundleObject.addBoldHTMLtags(recordingInfoBundleObject.getSeasonTitle());
                episodeTitle = recordingInfoBundleObject.addBoldHTMLtags(managers.sessionData.getInfoProvider().getSeasonStringLowerCase(recordingInfoBundleObject.getSelectedAsset()));
                if (recordingInfoBundleObject.seasonHasProtectedEpisodes()) {
                    String seasonString = recordingInfoBundleObject.addBoldHTMLtags(managers.sessionData.getInfoProvider().getSeasonString(mSelectedMovie));
                    String seasonTitle = recordingInfoBundleObject.addBoldHTMLtags(recordingInfoBundleObject.getSeasonTitle());
                    protectedWarning = getString(R.string.rec_msg_wr_deletion_protected_series_asset, seasonString, seasonTitle);
                    hasProtectedEpisodes = true;
                }
                seriesOp = true;
                deleteRecording = true;
                break;
            case R.string.rec_btn_delete_series_long:
                title = recordingInfoBundleObject.addBoldHTMLtags(mSelectedMovie.getTitle());
                if (recordingInfoBundleObject.seriesHasProtectedEpisodes()) {
                    protectedWarning = getString(R.string.rec_msg_wr_deletion_protected_series,
                            recordingInfoBundleObject.addBoldHTMLtags(mSelectedMovie.getTitle()));
                    hasProtectedEpisodes = true;
                }
                seriesOp = true;
                deleteRecording = true;
                break;
            case R.string.rec_btn_delete_single:
                title = recordingInfoBundleObject.getSingleRecordingDisplayTitle(getContext());
                deleteRecording = true;
                break;
            case R.string.rec_btn_stop_single_dip:
                title = recordingInfoBundleObject.getSingleRecordingDisplayTitle(getContext());
                message = R.string.empty_message;
                deleteRecording = true;
                break;
            default:
                return false;
        }
        // The protected warning takes precedence; otherwise the shared helper builds the message
        // from the title, choice id, choice label and episode title.
        String text = protectedWarning != null ? protectedWarning : SharedUtils.getRecordingDialogConfirmationMessage(getContext(), title, msg.getChoiceId(), msg.getTitle(getContext()), episodeTitle);
        final boolean finalSeriesOp = seriesOp;
        final boolean finalHasProtectedEpisodes = hasProtectedEpisodes;
        final boolean finalDeleteRecording = deleteRecording;
        displayChoicesListFragment(message, text,
                new ChoicesListFragment.ChoicesProvider() {
                    @Override
                    public ArrayList<ChoiceDefinition> provideChoices(ArrayList<ChoiceDefinition> parentChoices) {
                        if (finalHasProtectedEpisodes){
                            ArrayList<ChoiceDefinition> choices = new ArrayList<>();
                            choices.add(new ChoiceDefinition(R.string.rec_btn_delete_unprotected));
                            choices.add(ChoiceDefinition.CANCEL);
                            return choices;
                        } else {
                            return ChoicesListFragment.CHOICES_MESSAGE_YES_NO;
                        }
                    }
                }, new OnChoiceConfirmationListener() {
                    @Override
                    public void onSuccess(ChoiceDefinition choice) {
                        switch (choice.getChoiceId()) {
                            case R.string.generic_btn_yes:
                            case R.string.rec_btn_delete_unprotected:
                                // Confirming either deletes or cancels, then closes every child
                                // dialog, including an unprotect step opened before this one.
                                if (finalDeleteRecording) {
                                    deleteRecordingConfirmed(finalSeriesOp, msg);
                                } else {
                                    cancelRecordConfirmed(finalSeriesOp, msg);
                                }
                                closeAllChildFragments();
                                break;
                            case R.string.generic_btn_no:
                            case R.string.generic_btn_cancel:
                                closeAllChildFragments();
                                break;
                        }
                    }

                    @Override
                    public void onError(ChoiceDefinition msg) {
                        closeChildFragment();
                    }
                });
        return true;
    }

    /**
     * Lets the user choose new episodes only or all episodes; the left icon sits on the option
     * matching recordNewEpisodesOnly, and any choice closes the submenu.
     */
    private void recordSeriesEpisodesTypeSettings() {
        ArrayList<ChoiceDefinition> choices = new ArrayList<>();

        choices.add(new ChoiceDefinition(R.string.rec_opt_record_new_episodes_only).leftIcon(recordingInfoBundleObject.getRecordParameters().recordNewEpisodesOnly ? "\ue97f" : null));
        choices.add(new ChoiceDefinition(R.string.rec_opt_record_all_episodes).leftIcon(recordingInfoBundleObject.getRecordParameters().recordNewEpisodesOnly ? null : "\ue97f"));

        displayChoicesListFragment(R.string.options_menu_title_series_recordings, R.string.empty_message, RECORD_SERIES_EPISODES_TYPE, new ChoicesListFragment.ChoicesProvider() {
            @Override
            public ArrayList<ChoiceDefinition> provideChoices(ArrayList<ChoiceDefinition> parentChoices) {
                return choices;
            }
        }, new OnChoiceConfirmationListener() {
            @Override
            public void onSuccess(ChoiceDefinition choice) {
                switch (choice.getChoiceId()) {
                    case R.string.rec_opt_record_all_episodes:
                        recordingInfoBundleObject.getRecordParameters().recordNewEpisodesOnly = false;
                        break;
                    case R.string.rec_opt_record_new_episodes_only:
                        recordingInfoBundleObject.getRecordParameters().recordNewEpisodesOnly = true;
                        break;
                }
                closeChildFragment();
            }

            @Override
            public void onError(ChoiceDefinition msg) {
                closeChildFragment();
            }
        });
    }

    /**
     * Keep count is 5, 10 or -1 for all episodes; the left icon goes on the matching option.
     * Example: episodesCount 10 marks only the keep-10 choice. Any choice closes the submenu.
     */
    private void recordSeriesKeepSettings() {
        ArrayList<ChoiceDefinition> choices = new ArrayList<>();

        choices.add(new ChoiceDefinition(R.string.rec_opt_keep_5_episodes).leftIcon(recordingInfoBundleObject.getRecordParameters().episodesCount == 5 ? "\ue97f" : null));
        choices.add(new ChoiceDefinition(R.string.rec_opt_keep_10_episodes).leftIcon(recordingInfoBundleObject.getRecordParameters().episodesCount == 10 ? "\ue97f" : null));
        choices.add(new ChoiceDefinition(R.string.rec_opt_keep_all_episodes).leftIcon(recordingInfoBundleObject.getRecordParameters().episodesCount == -1 ? "\ue97f" : null));

        displayChoicesListFragment(R.string.options_menu_title_series_recordings, R.string.empty_message, RECORD_SERIES_KEEP_TYPE, new ChoicesListFragment.ChoicesProvider() {
            @Override
            public ArrayList<ChoiceDefinition> provideChoices(ArrayList<ChoiceDefinition> parentChoices) {
                return choices;
            }
        }, new OnChoiceConfirmationListener() {
            @Override
            public void onSuccess(ChoiceDefinition choice) {
                switch (choice.getChoiceId()) {
                    case R.string.rec_opt_keep_all_episodes:
                        recordingInfoBundleObject.getRecordParameters().episodesCount = -1;
                        break;
                    case R.string.rec_opt_keep_10_episodes:
                        recordingInfoBundleObject.getRecordParameters().episodesCount = 10;
                        break;
                    case R.string.rec_opt_keep_5_episodes:
                        recordingInfoBundleObject.getRecordParameters().episodesCount = 5;
                        break;
                }
                closeChildFragment();
            }

            @Override
            public void onError(ChoiceDefinition msg) {
                closeChildFragment();
            }
        });
    }

    /**
     * Does nothing without a recordings manager or when the manager returns no promise. Success
     * closes the screen for ScheduleBrowse or series entries and refreshes it otherwise; failure
     * shows the cancel error.
     */
    private void cancelRecordConfirmed(boolean series, final ChoiceDefinition msg) {
        if (managers.recordings_v3 == null) {
            return;
        }

        Promise promise = managers.recordings_v3.cancelRecordConfirmed(msg, recordingInfoBundleObject, series);
        if (promise == null){
            return;
        }
        hope(promise).subscribe(new Promise.UICallback<String>(getActivity()) {
            @Override
            protected void onArrival(final String result) {
                Toast.makeText(getContext(), getToastMsg(msg), Toast.LENGTH_SHORT).show();
                managers.recordings_v3.invalidateSchedules();
                if (mInitialContent instanceof ScheduleBrowse || mInitialContent instanceof ItvSeriesObject) {
                    closeDetailsFragment();
                } else {
                    refresh();
                }
            }
            @Override
            protected void onError(final Exception error) {
                managers.recordings_v3.invalidateSchedules();
                hideLoadingFragment();
                showError(R.string.rec_msg_er_cancel_recording);
            }
        });
        showLoadingFragment();
    }

    /**
     * Confirms the deletion of a recording.
     */
    private void deleteRecordingConfirmed(boolean series, final ChoiceDefinition msg) {
        // Does nothing without a manager or promise. On success it looks up the season of an
        // Episodic item; for single deletes it removes the deleted id from that season's list and
        // shows the first remaining recording, or closes or refreshes once none remain. Without a
        // season it closes for SingleRecording entries, except stop operations, and refreshes
        // otherwise.
        if (managers.recordings_v3 == null) {
            return;
        }

        final boolean stopEpisodeOp = msg.getChoiceId() == R.string.rec_btn_stop_single_dip;
        // Captured before the request so the id is known after the bundle changes; null for
        // non-recording assets, in which case no list entry matches.
        final String deletedId = recordingInfoBundleObject.getSelectedAsset() instanceof TvRecording
                ? ((TvRecording) recordingInfoBundleObject.getSelectedAsset()).getId() : null;

        Promise promise = managers.recordings_v3.deleteRecordingConfirmed(msg, recordingInfoBundleObject, series);
        if (promise == null){
            return;
        }

        hope(promise).subscribe(new Promise.UICallback<String>(getActivity()) {
            @Override
            protected void onArrival(final String result) {
                Toast.makeText(getContext(), getToastMsg(msg), Toast.LENGTH_SHORT).show();
                managers.recordings_v3.invalidateCache();

                SeasonRecording seasonRecording = null;
                // Series deletes keep this empty list, so they always take the no-recordings
                // branch below.
                List<SingleRecording> recordings = Collections.emptyList();

                if (mSelectedMovie instanceof Episodic) {
                    seasonRecording = RecordingInfoBundleObject.getSeasonRecording((Episodic) mSelectedMovie, recordingInfoBundleObject.getSeasonRecordings());
                }

                if (seasonRecording != null) {
                    if (!series) {
                        recordings = seasonRecording.getRecordings();
                    }
                    for (Iterator<SingleRecording> iter = recordings.iterator(); iter.hasNext(); ) {
                        if (iter.next().getId().equals(deletedId)) {
                            iter.remove();
                            break;
                        }
                    }

                    if (recordings.size() == 0) {
                        // Stopping an episode refreshes the screen instead of closing it, since
                        // the item itself remains.
                        if (mInitialContent instanceof RecAsset && !stopEpisodeOp) {
                            closeDetailsFragment();
                        } else {
                            refresh();
                        }
                    } else {
                        selectRecording(recordings.get(0));
                    }
                } else if (mInitialContent instanceof SingleRecording && !stopEpisodeOp) {
                    closeDetailsFragment();
                } else {
                    refresh();
                }
            }
            @Override
            protected void onError(final Exception error) {
                managers.recordings_v3.invalidateCache();
                hideLoadingFragment();
                showError(R.string.error_recording_delete);
            }
        });
        showLoadingFragment();
    }

    @Override
    protected void onSetRowStatus(RowPresenter rowPresenter, RowPresenter.ViewHolder viewHolder, int adapterPosition, int selectedPosition, int selectedSubPosition) {
        super.onSetRowStatus(rowPresenter, viewHolder, adapterPosition, selectedPosition, selectedSubPosition);

        ItvLog.d(TAG, String.format(Locale.ROOT, "onSetRowStatus() (presenter: %s) (viewHolder: %s) (adapterPosition: %d) (selectedPosition: %d) (selectedSubPosition: %d)",
                rowPresenter, viewHolder, adapterPosition, selectedPosition, selectedSubPosition));
    }

    /**
     * Remembers the actions row for key handling and shows the error message in every state except
     * STATE_HALF once buttons are complete. The description's top space uses the details margin in
     * state 1 (the value of FullWidthDetailsOverviewRowPresenter.STATE_FULL) and the safe-zone
     * margin otherwise.
     */
    @Override
    protected void onSetDetailsOverviewRowStatus(FullWidthDetailsOverviewRowPresenter presenter, FullWidthDetailsOverviewRowPresenter.ViewHolder viewHolder, int adapterPosition, int selectedPosition, int selectedSubPosition) {
        super.onSetDetailsOverviewRowStatus(presenter, viewHolder, adapterPosition, selectedPosition, selectedSubPosition);

        ViewGroup actionRow = viewHolder.getActionsRow();
        if (actionRow instanceof HorizontalGridView) {
            actionsRowView = (HorizontalGridView) actionRow;
        }

        if (detailsDescriptionPresenter != null && buttonInitialisationComplete) {
            detailsDescriptionPresenter.setErrorMessageVisibility(mSelectedMovie, viewHolder.getState() != FullWidthDetailsOverviewRowPresenter.STATE_HALF);
        }

        if (detailsDescriptionPresenter != null) {
            final boolean isFullState = 1 == viewHolder.getState();
            int verticalMarginPx = !isFullState ? actionRow.getResources().getDimensionPixelSize(R.dimen.safe_zone_vertical) : actionRow.getResources().getDimensionPixelSize(R.dimen.lb_details_v2_description_margin_top);
            detailsDescriptionPresenter.updateContentTopSpace(verticalMarginPx);
        }
    }

    /**
     * Tells rows apart by comparing header text with the localized titles, so the two row titles
     * must stay distinct. Alternative sources switch the displayed source, and similar titles open
     * a new details screen; analytics gets a 1-based position. Recording items select their
     * season, and any other item plays.
     */
    private final class ItemViewClickedListener implements OnItemViewClickedListener {
        @Override
        public void onItemClicked(Presenter.ViewHolder itemViewHolder, Object item, RowPresenter.ViewHolder rowViewHolder, Row row) {
            HeaderItem header = row.getHeaderItem();

            if (header != null && header.getName().equals(getString(R.string.recommendations_lbl_other_ways_to_watch))) {

                CommonInfo multipleSource = (CommonInfo) item;
                AnalyticsEventListenerImpl.logContentSelectedEvent(ContentSelectedEventComposer.composeOtherWaysToWatchEvent(multipleSource, sourceListRowAdapter.indexOf(item) + 1, sourceListRowAdapter.size()));
                switchSourcePromise(multipleSource);
            } else if (header != null && header.getName().equals(getString(R.string.meta_lbl_similar_titles_dip))) {
                CommonInfo similarObject = (CommonInfo) item;
                AnalyticsEventListenerImpl.logContentSelectedEvent(ContentSelectedEventComposer.composeSimilarEvent(similarObject, similarListRowAdapter.indexOf(item) + 1, similarListRowAdapter.size()));
                SingleActivity.presentDetails(getActivity(), similarObject, -1, null);
            }
            else if (item instanceof SingleRecording) {
                SingleRecording tvAsset = (SingleRecording) item;
                selectRecording(tvAsset);
            } else if (item instanceof CommonInfo) {
                startPlayback((CommonInfo) item);
            }
        }
    }

    /**
     * Opens a PIN dialog when the session requires a PIN, otherwise a Yes/No dialog. Yes reports
     * the purchase to analytics, closes the dialog and starts purchased playback from replayTime.
     * Cancel closes the dialog, and other errors show their message as the guidance breadcrumb.
     */
    private void startPurchase(final int replayTime) {
        final boolean isPinRequired = managers.sessionData.isPinRequired();

        final GuidanceContainerFragment guidanceFragment = new GuidanceContainerFragment();

        ChainedNavigationFragment choicesFragment;
        int guidanceTitle;

        OnChoiceConfirmationListener choiceConfirmationListener = new OnChoiceConfirmationListener() {
            @Override
            public void onSuccess(ChoiceDefinition choice) {

                switch (choice.getChoiceId()) {
                    case R.string.generic_btn_yes:
                        ((SingleActivity)getActivity()).getAnalyticsListener().onVodPurchase((Playable) mSelectedMovie);

                        closeChildFragment();
                        startPlayback(mSelectedMovie, replayTime, PlayMode.getDefault(mSelectedMovie), true);
                        break;
                    case R.string.generic_btn_no:
                        closeChildFragment();
                        break;
                    default:
                        break;
                }
            }

            @Override
            public void onError(ChoiceDefinition msg) {
                if (msg.getChoiceId() == R.string.generic_btn_cancel) {
                    closeChildFragment();
                } else {
                    guidanceFragment.setGuidanceBreadcrumb(msg.getTitle(getActivity()));
                }
            }
        };

        if (isPinRequired) {
            choicesFragment = PurchasePinFragment.newInstance(managers, choiceConfirmationListener);
            guidanceTitle = R.string.purchase_confirmation_title;
        } else {
            choicesFragment = ChoicesListFragment.newInstance(
                    managers,
                    new ChoicesListFragment.ChoicesProvider() {
                        @Override
                        public ArrayList<ChoiceDefinition> provideChoices(ArrayList<ChoiceDefinition> parentChoices) {
                            return ChoicesListFragment.CHOICES_MESSAGE_YES_NO;
                        }
                    },
                    choiceConfirmationListener
            );
            guidanceTitle = R.string.vod_msg_cf_confirm_purchase;
        }

        guidanceFragment.setGuidanceTitleString(guidanceTitle);
        openChainedNavigationFragment(guidanceFragment, choicesFragment);
    }

    /**
     * Plays from the start in the item's default mode, not marked purchased.
     */
    private void startPlayback(CommonInfo item) {
        startPlayback(item, 0, PlayMode.getDefault(item), false);
    }

    private ExtraStartPlaybackParams createStartPlaybackParams() {
        return new ExtraStartPlaybackParams()
                .setPlaybackRequestSource(1);
    }

    private void startPlayback(CommonInfo item, int replayTime, PlayMode playMode) {
        startPlayback(item, replayTime, playMode, false);
    }

    private void startPlayback(CommonInfo item, int replayTime, PlayMode playMode, boolean purchased) {
        startPlayback(getActivity(), item, replayTime, playMode, purchased, createStartPlaybackParams());
    }

    /**
     * Stores NO_NOTIFICATION in the activity intent and reads it back, so SingleActivity always
     * receives NO_NOTIFICATION and a later checkAutoplay will not start playback again.
     */
    public static void startPlayback(final Activity activity, final CommonInfo item, int replayTime, final PlayMode playMode, boolean purchased, ExtraStartPlaybackParams extraStartPlaybackParams) {
        TrackSelectionHelper.userPlayback(item, playMode);
        Intent intent = activity.getIntent();
        intent.putExtra(EXTRA_NOTIFICATION_ID, NO_NOTIFICATION);
        activity.setIntent(intent);
        SingleActivity.startPlayback(activity, item, replayTime, playMode, purchased, intent.getIntExtra(EXTRA_NOTIFICATION_ID, NO_NOTIFICATION), false, extraStartPlaybackParams, PlaybackOrigin.STRIPE);
    }

    /**
     * Every promise subscribed through hope() is held by hopes and dropped in onDestroyView.
     */
    @Override
    public <T, P extends Promise<T>> P hope(P promise) {
        return hopes.hold(promise);
    }

    /**
     * Saves the placeholder visibility for the next view, hides the overlay and clears all pending
     * handler work. The handler forgets this fragment only if it still points here, and held
     * promises are dropped before the base class tears down the view.
     */
    @Override
    public void onDestroyView() {
        guidanceFragmentPlaceholderVisibility = guidanceFragmentPlaceholder.getVisibility();
        hideLoadingFragment();
        // Removes every pending message and runnable on the shared handler, including the loading
        // timeout.
        HANDLER.removeCallbacksAndMessages(null);
        HANDLER.setNullFragmentConditionally(this);
        hopes.drop();
        moreIndicatorHelper.onDestroyView();
        super.onDestroyView();
    }

    /**
     * Shows the season of the given recording with that recording suggested.
     */
    private void selectRecording(SingleRecording scheduledRecording) {
        // Looks only in the bundle's first season and compares by identity; when found, that
        // season becomes the initial content with this recording suggested, and the screen
        // refreshes and selects the top row. Nothing happens when the recording is not found.
        // Needs a non-null recordingInfoBundleObject.
        if (recordingInfoBundleObject.getSeasonRecordings().size() > 0) {
            SeasonRecording seasonRecording = recordingInfoBundleObject.getSeasonRecordings().get(0);

            List<SingleRecording> recordings = seasonRecording.getRecordings();

            for (int i = 0; i < recordings.size(); i++) {
                if (recordings.get(i) == scheduledRecording) {
                    seasonRecording.setSuggestedEpisodeIdx(i);
                    mInitialContent = seasonRecording;
                    Log.d(TAG, "Item: " + scheduledRecording.toString());
                    refresh();
                    setSelectedPosition(0);
                    break;
                }
            }
        }
    }

    /**
     * Scrolls to the top and displays the chosen source through the shared callback;
     * mInitialContent is unchanged, so the next refresh shows the original item again.
     */
    private void switchSourcePromise(CommonInfo multipleSource){
        getRowsSupportFragment().getVerticalGridView().scrollToPosition(0);
        hope(managers.edge.createPresentInfoPromise(multipleSource)).subscribe(getDisplayAssetCallback);
    }

    private RecyclerView.OnScrollListener scrollListener = new RecyclerView.OnScrollListener() {
        @Override
        public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
            // Only a settling scroll counts as the user having looked at more content.
            if (newState == RecyclerView.SCROLL_STATE_SETTLING) {
                moreIndicatorHelper.onContentScrolled();
            }
        }
    };

    /**
     * Runs on the main looper. The callback returns false, so Handler.handleMessage still runs
     * after it. The constructor stores an empty weak reference, so mFragment is never null.
     */
    private static class VideoDetailsHandler extends Handler {
        private WeakReference<VideoDetailsFragment> mFragment;

        VideoDetailsHandler() {
            super(Looper.getMainLooper(), message -> {
                switch (message.what) {
                    case MSG_CHECK_ROW_IMAGE:
                        HANDLER.checkRowImage();
                        break;
                    case MSG_PRUNE_POSTER:
                        TRANSITION_POSTER = null;
                        break;
                }
                return false;
            });

            setFragment(null);
        }

        /**
         * Acts only on an attached fragment with an activity and a row. A row with no image yet
         * gets the empty image, and the entrance transition starts either way.
         */
        void checkRowImage() {
            final VideoDetailsFragment fragment = mFragment.get();
            if (fragment != null && fragment.getActivity() != null && fragment.isAdded() && fragment.detailsRow != null) {
                if (fragment.detailsRow.getImageDrawable() == null) {
                    ItvLog.d(TAG, "drawEmptyImage()");
                    drawEmptyImage(fragment.getActivity(), fragment.imageDimens, fragment.detailsRow, true);
                }
                fragment.startEntranceTransition();
            }
        }

        void setFragment(VideoDetailsFragment fragment) {
            mFragment = new WeakReference<>(fragment);
        }

        /**
         * Clears the reference only when it still points at this fragment, so a newer instance
         * registered in onCreate keeps it.
         */
        void setNullFragmentConditionally(VideoDetailsFragment fragment) {
            if (mFragment != null && mFragment.get() == fragment) {
                setFragment(null);
            }
        }
    }

    /**
     * Record single or episode clears isSeries; record series or update options sets it; enable
     * episode clears it. Each of these records and closes the dialog, while the three settings ids
     * open their submenus and leave the menu open. Any other choice just closes one dialog.
     */
    public void switchChoiceBtn(ChoiceDefinition msg) {
        switch (msg.getChoiceId()) {
            case R.string.rec_btn_record_dip:
            case R.string.rec_btn_rec_episode:
                recordingInfoBundleObject.getRecordParameters().isSeries = false;
                recordConfirmed(msg);
                closeChildFragment();
                break;
            case R.string.rec_btn_record_series:
            case R.string.rec_btn_update_options_long:
                recordingInfoBundleObject.getRecordParameters().isSeries = true;
                recordConfirmed(msg);
                closeChildFragment();
                break;
            case RECORD_SERIES_EPISODES_TYPE:
                recordSeriesEpisodesTypeSettings();
                break;
            case RECORD_SERIES_KEEP_TYPE:
                recordSeriesKeepSettings();
                break;
            case RECORD_SERIES_SOURCE:
                recordSeriesSourceSettings();
                break;
            case ENABLE_EPISODE_RECORDING:
                recordingInfoBundleObject.getRecordParameters().isSeries = false;
                recordConfirmed(msg);
                closeChildFragment();
                break;
            default:
                closeChildFragment();
                break;
        }
    }

    /**
     * Flips protection of the bundle's recording asset. The flag is set first so the refresh after
     * success keeps the bundle. On success it shows a toast, invalidates recorded assets and
     * forgets the cached details of the season with the same season number, then refreshes.
     * Failure shows a protection error.
     */
    private void confirmProtection() {
        isConfirmProtection = true;
        if (managers.recordings_v3 == null) {
            return;
        }

        final RecordingsDataManager_v3.RecordChunk recordingRequested = recordingInfoBundleObject.getRecordingAsset();
        boolean desiredProtection = !getIsProtected(mSelectedMovie, recordingInfoBundleObject);
        final String toastMsg = getString(desiredProtection ? R.string.rec_msg_nt_protected_hint : R.string.rec_msg_nt_unprotected_hint);

        hope(managers.recordings_v3.promiseProtectRecording(desiredProtection, recordingRequested)).subscribe(new Promise.UICallback<Void>(VideoDetailsFragment.this) {
            @Override
            protected void onArrival(final Void res) {
                Toast.makeText(getActivity(), toastMsg, Toast.LENGTH_SHORT).show();

                if (managers.recordings_v3 != null) {
                    managers.recordings_v3.invalidateRecordedAssets();
                }

                SeasonRecording seasonRecording = null;
                // Non-recording items are assumed to be ItvTvAssetObject here.
                int seasonNumber = mSelectedMovie instanceof TvRecording ? ((TvRecording) mSelectedMovie).getSeasonNumber() : ((ItvTvAssetObject) mSelectedMovie).getSeasonNumber();
                for (SeasonRecording iter : recordingInfoBundleObject.getSeasonRecordings()) {
                    if (seasonNumber == iter.getSeasonNumber()) {
                        seasonRecording = iter;
                        break;
                    }
                }

                if (seasonRecording != null) {
                    seasonRecording.getDetailsPromise(managers).forgetResult(Promise.Amnesia.FULL);
                }

                hideLoadingFragment();
                refresh();
            }

            @Override
            protected void onError(final Exception error) {
                if (managers.recordings_v3 != null) {
                    managers.recordings_v3.invalidateRecordedAssets();
                }
                hideLoadingFragment();
                showError(R.string.rec_msg_er_protect);
            }
        });
        showLoadingFragment();
    }

    /**
     * With one recording option its header is used at once, going through the unprotect and
     * discard checks and then switchChoiceBtn. With several options a menu opens whose provider
     * retitles the settings entries with current values each time it is queried; only Cancel
     * errors close that menu.
     */
    private void confirmRecord() {
        if (managers.recordings_v3 == null) {
            return;
        }

        final ArrayList<ChoiceDefinition> choices = recordingInfoBundleObject.getAtvChoice();

        if (choices.size() == 1){
            if (!openUnprotectRecordingDialog(choices.get(0).asHeader())) {
                switchChoiceBtn(choices.get(0).asHeader());
            }
        } else {

            displayChoicesListFragment(R.string.options_menu_title_recordings, R.string.empty_message,
                    new ChoicesListFragment.ChoicesProvider() {
                        @Override
                        public ArrayList<ChoiceDefinition> provideChoices(ArrayList<ChoiceDefinition> parentChoices) {
                            for (ChoiceDefinition chapter : choices) {
                                switch (chapter.getChoiceId()) {
                                    case RECORD_SERIES_KEEP_TYPE:
                                        switch (recordingInfoBundleObject.getRecordParameters().episodesCount) {
                                            case 5:
                                                chapter.titleId(R.string.rec_opt_keep_5_episodes);
                                                break;
                                            case 10:
                                                chapter.titleId(R.string.rec_opt_keep_10_episodes);
                                                break;
                                            case -1:
                                                chapter.titleId(R.string.rec_opt_keep_all_episodes);
                                                break;
                                        }
                                        break;
                                    case RECORD_SERIES_SOURCE:
                                        if (recordingInfoBundleObject.getRecordParameters().shouldRecordFromCurrentChannel()) {
                                            chapter.title(getActivity().getString(R.string.rec_opt_from_current_channel, recordingInfoBundleObject.getChannelCallsign(managers.epg)));
                                        } else {
                                            chapter.titleId(R.string.rec_opt_from_all_channels);
                                        }
                                        break;
                                    case RECORD_SERIES_EPISODES_TYPE:
                                        if (recordingInfoBundleObject.getRecordParameters().recordNewEpisodesOnly) {
                                            chapter.titleId(R.string.rec_opt_record_new_episodes_only);
                                        } else {
                                            chapter.titleId(R.string.rec_opt_record_all_episodes);
                                        }
                                        break;
                                }
                            }
                            return choices;
                        }
                    }, new OnChoiceConfirmationListener() {
                        @Override
                        public void onSuccess(ChoiceDefinition choice) {
                            if (!openUnprotectRecordingDialog(choice)) {
                                switchChoiceBtn(choice);
                            }
                        }

                        @Override
                        public void onError(ChoiceDefinition msg) {
                            switch (msg.getChoiceId()) {
                                case R.string.generic_btn_cancel:
                                    closeChildFragment();
                                    break;
                                default:
                                    break;
                            }
                        }
                    });
        }
    }

    /**
     * Only live tv series are dealt with here
     */
    private boolean isShowingLiveTvSeries(){

        // Reads as (not a TvAsset or a TvRecording) ? false : isSeries(), so only non-recording TV
        // assets with a series id count.
        final boolean isEnabled = !(mSelectedMovie instanceof TvAsset) || mSelectedMovie instanceof TvRecording ? false : isSeries();
        final boolean hasRecordingInfoObject = recordingInfoBundleObject != null;

        if (!hasRecordingInfoObject){
            // Without a bundle a series shows Episodes unless opened from ScheduleBrowse; with a
            // bundle, only when no recording schedule exists.
            return isEnabled && !(mInitialContent instanceof ScheduleBrowse);
        }
        final boolean safeContent = hasRecordingInfoObject && (recordingInfoBundleObject.getRecordingSchedule() != null);

        return !safeContent && isEnabled;
    }

    /**
     * A VOD episode counts as a series when it has a season object.
     */
    private boolean isShowingVodSeries() {
        return mSelectedMovie instanceof ItvVodAssetObject && ((ItvVodAssetObject) mSelectedMovie).getSeason() != null;
    }

    /**
     * An item counts as a series when the recordings manager finds a non-empty series id for it.
     */
    private boolean isSeries() {
        return !TextUtils.isEmpty(RecordingsDataManager_v3.getSeriesId(mSelectedMovie));
    }

    private int getSingleRecordTitle() {
        return isSeries() ? R.string.rec_btn_rec_episode : R.string.rec_btn_record_dip;
    }

    /**
     * Watched when the position passes duration plus padding minus the interval. Example: duration
     * 3600, pad-in 120, pad-out 300 gives 3960, so position 3961 counts as watched and 3960 does
     * not.
     */
    private boolean isRecordingWatched(Playable playableProgram) {
        int watchedTimesap = playableProgram.getDuration() + playableProgram.getPadin() + playableProgram.getPadout() - WATCHED_RECORDING_INTERVAL;
        return watchedTimesap < playableProgram.getPosition();
    }

    /**
     * Cancels the pending timeout runnable before hiding, so it cannot fire later.
     */
    private void hideLoadingFragment() {
        HANDLER.removeCallbacks(mHideLoadingRunnable);
        LoadingFragment.hideLoadingFragment(getActivity(), "LoadingFragment", false);
    }

    /**
     * Skipped when detached. Otherwise the overlay is placed in the details root and a timeout
     * hides it after LoadingFragment.LOADING_TIMEOUT.
     */
    private void showLoadingFragment() {
        if (!isAdded()) {
            return;
        }

        LoadingFragment.showLoadingFragment(getActivity(), "LoadingFragment", R.id.details_fragment_root, false);
        HANDLER.postDelayed(mHideLoadingRunnable, LoadingFragment.LOADING_TIMEOUT);
    }

    /**
     * Matches the id against both the item the screen started from and the item last displayed.
     */
    public boolean isDisplayingSameContent(String contentId) {
        return (mInitialContent != null && mInitialContent.getContentId().equals(contentId)) ||
                (mDetailsContent != null && mDetailsContent.getContentId().equals(contentId));
    }

    /**
     * Maps the choice's title id to a confirmation text. For record choices the item starting in
     * the future picks the "scheduled" text, otherwise the "started" text; unknown ids fall back
     * to the choice's own title.
     */
    public String getToastMsg(ChoiceDefinition msg){
        String toastMsg;
        final boolean timeline = mSelectedMovie instanceof ItvTvAssetObject && System.currentTimeMillis() < ((ItvTvAssetObject) mSelectedMovie).getStartDateTime();
        
        switch (msg.getTitleId()){
            case DISABLE_EPISODE_RECORDING:
            case R.string.rec_btn_cancel_episode:
                toastMsg = getResources().getString(R.string.rec_msg_nt_episode_cancelled_hint);
                break;
            case R.string.rec_btn_cancel_series:
                toastMsg = getResources().getString(R.string.rec_msg_nt_cancel_series_hint);
                break;
            case R.string.rec_btn_cancel_single:
                toastMsg = getResources().getString(R.string.rec_msg_nt_single_cancelled_hint);
                break;
            case R.string.rec_btn_delete_episode:
                toastMsg = getResources().getString(R.string.rec_msg_nt_episode_deleted_hint);
                break;
            case R.string.rec_btn_delete_season_long:
                toastMsg = getResources().getString(R.string.rec_msg_nt_season_deleted_hint);
                break;
            case R.string.rec_btn_delete_series_long:
                toastMsg = getResources().getString(R.string.rec_msg_nt_series_deleted_hint);
                break;
            case R.string.rec_btn_delete_single:
                toastMsg = getResources().getString(R.string.rec_msg_nt_single_deleted_hint);
                break;
            case R.string.rec_btn_rec_episode:
                toastMsg = timeline ? getResources().getString(R.string.rec_msg_nt_episode_scheduled_hint) : getResources().getString(R.string.rec_msg_nt_episode_rec_start_hint);
                break;
            case R.string.rec_btn_record_dip:
                toastMsg = timeline ? getResources().getString(R.string.rec_msg_nt_single_scheduled_hint) : getResources().getString(R.string.rec_msg_nt_single_started_hint);
                break;
            case R.string.rec_btn_record_series:
                toastMsg = getResources().getString(R.string.rec_msg_nt_schedule_series_hint);
                break;
            case R.string.rec_btn_stop_episode_long:
                toastMsg = getResources().getString(R.string.rec_msg_nt_episode_rec_stopped_hint);
                break;
            case R.string.rec_btn_stop_single_dip:
                toastMsg = getResources().getString(R.string.rec_msg_nt_single_stopped_hint);
                break;
            case R.string.rec_btn_update_options_long:
                toastMsg = getResources().getString(R.string.rec_msg_nt_option_updated_hint);
                break;
            default:
                toastMsg = msg.getTitle(getActivity());
                break;
        }
        return toastMsg;
    }

    /**
     * The RECORD key is always consumed. Only key-down presses from non-anonymous sessions act,
     * and they pass through the debouncer.
     */
    @Override
    public boolean customKeyEventHandle(final int keyCode, final KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_MEDIA_RECORD) {
            // perform recording action
            if (event.getAction() == KeyEvent.ACTION_DOWN && !managers.sessionData.isAnonymousLogin()) {
                recordingKeyDebounce.acton(this::processRecordingKeyEvent);
            }
            return true;
        }
        return false;
    }

    /**
     * With a choices dialog open the key closes it. Otherwise it needs the Record button: series
     * items behave as a click, and a non-series item whose button reads plain Record is recorded
     * at once with default parameters. Other labels open the menu like a click. The actions row
     * then selects the Record button.
     */
    private void processRecordingKeyEvent() {
        if (getActiveChoicesFragment() != null) {
            closeChildFragment();
        } else {
            Action action = getAction(ACTION_RECORD);
            int position = getActionPosition(ACTION_RECORD);
            if (action != null && position >= 0) {
                if (isSeries()) {
                    onActionClicked(action);
                } else {
                    Context context = getContext();
                    if (context != null && context.getString(R.string.rec_btn_record_dip).equals("" + action.getLabel1())) {
                        recordingInfoBundleObject.setRecordParameters(new RecordingsDataManager_v3.RecordParameters());
                        recordConfirmed(new ChoiceDefinition(getSingleRecordTitle()));
                    } else {
                        onActionClicked(action);
                    }
                }

                if (actionsRowView != null) {
                    actionsRowView.setSelectedPosition(position);
                }
            }
        }
    }

    /**
     * Looks up recording state for the ScheduleBrowse entry when the screen came from one,
     * otherwise for the selected item. For a recording it copies the analytics sub-object id of
     * the resource whose playback URL matches the default one. Buttons are finished in both
     * callbacks, and directly when there is no recordings manager.
     */
    private void startPresentRecordingPromise(final SparseArrayObjectAdapter resultAdapter) {
        if (managers != null && managers.recordings_v3 != null) {
            CommonInfo infoObj = mSelectedMovie;
            if (mInitialContent instanceof ScheduleBrowse) {
                infoObj = mInitialContent;
            }

            managers.recordings_v3.createPresentRecordingPromise(infoObj).subscribe(new Promise.UICallback<RecordingInfoBundleObject>(this) {
                @Override
                protected void onArrival(RecordingInfoBundleObject result) {
                    recordingInfoBundleObject = result;
                    if (mSelectedMovie instanceof SingleRecording) {
                        RecordingsDataManager_v3.RecordChunk recordingChunk = recordingInfoBundleObject.getRecordingAsset();
                        if (recordingChunk != null) {
                            final ArrayList<PlayableResource> playableResources = recordingChunk.playableUnit.getMultiplePlayableResources();
                            // take the analytics subobject id of the resource with the same playback url
                            String targetedUrl = ((SingleRecording) mSelectedMovie).getDefaultPlayableResource().getPlaybackUrl();
                            for (PlayableResource resource : playableResources) {
                                if (resource.getPlaybackUrl().equals(targetedUrl)) {
                                    ((SingleRecording) mSelectedMovie).setAnalyticsSubobjectId(resource.getAnalyticsSubObjectId());
                                    break;
                                }
                            }
                        }
                    }
                    // display the real UI
                    addRSButtons(resultAdapter);
                }
                @Override
                protected void onError(Exception exception) {
                    // On error the buttons are built from whatever bundle is already stored.
                    addRSButtons(resultAdapter);
                }
            });
        } else {
            // no RS, display default UI
            addRSButtons(resultAdapter);
        }
    }
}
