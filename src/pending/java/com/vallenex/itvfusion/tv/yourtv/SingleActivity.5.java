package com.vallenex.itvfusion.tv.yourtv;
import android.app.SearchManager;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import androidx.annotation.IdRes;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.leanback.app.GuidedStepSupportFragment;
import com.vallenex.android.ConnectionListener;
import com.vallenex.android.ItvCommonObject;
import com.vallenex.android.ItvSession;
import com.vallenex.android.SessionExpireListener;
import com.vallenex.android.UxByService;
import com.vallenex.android.analytics.AnalyticsEventListener;
import com.vallenex.android.backoffice.TrackingDataManager;
import com.vallenex.android.backoffice.UserAccountObject;
import com.vallenex.android.constants.ItvObjectType;
import com.vallenex.android.interfaces.CommonInfo;
import com.vallenex.android.interfaces.OnResyncCommandReceivedListener;
import com.vallenex.android.interfaces.OnVoiceCommandReceivedListener;
import com.vallenex.android.interfaces.RemoteKeyEmulator;
import com.vallenex.android.multiscreen.StbManager;
import com.vallenex.android.utils.ItvLog;
import com.vallenex.android.utils.SharedUtils;
import com.vallenex.android.utils.async.Promise;
import com.vallenex.android.utils.async.Throttler;
import com.vallenex.itvfusion.tv.yourtv.aicompanion.AiCompanionFragment;
import com.vallenex.itvfusion.tv.yourtv.inactivity.StreamSaverActivityHelper;
import com.vallenex.itvfusion.tv.yourtv.login.AccountListFragment;
import com.vallenex.itvfusion.tv.yourtv.player.ExtraStartPlaybackParams;
import com.vallenex.itvfusion.tv.yourtv.player.PlaybackFragment;
import com.vallenex.itvfusion.tv.yourtv.player.PlaybackHandler;
import com.vallenex.itvfusion.tv.yourtv.player.PlaybackOrigin;
import com.vallenex.itvfusion.tv.yourtv.recommendation.UpdateWatchNextService;
import com.vallenex.itvfusion.tv.yourtv.search.SearchFragment;
import com.vallenex.itvfusion.tv.yourtv.settings.LiveAutotuneHelper;
import com.vallenex.itvfusion.tv.yourtv.settings.ProfileSettingsFragment;
import com.vallenex.itvfusion.tv.yourtv.settings.RatingsFragment;
import com.vallenex.itvfusion.tv.yourtv.shared.BaseTvActivity;
import com.vallenex.itvfusion.tv.yourtv.tv.EpgView;
import com.vallenex.itvfusion.tv.yourtv.watchwithme.WatchWithMeFragment;
import com.vallenex.itvfusion.tv.yourtv.widget.FullscreenOverlayInfoView;
import com.vallenex.itvfusion.tv.yourtv.widget.KeypadChannelSwitchView;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

public class SingleActivity extends BaseTvActivity implements
        ItvSession.CredentialsProvider,
        Promise.Hopeful,
        ActionListener,
        SessionExpireListener,
        PlaybackHandler.ParentalChecker,
        PlaybackFragment.PlaybackDelegate,
        KeypadChannelSwitchView.Callbacks,
        TrackingDataManager.StreamStatusListener,
        ConnectionListener,
        OnResyncCommandReceivedListener,
        SearchFragment.Callbacks,
        EpgView.EpgNavigationListener,
        OnVoiceCommandReceivedListener,
        RemoteKeyEmulator,
        UxByService.ResyncContext {

    private List<UserAccountObject> users = null;
    private boolean enableAssistedLogin;
    private String anonymousToken;
    private boolean skipAnonymousLogin;
    private AnalyticsEventListener analyticsListener;
    private boolean isKeyCodeComingFromOutsideApp = false;
    /**
     * Back-stack depth recorded for fullscreen playback. Back returns to fullscreen only when
     * exactly one entry sits above it.
     */
    private int fullscreenBackStackEntryCount = 0;
    private Throttler mUpdateWatchNext = new Throttler("Update Watch Next", () -> UpdateWatchNextService.scheduleSyncingWatchNext(this), 10, TimeUnit.SECONDS);
    private boolean skipNavigateHomeKeyWhenAppWasInBackground = false;
    /**
     * Bound to the looper of the thread that creates the activity.
     */
    private Handler handler = new Handler();
    private boolean wasStopped = true;
    private boolean isRestarting = false;
    private AiCompanionFragment aiCompanionFragment;
    private FullscreenOverlayInfoView overlayInfoView;
    private boolean showAiOnGoBackToFullscreen;
    private boolean goBackToFullscreen;
    private long dataCleanupInactivityIntervalMillis;
    private KeypadChannelSwitchView mKeypadChannelSwitchView;
    private PlaybackFragment playbackFragment;
    private final int RESTART_AFTER = AndroidTvApp.getInstance().getResources().getInteger(R.integer.restart_after);
    private boolean mNeedRestart = false;
    private boolean mResetPlaybackOnActivityRecreate = false;
    private Runnable mRestartAutoplayRunnable = this::restartAutoplay;
    private Runnable mCleanupDataRunnable = this::cleanupData;
    private Promise.Holder hopes = null;
    private boolean mIsPresentingFragment;
    private ItvSession session;
    private StreamSaverActivityHelper streamSaverActivityHelper;

    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        logIntent(intent);
        CommonInfo infoFromIntent = intent.getParcelableExtra("movie_details");
        setIntent(intent);
        // The new intent is stored before the restart check, so a restart that is already pending
        // still picks up its playback extras through getIntent().
        if (isRestartingOrWillRestart()) {
            ItvLog.d("SingleActivity", "onNewIntent, isRestartingOrWillRestart return!");
            return;
        }
        // Posted rather than run inline, so the work happens after onNewIntent returns. Only the
        // first matching branch runs, so an intent that carries movie_details never falls through
        // to the play, recommendation or search branches.
        Promise.HANDLER.post(() -> {
            if (infoFromIntent != null) {
                String detailsType = intent.getStringExtra("SingleActivity.details_type");
                presentDetails(this, infoFromIntent, intent.getIntExtra("NotificationId", -1), detailsType);
            } else if (intent.hasExtra("movie_play")) {
                // An intent that has a movie_play key holding null matches this branch and does
                // nothing, so it also skips the branches below.
                if (intent.getParcelableExtra("movie_play") != null) {
                    startPlayback(true, intent.getBooleanExtra("SingleActivity.auto_play", false));
                }
            } else if ("launcher_recommendation".equals(intent.getAction())
                && intent.hasExtra("launcher_recommendation_movie_uri")) {
                tryCloseAccountsListOnTop();
                showDetailsFromRecommendation(intent);
            } else if (Intent.ACTION_SEARCH.equals(intent.getAction())) {
                ItvObjectType type = ItvObjectType.valueOfOpt(intent.getStringExtra("query_type"));
                presentSearch(intent.getStringExtra(SearchManager.QUERY), type, null);
            }
        });
    }

    public boolean handleIntentWithKeyCode(Intent data) {
        KeyEvent keyEvent = IntentWithKeyCodeHelper.getKeyEventFromIntent(data, 0);
        ItvLog.d("SingleActivity", "handleIntentWithKeyCode() (data: %s) (keyEvent: %s)", data, keyEvent);
        boolean handled = keyEvent != null && emulateKey(keyEvent.getKeyCode());
        // The flag is cleared whether or not the key was handled.
        isKeyCodeComingFromOutsideApp = false;
        if (handled) {
            // A handled intent is replaced with an empty one, so later reads of getIntent()
            // (onStart, a restart) do not replay the key.
            setIntent(new Intent());
        }
        return handled;
    }

    private void showDetailsFromRecommendation(Intent intent) {
        final String uri = intent.getStringExtra("launcher_recommendation_movie_uri");
        if (!TextUtils.isEmpty(uri)) {
            // load the full details from the backend instead of using the bare uri
            CommonInfo info = new ItvCommonObject();
            info.setUri(uri);
            hope(session.home().alsoPromise(home -> home.edge.getDetailsPromise(info), null))
                    .subscribe(new Promise.UICallback<CommonInfo>(this) {
                @Override
                protected void onArrival(CommonInfo details) {
                    // The copy keeps the launcher action and extras. Because movie_details is now
                    // set, onNewIntent takes the details branch and does not load the
                    // recommendation again.
                    Intent newIntent = new Intent(intent);
                    newIntent.putExtra("movie_details", details);
                    SingleActivity.this.onNewIntent(newIntent);
                }

                @Override
                protected void onError(Exception e) {
                    ItvLog.w("SingleActivity", "Failed getting detailed info");
                }
            });
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Only the playback extras of the current intent survive recreation, and the position is
        // replaced by -2.
        setPlayback(outState, getIntent());
    }

    @Override
    public void onBackPressed() {
        // Back is consumed by the first layer that takes it, in this order: AI companion, info
        // overlay, return to fullscreen, WatchWithMe, BackNavigation fragment, home, guidance,
        // keypad, playback, then guided steps.
        if (aiCompanionFragment != null) {
            if (aiCompanionFragment.isVisible()) {
                aiCompanionFragment.hide("RCU_Back", true);
                return;
            }
            if (aiCompanionFragment.isAdPlaying()) {
                showAiOnGoBackToFullscreen(true);
            }
        }
        if (overlayInfoView != null && overlayInfoView.isShowing()) {
            overlayInfoView.hide(false);
            return;
        }
        FragmentManager supportFragmentManager = getSupportFragmentManager();
        int backStackEntryCount = getSupportFragmentManager().getBackStackEntryCount();
        // Returns to fullscreen only when exactly one entry sits above the count recorded for
        // fullscreen. For example, a recorded count of 2 matches only when the back stack holds 3
        // entries.
        if (goBackToFullscreen && backStackEntryCount == fullscreenBackStackEntryCount + 1 && playbackFragment != null && playbackFragment.isActive()) {
            // The flag is set only while the synchronous pop runs. The immediate pop must finish
            // before playback is brought to the front.
            mIsPresentingFragment = true;
            supportFragmentManager.popBackStackImmediate();
            mIsPresentingFragment = false;
            bringPlaybackToFront();
            if (showAiOnGoBackToFullscreen && hasPlayback()) {
                // The AI companion is shown again after a 500 ms delay, but only when an ad was
                // playing as the companion was dismissed earlier in this back press.
                showAiCompanionFragmentWithDelay(true, false, "RCU_Back", 500);
            } else {
                playbackFragment.showControlsOverlay(false);
            }
            return;
        }
        Fragment topFragment = getTopFragment();

        if (topFragment instanceof WatchWithMeFragment) {
            disableInappPip(false);
            ((WatchWithMeFragment) topFragment).onBackPressed();
            return;
        }

        if (topFragment instanceof BackNavigation) {
            if (((BackNavigation) topFragment).handleBackKey()) {
                return;
            }
        }

        if (isMainViewToFront() && getHomeFragment() != null) {
            if (getHomeFragment().handleBackKey()) {
                return;
            }
        }

        if (GuidanceContainerFragment.removeInstance(this)) {
            analyticsListener.setRCCaptionsButtonPressed(false);
            return;
        }

        if (mKeypadChannelSwitchView.isVisible()) {
            mKeypadChannelSwitchView.setVisibility(View.GONE);
            return;
        }
        if (isPlaybackToFront() && !isShowingAiOnboarding()) {
            onPlaybackBackPressed();
            return;
        }

        GuidedStepSupportFragment guidedStep = GuidedStepSupportFragment.getCurrentGuidedStepSupportFragment(supportFragmentManager);
        int backStackEntry = supportFragmentManager.getBackStackEntryCount();
        boolean hasAccount = session.getUsers().getAccounts() != null && !session.getUsers().getAccounts().isEmpty();
        if (guidedStep instanceof ProfileSettingsFragment) {
            finishGuidedStepFragments();
            Fragment accountsList = getSupportFragmentManager().findFragmentById(R.id.main);
            if (accountsList instanceof AccountListFragment) {
                ((AccountListFragment) accountsList).reloadUserDataOnEdit();
            }
            return;
        } else if (guidedStep instanceof RatingsFragment) {
            // back to parent PlaybackFragment
            if (hasPlayback()) {
                Promise.HANDLER.post(() -> getFullScreenInfoFragment().recheckParental(getCurrentPlayback(), false));
            }
        } else if (guidedStep != null && backStackEntry == 1) {
            if (!hasAccount && !TextUtils.isEmpty(anonymousToken)) {
                finishGuidedStepFragments();
                showAnonymousLoginFragment(R.id.main);
                return;
            } else if (enableAssistedLogin) {
                finishGuidedStepFragments();
                showAssistedLoginLaunchFragment("", R.id.main);
                return;
            }
        } else if (backStackEntry == 0 && playbackFragment != null && playbackFragment.isActive() && !isShowingAiOnboarding()) {
            if (!exitApplication()) {
                startPlayback(false, false);
                return;
            }
        }
        super.onBackPressed();
    }

    public void performBackPressed() {
        // Posted so it runs after the current event finishes. It calls the base handler directly
        // and skips this class's whole back chain.
        handler.post(super::onBackPressed);
    }

    public Fragment getTopFragment() {
        List<Fragment> fragments = getSupportFragmentManager().getFragments();
        // Returns the last fragment the manager lists, or null when there is none.
        if (fragments.size() > 0) {
            return fragments.get(fragments.size() - 1);
        }
        return null;
    }

    public FragmentTransaction beginTransaction(Fragment fragment, String TAG, boolean addToBackStack) {
        return beginTransaction(R.id.main, fragment, TAG, addToBackStack);
    }

    public FragmentTransaction beginTransaction(@IdRes int containerViewId, Fragment fragment, String TAG, boolean addToBackStack) {
        ItvLog.d("SingleActivity", String.format(Locale.US, "beginTransaction() (TAG: %s) (fragment: %s) (addToBackStack: %s)", TAG, fragment, addToBackStack));
        FragmentManager fragmentManager = getSupportFragmentManager();
        if (TAG != null) {
            // Any back-stack entries named TAG are popped first, including the entry itself, so
            // the same screen is not stacked twice. With a null TAG nothing is popped and the
            // entry is added unnamed.
            fragmentManager.popBackStack(TAG, FragmentManager.POP_BACK_STACK_INCLUSIVE);
        }

        FragmentTransaction tx = fragmentManager.beginTransaction();
        tx.replace(containerViewId, fragment, TAG);
        if (addToBackStack) {
            tx.addToBackStack(TAG);
        }

        // The transaction is returned without commit, and the caller must commit it.
        return tx;
    }

    @Override
    protected void onStart() {
        ItvLog.d("SingleActivity", "onStart");
        super.onStart();

        Intent intent = getIntent();
        SharedUtils.ThirdPartyAppEventHandler.onReturnFromThirdPartyApp(this, analyticsListener);
        if (intent != null && "content/home".equals(intent.getDataString()) ) {
            // The data is cleared so this home request is acted on only once.
            intent.setData(null);
            skipNavigateHomeKeyWhenAppWasInBackground = true;
        }
        isKeyCodeComingFromOutsideApp = getClass().getSimpleName().equalsIgnoreCase(AndroidTvApp.getInstance().getLastCreatedActivityName())
                && intent != null
                && intent.getDataString() != null;

        streamSaverActivityHelper.onStart();
        // Cancels the autoplay-restart timer started in onStop, because the activity is visible
        // again.
        Promise.HANDLER.removeCallbacks(mRestartAutoplayRunnable);
        scheduleDataCleanup(dataCleanupInactivityIntervalMillis);
        // mNeedRestart is set by restartAutoplay while the activity is stopped. The restart is
        // deferred to here so it happens on return to the foreground.
        if (mNeedRestart) {
            mNeedRestart = false;
            restartActivity();
        }
    }

    @Override
    protected void onStop() {
        ItvLog.d("SingleActivity", "onStop");
        wasStopped = true;
        session.setResyncCallback(null);
        hopes.drop();
        unsubscribeOldThinkStuffConfigurationPromise();
        SourcedListRow.removeRunnables();
        isKeyCodeComingFromOutsideApp = false;
        dismissEasPopup();
        // A restart calls finish(), which leads to onStop, so tracking and STB state are released
        // only on a real stop, not during a restart.
        if (!isRestarting) {
            try {
                if (playbackFragment != null && playbackFragment.isActive()) {
                    playbackFragment.updateBookmark();
                }
                TrackingDataManager.getInstance().releaseStream();
            } catch (InstantiationException e) {
                //noop
            }
            TrackingDataManager.release();
            StbManager.release();
        }
        if (isShowSwitchUsersScreenOnResumeEnabled()) {
            if (findAccountsListFragment() == null) { // accountslist not shown
                setSwitchUserTimer();
            }
        }
        streamSaverActivityHelper.onStop();
        // Armed last so that only a stop longer than RESTART_AFTER minutes marks the activity for
        // restart.
        startRestartAutoplayCounter();
        // Throttled to one Watch Next sync scheduling per 10 seconds.
        mUpdateWatchNext.poke();
        super.onStop();
    }

    private void initSavedUsers() {
        session.getUsers().initStoredAccounts();
        users = session.getUsers().getAccounts();
    }

    public void restartActivityAndForgetHome() {
        session.forgetHome(Promise.Amnesia.FULL);
        restartActivity();
    }

    public void restartActivity() {
        restartActivity(0);
    }

    public void restartActivity(int errorMsg) {
        if (!isFinishing()) {
            // Set before finish() so the onStop that follows skips releasing tracking and STB
            // state.
            isRestarting = true;
            finish();
            Intent intent = new Intent(this, getClass());
            // 0 means no error, and no args.error extra is added.
            if (errorMsg != 0) {
                intent.putExtra("args.error", errorMsg);
            }
            intent.putExtra("skip_anonymous", skipAnonymousLogin);
            // Playback extras are carried into the new activity unless an autoplay restart asked
            // for a reset. That reset flag is one-shot and cleared on every restart.
            if (!mResetPlaybackOnActivityRecreate) {
                setPlayback(intent, getIntent());
            }
            mResetPlaybackOnActivityRecreate = false;
            startActivity(intent);
        }
    }

    public boolean isRestartingOrWillRestart() {
        // Also true once finish() has been called, so late intents are ignored.
        return isRestarting || mNeedRestart || isFinishing();
    }

    public static void setPlayback(Intent intent, Bundle savedInstanceState) {
        // Bundle.getInt returns 0 for a missing NotificationId, where the Intent overloads use -1.
        // The movie_position read here is the -2 written by the Bundle overload.
        setPlayback("setPlayback in Intent from Bundle", intent,
                savedInstanceState.getParcelable("movie_play"),
                savedInstanceState.getInt("movie_position"),
                savedInstanceState.getString("playback_mode"),
                savedInstanceState.getParcelable("extra_start_playback_params"),
                savedInstanceState.getBoolean("can_purchase_item"),
                savedInstanceState.getInt("NotificationId"),
                savedInstanceState.getBoolean("SingleActivity.auto_play")
        );
    }

    public static void setPlayback(Intent intent, Intent data) {
        setPlayback("setPlayback in Intent from Intent", intent,
                data.getParcelableExtra("movie_play"),
                data.getIntExtra("movie_position", 0),
                data.getStringExtra("playback_mode"),
                data.getParcelableExtra("extra_start_playback_params"),
                data.getBooleanExtra("can_purchase_item", false),
                data.getIntExtra("NotificationId", -1),
                isAutoPlay(data)
        );
    }

    public static void setPlayback(String intentName, Intent intent, CommonInfo info, int position, String playMode, PlaybackOrigin origin) {
        // With no info, the extra params, purchase flag and notification id reset to null, false
        // and -1. The autoplay flag is still taken from the intent.
        setPlayback(intentName, intent, info, position, playMode,
                info != null ? intent.getParcelableExtra("extra_start_playback_params") : null,
                info != null && intent.getBooleanExtra("can_purchase_item", false),
                info != null ? intent.getIntExtra("NotificationId", -1) : -1,
                isAutoPlay(intent),
                origin);
    }

    public static void setPlayback(String intentName, Intent intent, CommonInfo info, int position, String playMode,
                                   ExtraStartPlaybackParams extra, boolean canPurchase, int notificationId, boolean autoPlay) {
        setPlayback(intentName, intent, info, position, playMode, extra, canPurchase, notificationId, autoPlay, null);
    }

    public static void setPlayback(String intentName, Intent intent, CommonInfo info, int position, String playMode,
                                   ExtraStartPlaybackParams extra, boolean canPurchase, int notificationId, boolean autoPlay,
                                   PlaybackOrigin origin) {
        // With no info, only the three movie keys are removed. The remaining extras are always
        // written, even when null or default.
        if (info != null) {
            intent.putExtra("movie_play", info);
            intent.putExtra("movie_position", position);
            intent.putExtra("playback_mode", playMode);
        } else {
            intent.removeExtra("movie_play");
            intent.removeExtra("playback_mode");
            intent.removeExtra("movie_position");
        }
        intent.putExtra("extra_start_playback_params", extra);
        intent.putExtra("can_purchase_item", canPurchase);
        intent.putExtra("NotificationId", notificationId);
        intent.putExtra("playback_origin", PlaybackOrigin.getName(origin));
        setAutoplay(intent, autoPlay);
        logPlayback(intentName, intent);
    }

    public static void setPlayback(Bundle outState, Intent intent) {
        outState.putParcelable("movie_play", intent.getParcelableExtra("movie_play"));
        // the position is not saved; -2 is stored in its place
        outState.putInt("movie_position", -2);
        outState.putString("playback_mode", intent.getStringExtra("playback_mode"));
        outState.putParcelable("extra_start_playback_params", intent.getParcelableExtra("extra_start_playback_params"));
        outState.putBoolean("can_purchase_item", intent.getBooleanExtra("can_purchase_item", false));
        outState.putInt("NotificationId", intent.getIntExtra("NotificationId", -1));
        outState.putBoolean("SingleActivity.auto_play", isAutoPlay(intent));
        logPlayback("setPlayback in Bundle", intent);
    }

    private void restartAutoplay() {
        // Runs once per stop. The restart itself happens in onStart, and only when live autotune
        // is enabled.
        Promise.HANDLER.removeCallbacks(mRestartAutoplayRunnable);
        if (LiveAutotuneHelper.Companion.enabled()) {
            ItvLog.d("SingleActivity", "restartAutoplay()");
            mNeedRestart = true;
            mResetPlaybackOnActivityRecreate = true;
        }
    }

    private void startRestartAutoplayCounter() {
        // The delay is RESTART_AFTER minutes in milliseconds. For example, 30 would give 1,800,000
        // ms.
        Promise.HANDLER.postDelayed(mRestartAutoplayRunnable, TimeUnit.MINUTES.toMillis(RESTART_AFTER));
    }

    private void scheduleDataCleanup(long delayMillis) {
        // A non-positive delay disables cleanup. Any pending cleanup is removed first, so at most
        // one is queued and each start pushes it back.
        if (delayMillis > 0) {
            ItvLog.d("SingleActivity", "scheduleDataCleanup() after: " + delayMillis);
            Promise.HANDLER.removeCallbacks(mCleanupDataRunnable);
            Promise.HANDLER.postDelayed(mCleanupDataRunnable, delayMillis);
        }
    }
}
