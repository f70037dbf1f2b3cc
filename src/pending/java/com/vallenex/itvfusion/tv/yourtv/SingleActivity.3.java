package com.vallenex.itvfusion.tv.yourtv;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.inputmethod.BaseInputConnection;
import android.widget.ViewAnimator;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import com.vallenex.android.ConnectionListener;
import com.vallenex.android.ItvSession;
import com.vallenex.android.ManagerHolder;
import com.vallenex.android.SessionExpireListener;
import com.vallenex.android.TrackUtils;
import com.vallenex.android.UxByService;
import com.vallenex.android.backoffice.TrackingDataManager;
import com.vallenex.android.backoffice.tv.EpgDataManager;
import com.vallenex.android.interfaces.CommonInfo;
import com.vallenex.android.interfaces.OnResyncCommandReceivedListener;
import com.vallenex.android.interfaces.OnVoiceCommandReceivedListener;
import com.vallenex.android.interfaces.PlayMode;
import com.vallenex.android.interfaces.RemoteKeyEmulator;
import com.vallenex.android.interfaces.TvChannel;
import com.vallenex.android.interfaces.TvChannelUnit;
import com.vallenex.android.models.PlayerAnalyticsSettingsStore;
import com.vallenex.android.multiscreen.EASListener;
import com.vallenex.android.multiscreen.EasController;
import com.vallenex.android.multiscreen.StbManager;
import com.vallenex.android.multiscreen.UIState;
import com.vallenex.android.utils.ItvLog;
import com.vallenex.android.utils.async.Promise;
import com.vallenex.itvfusion.tv.yourtv.eas.EASFragment;
import com.vallenex.itvfusion.tv.yourtv.home.HomeFragment;
import com.vallenex.itvfusion.tv.yourtv.inactivity.StreamSaverActivityHelper;
import com.vallenex.itvfusion.tv.yourtv.player.CustomPlayerAdapter;
import com.vallenex.itvfusion.tv.yourtv.player.PlaybackFragment;
import com.vallenex.itvfusion.tv.yourtv.player.PlaybackHandler;
import com.vallenex.itvfusion.tv.yourtv.search.SearchFragment;
import com.vallenex.itvfusion.tv.yourtv.shared.BaseTvActivity;
import com.vallenex.itvfusion.tv.yourtv.tv.EpgView;
import com.vallenex.itvfusion.tv.yourtv.widget.KeypadChannelSwitchView;

/**
 * Single host activity. It also reacts to EAS events by showing a popup, forcing audio and
 * restoring the pre-EAS screen and playback afterwards.
 */
public class SingleActivity extends BaseTvActivity implements
        ItvSession.CredentialsProvider, Promise.Hopeful,
        ActionListener, SessionExpireListener, PlaybackHandler.ParentalChecker, PlaybackFragment.PlaybackDelegate,
        KeypadChannelSwitchView.Callbacks, TrackingDataManager.StreamStatusListener, ConnectionListener,
        OnResyncCommandReceivedListener, SearchFragment.Callbacks, EpgView.EpgNavigationListener,
        OnVoiceCommandReceivedListener, RemoteKeyEmulator, UxByService.ResyncContext {

    /**
     * Created during construction, so it posts to the main looper.
     */
    private Handler handler = new Handler();
    /**
     * Static so the early-launch check holds across activity instances in the same process.
     */
    private static boolean earlyLaunchOnBootDetected;
    private ManagerHolder managers;
    private Promise<TvChannel[]> channelLineupPromise;
    private TvChannel[] channelLineup;
    private PlaybackFragment playbackFragment;
    private ViewAnimator viewSwitcher;
    private StreamSaverActivityHelper streamSaverActivityHelper;

    private EasController mEASController;
    private EASFragment mEASFragment;
    private UIState mPreEasState;
    private MediaPlayer mEasSoundPlayer;
    private EASListener mEasListener = new EASListener() {
        private String TAG = "SingleActivity.EASListener";

        // Capture the state only once per EAS episode, so repeated signal or switch events do not
        // overwrite it with EAS-time state. onEasStop clears it after restoring.
        private void initPreEasState() {
            if (mPreEasState == null) {
                mPreEasState = new UIState();
                CustomPlayerAdapter pa = getPlaybackFragment().getPlayerAdapter();
                mPreEasState.showText = pa.getShowText();
                mPreEasState.isPlayerMuted = pa.isMuted();
                mPreEasState.lastPlayable = getPlaybackFragment().getCurrentPlayback();
                mPreEasState.lastPlayMode = getPlaybackFragment().getCurrentPlayMode();
                mPreEasState.lastDisplayedChild = viewSwitcher.getDisplayedChild();
            }
        }

        private boolean isEasFragmentAdded() {
            // The instance must be attached and also findable by its tag in the fragment manager.
            return mEASFragment != null && mEASFragment.isAdded() && checkForEasFragmentById();
        }

        private boolean checkForEasFragmentById() {
            Fragment f = getSupportFragmentManager().findFragmentByTag("EASFragment");
            return f != null;
        }

        @Override
        public void onEasStart() {
            ItvLog.d(TAG, "onEasStart()");
            if (!isEasFragmentAdded()) {
                if (mEASFragment == null) {
                    mEASFragment = new EASFragment();
                    mEASFragment.setEASListener(this);
                    mEASFragment.setEasController(mEASController);
                    mEASFragment.setInfoVisibilityListener(playbackFragment); // delegate visibility to playback
                }
                // commitNow attaches the fragment synchronously, so the calls below already see it
                // added.
                getSupportFragmentManager().beginTransaction()
                        .add(R.id.activity_main_view, mEASFragment, "EASFragment")
                        .commitNow();
            }
            setChannelLineup(null);     // this is EAS popup, no need for epg
            refreshEpgFragment();
            updateEasPopup();
            streamSaverActivityHelper.onShowEasPopup();
        }

        @Override
        public void onEasSwitchToChannel(StbManager.EASCommand easCommand) {
            initPreEasState();

            CommonInfo channelInfo = easCommand.getEasChannel();
            // The EAS channel always starts live from position 0.
            startPlayback(SingleActivity.this, channelInfo, 0, PlayMode.LIVE);
            playbackUnmute();

            // in case the volume is below 70%, raise it to 70% so that EAS sound can be heard.
            AudioManager as = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
            int cur = as.getStreamVolume(AudioManager.STREAM_MUSIC);
            int max = as.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
            // Raise volume only when below 70% of max; max > 0 avoids dividing by zero. With max
            // 15 and cur 10, 10/15 ≈ 0.67 < 0.7, so volume is set to ceil(0.7 × 15) = 11.
            if(max>0 && 0.7f > (float)cur/max) {
                as.setStreamVolume(AudioManager.STREAM_MUSIC, (int) Math.ceil(0.7f*max), AudioManager.FLAG_SHOW_UI);
            }

            mEASFragment.switchToChannel();
        }

        @Override
        public void onEasSignal(StbManager.EASCommand easCommand) {
            initPreEasState();

            // turn show text off while the EAS signal is shown
            CustomPlayerAdapter pa = getPlaybackFragment().getPlayerAdapter();
            pa.setShowText(TrackUtils.ShowText.OFF);

            // Bring playback to the front only when it is active, so the signal is shown over it.
            if (playbackFragment.isActive()) {
                bringPlaybackToFront();
            }
            mEASFragment.signal(easCommand);
        }

        @Override
        public void onEasStop(int lastKeyCode) {
            // case 1: eas popup is actually visible
            boolean easFragmentIsAdded = isEasFragmentAdded();
            if (easFragmentIsAdded) {
                // this will hide eas popup
                mEASFragment.stopEas();
            }


            if (!mEASController.isEasActive()) { // we are in hidden state
                // case 2: eas popup transition didn't finish yet (still visible/inactive)
                if (easFragmentIsAdded) {
                    getSupportFragmentManager().beginTransaction()
                            .remove(mEASFragment)
                            .commitNow();
                }

                if (channelLineup == null) {    // epg has lineup invalidated on show event
                    setChannelLineup(null);     // set it now
                }
                if (channelLineupPromise != null) { // refetch epg lineup in case it has changed while eas is active, make sure to call callback
                    // drop the cached result so that the lineup is fetched again
                    channelLineupPromise.forgetResult(Promise.Amnesia.FULL);
                    channelLineupPromise.subscribe(epgLineupCallback);
                } else {
                    refreshEpgFragment();           // refresh the epg fragment with the current lineup
                }
            }

            // Mute and show-text are restored only when a pre-EAS snapshot exists.
            if (mPreEasState != null) {
                restorePreEasMuteState();
                CustomPlayerAdapter pa = getPlaybackFragment().getPlayerAdapter();
                pa.setShowText(mPreEasState.showText);
            }

            // -1 means no displayed child will be restored; it is also forced to -1 when playback
            // is stopped.
            int currentPlaybackState = mPreEasState != null ? mPreEasState.lastDisplayedChild : -1;

            // try to resume last playback
            CommonInfo lastPlayable = null;
            PlayMode lastPlayMode = null;

            // Resume logic runs only if an EAS channel is still playing; otherwise the current
            // playback is left alone.
            if (TvChannelUnit.ChannelType.isEasChannel(getPlaybackFragment().getCurrentPlayback())) {
                TvChannel[] easLineup = managers.epg.getEasChannelLineup();

                // Back or stop resumes whatever was playing before the EAS, if a snapshot was
                // taken.
                if (lastKeyCode == KeyEvent.KEYCODE_BACK || lastKeyCode == KeyEvent.KEYCODE_MEDIA_STOP) {
                    if (mPreEasState != null) {
                        lastPlayable = mPreEasState.lastPlayable;
                        lastPlayMode = mPreEasState.lastPlayMode;
                        // A non-live pre-EAS playable goes back to its details screen instead of
                        // resuming, and child 1 is displayed.
                        if (mPreEasState.lastPlayMode != PlayMode.LIVE && mPreEasState.lastPlayable != null) {
                            presentDetails(mPreEasState.lastPlayable, null); // eas invisible, return from eas preview to vod details
                            lastPlayable = null;
                            lastPlayMode = null;
                            currentPlaybackState = 1;
                        }
                    }
                } else if (lastKeyCode == KeyEvent.KEYCODE_CHANNEL_UP || lastKeyCode == KeyEvent.KEYCODE_CHANNEL_DOWN) {
                    // find first EAS index in lineup, start from there
                    int activeEASIndex = -1;
                    // Start from the first channel typed EAS. If none exists, lastPlayable stays
                    // null and playback is stopped below.
                    for (int i = 0; i < easLineup.length; ++i) {
                        if (easLineup[i].getChannelType() == TvChannelUnit.ChannelType.EAS) {
                            activeEASIndex = i;
                            break;
                        }
                    }
                    if (activeEASIndex > -1) {
                        boolean isNext = lastKeyCode == KeyEvent.KEYCODE_CHANNEL_UP;
                        lastPlayable = isNext ? EpgDataManager.getNextPlayableChannel(easLineup, activeEASIndex, true) : EpgDataManager.getPrevPlayableChannel(easLineup, activeEASIndex, true);
                        // The value 2 marks a channel up/down switch and turns off autoplay-next
                        // in the call below.
                        currentPlaybackState = 2;
                        lastPlayMode = PlayMode.LIVE;
                    }
                } else {
                    // Any other key also resumes the pre-EAS playback.
                    if (mPreEasState != null) {
                        lastPlayable = mPreEasState.lastPlayable;
                        lastPlayMode = mPreEasState.lastPlayMode;
                    }
                }

                if (lastPlayable != null && lastPlayMode != null) {
                    boolean autoplayNextForPreviousPlayback = currentPlaybackState != 2; // false after a channel up/down switch
                    startPlayback(SingleActivity.this, lastPlayable, -2, lastPlayMode, false, -1, autoplayNextForPreviousPlayback, null);
                } else {
                    getPlaybackFragment().stopPlayback();
                    currentPlaybackState = -1;
                }
            }
            // Clearing the snapshot lets the next EAS episode capture fresh state.
            mPreEasState = null;
            updateEasPopup();

            if (currentPlaybackState != -1) { // restore the previously displayed child
                setDisplayedChild(currentPlaybackState);
            }
        }

        @Override
        public void onEasKeyBlock(boolean add) {
            // Release any previous alert player first, so at most one looping sound exists and
            // unblocking keys silences it.
            if (mEasSoundPlayer != null) {
                mEasSoundPlayer.release();
                mEasSoundPlayer = null;
            }
            if (add) {
                // The alert sound plays only while the crawler runs; playback is muted first so
                // only the alert is heard.
                if (mEASController.isCrawlerRunning()) {
                    playbackMute();
                    // loop the EAS alert sound
                    mEasSoundPlayer = MediaPlayer.create(SingleActivity.this, R.raw.eas_sound);
                    mEasSoundPlayer.setLooping(true);
                    mEasSoundPlayer.start();
                }
            } else {
                if (mPreEasState != null) {
                    restorePreEasMuteState();
                    // restore the show text option
                    if (!mEASController.isCrawlerRunning()) { // crawler can still be running while keys are unblocked
                        CustomPlayerAdapter pa = getPlaybackFragment().getPlayerAdapter();
                        pa.setShowText(mPreEasState.showText);
                    }
                }
            }
        }

        @Override
        public void onEasMenuKey() {
            ItvLog.d(TAG, "onEasMenuKey()");
            FragmentManager fm = getSupportFragmentManager();
            // clear everything shown in the secondary container
            while (fm.findFragmentById(R.id.secondary) != null) {
                fm.popBackStackImmediate();
            }
            // open left menu
            showNavigation();
            // select the home tab and run the headers transition again
            HomeFragment hf = getHomeFragment();
            hf.selectHome();
            hf.startHeadersTransition(true);
        }
    };
    private BaseInputConnection inputConnection=null;

    private void preventEarlyLaunch(Intent intent) {
        if (intent!=null && (intent.getFlags() & Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED)==Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED) {
            // a launch within the first minute after boot is restarted once through the leanback launch intent
            long uptimeMillis = SystemClock.uptimeMillis();
            // A launch with reset-task flag in the first 60000 ms (60 s) after boot is restarted
            // once. The static flag stops repeats within the process.
            if (uptimeMillis <60000 && !earlyLaunchOnBootDetected) {
                earlyLaunchOnBootDetected = true;
                // start leanback activity again
                handler.postDelayed(
                        ()->startActivity(getPackageManager().getLeanbackLaunchIntentForPackage(getPackageName())),
                        1000*2);
                // and finish this instance
                finish();
            }
        }
    }

    private PlayerAnalyticsSettingsStore.Callbacks playerAnalyticsStoreCallbacks = new PlayerAnalyticsSettingsStore.Callbacks() {
        @Override
        public void onSettingsChanged() { updatePlayerAnalyticsViewVisibility(); }
    };
}
