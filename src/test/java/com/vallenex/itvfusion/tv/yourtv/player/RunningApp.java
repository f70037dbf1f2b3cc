package com.vallenex.itvfusion.tv.yourtv.player;

import android.graphics.SurfaceTexture;
import android.view.KeyEvent;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.vallenex.android.ItvSession;
import com.vallenex.android.LoggedInSession;
import com.vallenex.android.ManagerHolder;
import com.vallenex.android.backoffice.tv.EpgDataManager;
import com.vallenex.android.ItvCommonObject;
import com.vallenex.android.interfaces.CommonInfo;
import com.vallenex.android.interfaces.PlayMode;
import com.vallenex.android.interfaces.TvChannel;
import com.vallenex.android.playback.MinervaPlayer;
import com.vallenex.itvfusion.tv.yourtv.R;
import com.vallenex.itvfusion.tv.yourtv.SingleActivity;
import com.vallenex.itvfusion.tv.yourtv.start.Start;

import org.junit.rules.ExternalResource;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.shadows.util.DataSource;

import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.function.BooleanSupplier;

import opbackend.BackendServer;

/**
 * For the player's jobs (a rule): the app as the launcher starts it (the start's AndroidTvApp and SingleActivity)
 * against the backend stand-in, logged in as the demo customer through the web sign-in and its first profile, on
 * home. Every stream opens in Robolectric's media player as an hour of video (registerStreams).
 */
public final class RunningApp extends ExternalResource {
    private final String seedChange;
    public int port;
    public SingleActivity activity;
    public ManagerHolder managers;

    public RunningApp() {
        this(null);
    }

    /** seedChange: "old=>new", a change of the stand-in's seed text for this run (e.g. a customer's packages). */
    public RunningApp(String seedChange) {
        this.seedChange = seedChange;
    }

    @Override
    protected void before() throws Exception {
        Path seed = Path.of("stubs/backend/seed.json");
        if (seedChange != null) {
            String[] change = seedChange.split("=>");
            String text = Files.readString(seed);
            if (!text.contains(change[0])) {
                throw new IllegalStateException("not in the seed: " + change[0]);
            }
            seed = Files.createTempFile("seed", ".json");
            seed.toFile().deleteOnExit();
            Files.writeString(seed, text.replace(change[0], change[1]));
        }
        port = BackendServer.start(0, seed);
        registerStreams();
        activity = Start.launch().get();
        Start.run(2000);
        // the start's login script (src/test/start/login.txt): the web sign-in, the first profile, the prompts, home
        for (String step : Files.readAllLines(Path.of("src/test/start/login.txt"))) {
            if (!step.isBlank() && !step.startsWith("#")) {
                Start.run(Start.play(activity, step.trim(), port));
            }
        }
        LoggedInSession.waitFor(() -> activity.getHomeFragment() != null);
        managers = LoggedInSession.await(ItvSession.getInstance().home());
        // the AI companion's onboarding, over home at the first login (it holds playback behind): its steps' buttons
        for (int i = 0; i < 5 && ItvSession.getInstance().getAiOnboardingManager() != null
                && ItvSession.getInstance().getAiOnboardingManager().shouldShowOnboarding(); i++) {
            Start.run(Start.play(activity, "DPAD_CENTER", port) + 500);
        }
    }

    /**
     * The device's part: each stream of the stand-in opens as an hour of video; a live one (/media/live-) as an
     * hour's window whose end keeps coming, so that it plays on at its live edge and does not end.
     */
    public static void registerStreams() {
        ShadowMediaPlayer.setMediaInfoProvider(source -> {
            ShadowMediaPlayer.MediaInfo info = new ShadowMediaPlayer.MediaInfo(3_600_000, 100);
            try {
                Field url = DataSource.class.getDeclaredField("dataSource");
                url.setAccessible(true);
                if (String.valueOf(url.get(source)).contains("/media/live-")) {
                    info.events.remove(info.duration);
                    info.scheduleEventAtOffset(Integer.MAX_VALUE, (player, shadow) -> { });
                }
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(e);
            }
            return info;
        });
    }

    @Override
    protected void after() {
        BackendServer.stop(port);
    }

    /** The item of the stand-in with the id, with its details (and the account's bookmark). */
    public CommonInfo item(String id) throws Exception {
        ItvCommonObject info = new ItvCommonObject();
        info.setUri("collection://content.details?id=" + id);
        return LoggedInSession.await(managers.edge.getDetailsPromise(info));
    }

    /**
     * A programme of News One that aired two hours ago, with its details (and the account's bookmark): content on
     * demand without an ad (the stand-in gives a VOD asset a VAST URL, and the IMA SDK neither answers nor fails
     * under Robolectric, so an asset's content would wait for its ad).
     */
    public CommonInfo catchUpProgramme() throws Exception {
        TvChannel newsOne = managers.epg.getChannelWithId("c1");
        long twoHoursAgo = System.currentTimeMillis() - 2 * 3_600_000L;
        LoggedInSession.await(managers.epg.promiseTvAsset(newsOne, twoHoursAgo)); // the guide collects that time
        CommonInfo[] programme = {null};
        waitFor(() -> {
            try {
                return (programme[0] = managers.epg.getScheduledProgram(newsOne, twoHoursAgo)) != null;
            } catch (EpgDataManager.EpgNotCollectedException e) {
                return false;
            }
        });
        return item(programme[0].getContentId());
    }

    /** Plays the item as a screen of the app asks it (SingleActivity.startPlayback) and waits until it plays. */
    public MinervaPlayer play(CommonInfo item, int position, PlayMode mode) throws Exception {
        SingleActivity.startPlayback(activity, item, position, mode);
        Start.run(500);
        createVideoSurface();
        waitFor(() -> playing(item.getContentId()));
        return player();
    }

    /**
     * The host's compositor, which Robolectric does not play: the window's video surface (behind the screens) gets
     * its surface, and those who listen on its holder hear of it.
     */
    public void createVideoSurface() {
        SurfaceView view = activity.findViewById(R.id.video_surface);
        ShadowSurfaceView.FakeSurfaceHolder fake = Shadows.shadowOf(view).getFakeSurfaceHolder();
        Surface surface = new Surface(new SurfaceTexture(0));
        SurfaceHolder holder = (SurfaceHolder) Proxy.newProxyInstance(SurfaceHolder.class.getClassLoader(),
                new Class<?>[]{SurfaceHolder.class},
                (proxy, method, args) -> method.getName().equals("getSurface") ? surface : method.invoke(fake, args));
        for (SurfaceHolder.Callback callback : new ArrayList<>(fake.getCallbacks())) {
            callback.surfaceCreated(holder);
        }
    }

    public MinervaPlayer player() {
        return activity.getPlaybackFragment() == null ? null : activity.getPlaybackFragment().getPlayer();
    }

    /** Whether the player plays the content with the id (a channel, or the program of a channel with that id). */
    public boolean playing(String contentId) {
        MinervaPlayer player = player();
        CommonInfo content = player == null ? null : player.getCurrentContent();
        if (content == null || !player.isPlaying()) {
            return false;
        }
        TvChannel channel = TvChannel.getChannel(content);
        return contentId.equals(content.getContentId()) || channel != null && contentId.equals(channel.getChannelId());
    }

    /** A key of the remote: down, then up. */
    public void press(int keyCode) {
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, keyCode));
    }

    /** The app runs (its clock and the network going on) until the condition holds, a minute at most. */
    public static void waitFor(BooleanSupplier condition) throws InterruptedException {
        LoggedInSession.waitFor(condition);
    }
}
