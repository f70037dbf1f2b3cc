package com.vallenex.itvfusion.tv.yourtv;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.ViewGroup;
import android.widget.ViewAnimator;
import androidx.core.content.res.ResourcesCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import com.vallenex.android.ConnectionListener;
import com.vallenex.android.ItvParentObject;
import com.vallenex.android.ItvSession;
import com.vallenex.android.ManagerHolder;
import com.vallenex.android.SessionExpireListener;
import com.vallenex.android.UxByService;
import com.vallenex.android.backoffice.TrackingDataManager;
import com.vallenex.android.backoffice.UserAccountObject;
import com.vallenex.android.backoffice.configurables.Stripe;
import com.vallenex.android.backoffice.tv.ItvSmartHighlightObject;
import com.vallenex.android.backoffice.tv.ItvTvSeasonItemObject;
import com.vallenex.android.backoffice.vod.ItvVodSeriesObject;
import com.vallenex.android.constants.ItvObjectType;
import com.vallenex.android.interfaces.CommonInfo;
import com.vallenex.android.interfaces.OnResyncCommandReceivedListener;
import com.vallenex.android.interfaces.OnVoiceCommandReceivedListener;
import com.vallenex.android.interfaces.PlayMode;
import com.vallenex.android.interfaces.RemoteKeyEmulator;
import com.vallenex.android.interfaces.VodAsset;
import com.vallenex.android.playback.AdsPlayerController;
import com.vallenex.android.playback.AdsPlayerControllerBase;
import com.vallenex.android.playback.TrackSelectionHelper;
import com.vallenex.android.remotescheduler.SeasonRecording;
import com.vallenex.android.remotescheduler.SingleRecording;
import com.vallenex.android.utils.ItvLog;
import com.vallenex.android.utils.LoginUtils;
import com.vallenex.android.utils.Triple;
import com.vallenex.android.utils.async.Promise;
import com.vallenex.itvfusion.tv.yourtv.aicompanion.AiCompanionFragment;
import com.vallenex.itvfusion.tv.yourtv.ondemand.VodFiltersFragment;
import com.vallenex.itvfusion.tv.yourtv.ondemand.VodSeriesFragment;
import com.vallenex.itvfusion.tv.yourtv.player.ExtraStartPlaybackParams;
import com.vallenex.itvfusion.tv.yourtv.player.ExtraStopPlaybackParams;
import com.vallenex.itvfusion.tv.yourtv.player.FullScreenPlaybackInfo;
import com.vallenex.itvfusion.tv.yourtv.player.PlaybackFragment;
import com.vallenex.itvfusion.tv.yourtv.player.PlaybackHandler;
import com.vallenex.itvfusion.tv.yourtv.player.PlaybackOrigin;
import com.vallenex.itvfusion.tv.yourtv.search.SearchFragment;
import com.vallenex.itvfusion.tv.yourtv.settings.ParentalFragment;
import com.vallenex.itvfusion.tv.yourtv.shared.BaseTvActivity;
import com.vallenex.itvfusion.tv.yourtv.tv.EpgView;
import com.vallenex.itvfusion.tv.yourtv.tv.LiveSeasonsFragment;
import com.vallenex.itvfusion.tv.yourtv.watchwithme.WatchWithMeFragment;
import com.vallenex.itvfusion.tv.yourtv.watchwithme.WwmHelper;
import com.vallenex.itvfusion.tv.yourtv.watchwithme.WwmInfo;
import com.vallenex.itvfusion.tv.yourtv.widget.FullscreenOverlayInfoView;
import com.vallenex.itvfusion.tv.yourtv.widget.KeypadChannelSwitchView;

import java.util.List;

public class SingleActivity extends BaseTvActivity implements ItvSession.CredentialsProvider, Promise.Hopeful, ActionListener, SessionExpireListener, PlaybackHandler.ParentalChecker, PlaybackFragment.PlaybackDelegate, KeypadChannelSwitchView.Callbacks, TrackingDataManager.StreamStatusListener, ConnectionListener, OnResyncCommandReceivedListener, SearchFragment.Callbacks, EpgView.EpgNavigationListener, OnVoiceCommandReceivedListener, RemoteKeyEmulator, UxByService.ResyncContext {

    private ItvSession session;
    private PlaybackFragment playbackFragment;
    private boolean saveEachPassword;
    private ViewAnimator viewSwitcher;
    private ViewGroup mainContainer;
    private ViewGroup secondaryContainer;
    private ViewGroup adContainer;
    private int bgTranslucent;
    private int bgOpaque;
    private int fullscreenBackStackEntryCount = 0;
    private boolean isAnonymousLogin = false;
    private boolean goBackToFullscreen;
    private FullscreenOverlayInfoView overlayInfoView;
    private FullScreenPlaybackInfo fullScreenInfoFragment;
    private String bingeMovieUri;
    private AdsPlayerController adsPlayerController;
    private boolean forceAiOnFullscreen = true;
    private Triple<Long, Long, Long> lastPlayedAdStats;
    private ManagerHolder managers;
    private AiCompanionFragment aiCompanionFragment;
    private boolean mIsPresentingFragment;

    private static CommonInfo getParentModel(CommonInfo info) {
        // Only a SingleRecording has a parent model here. Every other type yields null.
        if (info instanceof SingleRecording) {
            return ((SingleRecording) info).getParentSeason();
        }
        return null;
    }

    public static void setIntentExtras(Intent destination, CommonInfo info, String fragmentTag, int notificationId) {
        destination.putExtra("movie_details", info);
        destination.putExtra("SingleActivity.details_type", fragmentTag);
        destination.putExtra("NotificationId", notificationId);
        // info must be non-null, because its type is read here.
        destination.putExtra("EXTRA_IS_TV_OBJECT", info.getType().isTVObject());
        // Only single recordings carry a parent season. For other types the extra is null.
        destination.putExtra("movie_parent", getParentModel(info));
    }

    private static boolean isSearchableStripe(Stripe stripe) {
        // Null stripes and stripes without a root category are not searchable.
        return stripe != null && stripe.category.getRoot() != null && stripe.category.getRoot().isSearchable();
    }

    public void requestWatchWithMe(WwmInfo info) {
        WwmHelper.setWwmInfo(info);
        String wwmUrl = WwmHelper.createUrl();
        // With an empty URL nothing happens, and playback keeps running.
        if (!TextUtils.isEmpty(wwmUrl)) {
            disableInappPip(true);
            // Playback is stopped before the Watch With Me screen is shown over it.
            playbackFragment.stopPlayback(false, new ExtraStopPlaybackParams(2));
            presentFragment(WatchWithMeFragment.newInstance(wwmUrl), "WatchWithMeFragment");
        }
    }

    public static void presentDetails(Activity fromActivity, CommonInfo info, int notificationId, boolean isLiveProgram) {
        presentDetails(fromActivity, info, notificationId, getDetailsType(info, isLiveProgram));
    }

    public boolean isParentallyLocked(CommonInfo info) {
        // For a non-null info, the result is just info.isRestricted(). For a null info, the result
        // is the parental manager's global lock state.
        return (info == null || info.isRestricted()) && (info != null || this.managers.parental.isLocked());
    }

    public Promise<CommonInfo> unlockParental(CommonInfo info) {
        if (!isParentallyLocked(info)) {
            return Promise.forValue(info);
        }
        if (!isFragmentWithTagShown("UnlockParentalFragment")) {
            ParentalFragment fragment = ParentalFragment.newInstance(info);
            // The unlock screen is presented on a later turn of the playback view's message queue.
            // The promise is returned right away, before the fragment is on screen.
            this.playbackFragment.getView().post(() -> presentFragment(fragment, "UnlockParentalFragment"));
            return fragment.getUnlockPromise();
        }
        // If an unlock screen is already up, callers reuse its promise instead of stacking a
        // second prompt, so they all resolve on one unlock.
        return ((ParentalFragment) this.getSupportFragmentManager().findFragmentByTag("UnlockParentalFragment")).getUnlockPromise();
    }

    //checks if the currently presented information detail is already for the same content as the given param
    private boolean isDisplayingSameContent(String uri) {
        // A null or empty URI never counts as the same content.
        if (TextUtils.isEmpty(uri)) {
            return false;
        }
        Fragment currentDetailScreen = getSupportFragmentManager().findFragmentById(R.id.secondary);
        // Only the plain details screen can match. Any other fragment in the secondary container
        // returns false.
        if (currentDetailScreen instanceof VideoDetailsFragment) {
            return ((VideoDetailsFragment) currentDetailScreen).isDisplayingSameContent(uri);
        }
        return false;
    }

    public static void presentDetails(Activity fromActivity, final CommonInfo video, final int notificationId, String fragmentTag) {
        if (video == null) {
            return;
        }
        if (fragmentTag == null) {
            fragmentTag = getDetailsType(video, false);
        }
        if (fromActivity instanceof SingleActivity) {
            final SingleActivity singleActivity = (SingleActivity) fromActivity;
            final String finalDetailsType = fragmentTag;
            singleActivity.hope(singleActivity.unlockParental(video))
                    .subscribe(new Promise.UICallback<CommonInfo>(fromActivity) {
                        @Override
                        protected void onArrival(CommonInfo value) {
                            // the same details are already presented, so only bring them back to view
                            if ("VideoDetailsFragment".equals(finalDetailsType) && singleActivity.isDisplayingSameContent(video.getContentId())) {
                                singleActivity.showSecondaryView();
                                if (singleActivity.goBackToFullscreen) {
                                    // The existing screen is reused and no fragment is pushed, so
                                    // the fullscreen entry count is lowered by one instead.
                                    singleActivity.setFullscreenBackStackEntryCount(singleActivity.fullscreenBackStackEntryCount - 1);
                                }
                            } else {
                                singleActivity.presentDetailsFragment(video, finalDetailsType);
                            }
                        }

                        @Override
                        protected void onError(Exception e) {
                            // nothing to do, just ignore
                        }
                    });
        } else {
            Intent presentIntent = new Intent(fromActivity, SingleActivity.class);
            setIntentExtras(presentIntent, video, fragmentTag, notificationId);
            fromActivity.startActivity(presentIntent);
        }
    }

    private static String getDetailsType(CommonInfo info, boolean isLiveProgram) {
        String detailsType = null;
        // Checks run in order and the first match wins. A VOD asset counts as a series when it has
        // a non-empty series URI. Live programs always get the plain details screen.
        if (info instanceof ItvVodSeriesObject || (info instanceof VodAsset && !TextUtils.isEmpty(((VodAsset) info).getSeriesUri()))) {
            detailsType = isLiveProgram ? "VideoDetailsFragment" : "VodSeriesFragment";
        } else if (info instanceof ItvTvSeasonItemObject || info instanceof SeasonRecording) {
            detailsType = isLiveProgram ? "VideoDetailsFragment" : "LiveSeasonsFragment";
        } else if (info instanceof ItvParentObject) {
            detailsType = "VodFiltersFragment";
        } else if (info instanceof ItvSmartHighlightObject) {
            detailsType = "SmartHighlightHome";
        }
        // This never returns null and falls back to the plain details screen.
        return detailsType == null ? "VideoDetailsFragment" : detailsType;
    }

    public void presentSearch(String query, String searchFilters) {
        presentSearch(query, null, searchFilters);
    }

    public void presentSearch(String query, ItvObjectType type, String searchFilters) {
        Bundle args = new Bundle();
        args.putString("query", query);
        // query_type is added only when a type is given.
        if (type != null) {
            args.putString("query_type", type.name());
        }
        args.putString("search_filters", searchFilters);
        SearchFragment searchFragment = new SearchFragment();
        searchFragment.setArguments(args);
        presentFragment(searchFragment, "SearchFragment");
    }

    public Fragment getVisibleFragment() {
        List<Fragment> fragments = getSupportFragmentManager().getFragments();
        if (fragments != null) {
            // This returns the first visible fragment in the manager's list order, or null when
            // none is visible.
            for (Fragment fragment : fragments) {
                if (fragment != null && fragment.isVisible()) {
                    return fragment;
                }
            }
        }
        return null;
    }

    private void presentDetailsFragment(CommonInfo info, String tag) {
        Fragment fragment = null;
        boolean isLiveInfoType = info.getType().isTVObject();
        Bundle args = VideoDetailsFragment.makeArguments(info, getParentModel(info), isLiveInfoType);
        // tag must be non-null, because a switch on a null String throws. presentDetails always
        // fills it from getDetailsType, which never returns null.
        switch (tag) {
            case "LiveSeasonsFragment":
                    fragment = new LiveSeasonsFragment();
                    break;
            case "VodSeriesFragment":
                    fragment = new VodSeriesFragment();
                    break;
            case "SmartHighlightHome":
                // An existing smart-highlight screen gets the new arguments and replaces the
                // current one without adding a back-stack entry.
                fragment = getSupportFragmentManager().findFragmentByTag("SmartHighlightHome");
                if (fragment != null) {
                    fragment.setArguments(args);
                    presentFragmentNoBackstack(fragment, tag);
                    return;
                } else {
                    // Here fragment stays null, so nothing further is committed below.
                    showSmartHighlightFragment(info);
                }
                break;
            case "VideoDetailsFragment":
            default:
                fragment = new VideoDetailsFragment();
                break;
        }
        if (fragment != null) {
            fragment.setArguments(args);
            presentFragment(fragment, tag);
        }
    }

    private void presentGOPFragment(Stripe stripe, String tag, String searchFilters) {
        if (stripe != null) {
            presentFragment(VodFiltersFragment.newInstance(stripe, searchFilters), tag);
        }
    }

    public void presentFragment(Fragment fragment, String tag) {
        presentFragment(fragment, tag, true);
    }

    public void presentFragmentNoBackstack(Fragment fragment, String tag) {
        presentFragment(fragment, tag, false);
    }

    public void presentFragment(Fragment fragment, String tag, boolean addToBackstack) {
        FragmentManager fm = getSupportFragmentManager();
        // commit() only schedules the transaction. The flag is set only for the length of this
        // call, not until the fragment is attached.
        this.mIsPresentingFragment = true;
        FragmentTransaction transaction = fm.beginTransaction().replace(R.id.secondary, fragment, tag);
        if (addToBackstack) {
            // The back-stack entry name equals the tag, which is what getTopFragmentName reads.
            transaction.addToBackStack(tag);
        }
        transaction.commit();
        showSecondaryView();
        this.mIsPresentingFragment = false;
    }

    public void stopPlayback() {
        playbackFragment.stopPlayback();
    }

    public void clearRetainedTracks() {
        TrackSelectionHelper.clearRetainedTracks();
    }

    private void clearAIContent() {
        if (managers != null && managers.aiChatManager != null) {
            if (aiCompanionFragment != null) {
                aiCompanionFragment.clearChat();
            }
            managers.aiChatManager.clearData(true);
        }
    }

    public void startPlaybackFromBinge(CommonInfo info, int targetBookmark, PlayMode playMode) {
        startPlayback(this, info, targetBookmark, playMode, false, -1, false, null, PlaybackOrigin.FROM_BINGE);
        // This must run after startPlayback, because the static startPlayback clears bingeMovieUri
        // when called from a SingleActivity. Swapping the two lines would wipe the URI that was
        // just stored.
        bingeMovieUri = info.getUri();
        ItvLog.d("SingleActivity", "startPlaybackFromBinge() uri: " + bingeMovieUri);
    }

    public static void startPlayback(Context context, CommonInfo info, int targetBookmark, PlayMode playMode) {
        startPlayback(context, info, targetBookmark, playMode, false, -1, false, null);
    }

    public static void startPlayback(Context context, CommonInfo info, int targetBookmark, PlayMode playMode, PlaybackOrigin playbackOrigin) {
        startPlayback(context, info, targetBookmark, playMode, false, -1, false, null, playbackOrigin);
    }

    public static void startPlayback(Context context, CommonInfo info, int targetBookmark, PlayMode playMode, boolean isSpecialPlayback, int bookmarkAdjustment, boolean clientHelpedResumeSelect, ExtraStartPlaybackParams extraStartPlaybackParams) {
        startPlayback(context, info, targetBookmark, playMode, isSpecialPlayback, bookmarkAdjustment, clientHelpedResumeSelect, extraStartPlaybackParams, null);
    }

    public static void startPlayback(Context context, CommonInfo info, int targetBookmark, PlayMode playMode, boolean isSpecialPlayback, int bookmarkAdjustment, boolean clientHelpedResumeSelect, ExtraStartPlaybackParams extraStartPlaybackParams, PlaybackOrigin playbackOrigin) {
        ItvSession itvSession = ItvSession.getInstance();
        // Anonymous sessions get the anonymous login screen instead of playback, but only when
        // called from a SingleActivity. From other contexts, playback proceeds.
        if (itvSession.getSessionData() != null && itvSession.getSessionData().isAnonymousLogin() && context instanceof SingleActivity) {
            ((SingleActivity) context).showAnonymousLoginFragment(android.R.id.content);
            return;
        }
        final Intent intent = new Intent(context, SingleActivity.class);
        // playMode must be non-null, because its name() is stored in the intent.
        setPlayback("startPlayback()", intent, info, targetBookmark, playMode.name(), extraStartPlaybackParams, isSpecialPlayback, bookmarkAdjustment, clientHelpedResumeSelect, playbackOrigin);

        if (context instanceof SingleActivity) {
            final SingleActivity singleActivity = (SingleActivity) context;
            singleActivity.bingeMovieUri = null;
            Intent launchIntent = singleActivity.getIntent();
            if (launchIntent != null) {
                // Data and flags are copied from the launch intent. The intent is then delivered
                // straight to onNewIntent rather than starting the activity again.
                intent.setData(launchIntent.getData());
                intent.setFlags(launchIntent.getFlags());
            }
            singleActivity.onNewIntent(intent);
        } else {
            if (!(context instanceof Activity)) {
                // A non-Activity context can only start an activity in a new task.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            }
            context.startActivity(intent);
        }
    }

    @Override
    public void release() {
        resyncImmediate();
    }

    @Override
    public void migrationRelease() {
        // Login state is read before logout() and restored after it, so a logged-in user stays
        // flagged as logged in across the migration.
        boolean wasLoggedIn = isLoggedIn(this);

        if (managers != null) {
            ItvLog.d("SingleActivity", "migrationRelease, new migrated accountId=" + managers.sessionData.getAccountId());
            UserAccountObject account = managers.itvSession.getUsers().getCurrentAccount(managers.sessionData.getAccountId());
            if (account != null) {
                ItvLog.d("SingleActivity", "migrationRelease, will call updateLastLoggedUser for, " + account);
                // The last-logged user is recorded with the migrated account id before logout
                // runs.
                LoginUtils.updateLastLoggedUser(getLoginPreferences(), managers.users, account, null, saveEachPassword);
            }
        }

        logout(false, false, false);
        if (wasLoggedIn) {
            LoginUtils.setLoggedIn(getLoginPreferences(), true);
        }
        initiateLogin(true);
    }


    private void startPlayback(final boolean isSpecialPlayback, final boolean clientHelpedResumeSelect) {
        ItvLog.d("SingleActivity", "startPlayback()");
        hope(session.home()).subscribe(new Promise.UICallback<ManagerHolder>(this) {
            @Override
            protected void onArrival(ManagerHolder value) {
                // The request is dropped when the session has playback turned off. Errors from
                // home() are ignored as well.
                if (value.sessionData.hasPlayback()) {
                    onPlaybackRequested(clientHelpedResumeSelect);
                    fullScreenInfoFragment.updatePlayable(isSpecialPlayback);
                } else {
                    ItvLog.d("SingleActivity", "Playback feature disabled! Ignoring playback request!");
                }
            }

            @Override
            protected void onError(Exception error) {
                // nothing to do
            }
        });
    }

    public boolean hasPlayback() {
        return playbackFragment.isActive();
    }

    public AdsPlayerController getAdsPlayerController() {
        return adsPlayerController;
    }

    public Promise<AdsPlayerControllerBase.AdsFinishStatus> requestAndPlayAd(String url, final AdsPlayerControllerBase.Listener onAdsFinished) {
        // This remembers which child was showing, so the same view can be restored once the ad
        // ends.
        final int whichChild = viewSwitcher.getDisplayedChild();

        bringPlaybackToFront();
        // Any previous ad controller is torn down and its stats are dropped before a new one takes
        // the container.
        destroyAdsPlayerController(false);
        lastPlayedAdStats = null;
        adsPlayerController = AdsPlayerController.create(adContainer, playbackFragment.getPlayer());
        fullScreenInfoFragment.updateNotLiveTvIconVisibility();
        if (overlayInfoView != null) {
            overlayInfoView.post(fullScreenInfoFragment::forceHideScheduleInfoIfPresented);
        }

        AdsHelper.setPlaying(true);

        return adsPlayerController.requestAndPlayAd(url, new AdsPlayerControllerBase.Listener() {
            @Override
            public void onAdsFinished(AdsPlayerControllerBase.AdsFinishStatus status) {
                ItvLog.d("SingleActivity", "AdsPlayer finished (status: %s) (listener: %s)", status, onAdsFinished);

                // The playing flag is cleared for every finish status, including DISCARDED.
                AdsHelper.setPlaying(false);
                // A DISCARDED ad leaves the displayed child as it is. Every other status switches
                // back to the child remembered before the ad.
                if (status != AdsPlayerControllerBase.AdsFinishStatus.DISCARDED) {
                    setDisplayedChild(whichChild);
                }
                if (onAdsFinished != null) {
                    // Ad stats are captured only when a listener was passed, otherwise
                    // lastPlayedAdStats stays null. They must be read before
                    // destroyAdsPlayerController below.
                    lastPlayedAdStats = Triple.of(adsPlayerController.getSavedPosition(), adsPlayerController.getDuration(), adsPlayerController.getSkipPosition());
                    onAdsFinished.onAdsFinished(status);
                }
                destroyAdsPlayerController(false);
                // The icon is updated again 250 ms after the controller is destroyed.
                viewSwitcher.postDelayed(() -> fullScreenInfoFragment.updateNotLiveTvIconVisibility(), 250);
            }

            @Override
            public void onAdsFocusRequested() {
                // Focus goes to the ad only while playback is in front and a controller still
                // exists.
                if (isPlaybackToFront() && adsPlayerController != null) {
                    adsPlayerController.focusAd();
                }
            }
        });
    }

    public void bringPlaybackToFront() {
        ItvLog.d("SingleActivity", "bringPlaybackToFront() isAutoPlay: " + isAutoPlay());
        if (!isPlaybackToFront()) {
            // Child 2 is the one used when bringing playback to the front.
            setDisplayedChild(2);
        }
        // The AI companion opens automatically, except while the trickplay tooltip for it should
        // be shown.
        if (forceAiOnFullscreen() && managers.aiChatManager != null && managers.aiChatManager.isAiManagerInitialized() && !playbackFragment.shouldShowAiTrickplayTooltip()) {
            showAiCompanionFragment(false, false, "Automatic");
        }
    }

    public void showNavigation() {
        if (isDetailsInfoShown()) {
            // Over a details screen the secondary background is cleared. Otherwise the main
            // background is translucent while playback is active and opaque when it is not.
            secondaryContainer.setBackgroundColor(Color.TRANSPARENT);
        } else {
            mainContainer.setBackgroundColor(hasPlayback() ? bgTranslucent : bgOpaque);
            secondaryContainer.setBackgroundColor(ResourcesCompat.getColor(getResources(), R.color.common_background_secondary_translucent_playback, null));
        }
        if (isAiCompanionVisible()) {
            hideAiCompanionFragment("RCU_Button", false);
        }
        // With nothing in the secondary container, child 0 is shown. Otherwise the secondary view
        // (child 1) is shown.
        if (getSupportFragmentManager().findFragmentById(R.id.secondary) == null) {
            ItvLog.d("SingleActivity", "showNavigation() hasPlayback(): " + hasPlayback());
            setDisplayedChild(0);
        } else {
            showSecondaryView();
        }
    }

    private void showSecondaryView() {
        ItvLog.d("SingleActivity", "showSecondaryView()");
        setDisplayedChild(1);
    }

    private boolean isDetailsInfoShown() {
        return isFragmentWithTagShown("VideoDetailsFragment");
    }

    private boolean isSmartHighlightShown() {
        return isFragmentWithTagShown("SmartHighlightHome");
    }

    private String getTopFragmentName() {
        String backStackName = null;
        FragmentManager fragmentManager = getSupportFragmentManager();
        if (fragmentManager.getBackStackEntryCount() > 0) {
            FragmentManager.BackStackEntry entry = fragmentManager.getBackStackEntryAt(fragmentManager.getBackStackEntryCount() - 1);
            backStackName = entry.getName();
        }
        // This never returns null. An empty back stack or an unnamed entry gives "".
        return backStackName == null ? "" : backStackName;
    }
}
