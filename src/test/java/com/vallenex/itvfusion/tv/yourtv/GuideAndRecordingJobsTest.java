package com.vallenex.itvfusion.tv.yourtv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.text.TextUtils;
import android.widget.TextView;

import com.vallenex.android.backoffice.tv.ChannelListObject;
import com.vallenex.android.interfaces.TvChannel;
import com.vallenex.android.interfaces.TvProgram;
import com.vallenex.android.remotescheduler.RecordingsDataManager_v3;
import com.vallenex.android.remotescheduler.ScheduleBrowse;
import com.vallenex.itvfusion.tv.yourtv.home.HomeFragment;
import com.vallenex.itvfusion.tv.yourtv.ondemand.VodStorefrontFragment;
import com.vallenex.itvfusion.tv.yourtv.player.PlaybackFragment;
import com.vallenex.itvfusion.tv.yourtv.recordings.InsufficientQuotaFragment;
import com.vallenex.itvfusion.tv.yourtv.tv.EpgFragment;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.util.Map;

import opbackend.BackendServer;

/**
 * The guide, recording and purchase jobs as SingleActivity runs them against the backend stand-in. The seed
 * warns of the recording quota from 1 % used. A scheduled recording's card opens its programme's details, which offer
 * to cancel it.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = AndroidTvApp.class, qualifiers = "w960dp-h540dp-land-television-xhdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class GuideAndRecordingJobsTest {
    @Rule
    public final RunningApp app = new RunningApp(RunningApp.seed(seed -> seed.put("quotaWarningThreshold", 1)));

    private HomeFragment home;
    private EpgFragment guide;

    @Test
    public void theGuideMovesAcrossChannelsAndTime() throws Exception {
        guide();
        assertEquals("101", app.focusedProgram().getChannel().getChannelNumber());
        app.key("DPAD_DOWN");
        app.waitFor(() -> "102".equals(app.focusedProgram().getChannel().getChannelNumber()));
        TvProgram now = app.focusedProgram();
        assertEquals("102", now.getChannel().getChannelNumber());
        TvProgram next = next();
        assertEquals("102", next.getChannel().getChannelNumber());
        assertEquals(now.getEndDateTime(), next.getStartDateTime());
        // The recording marks of each page shown are set on another thread, while the guide's moves reset the page.
        assertEquals(0, ShadowLog.getLogsForTag(RecordingsDataManager_v3.Companion.getTAG()).stream()
                .filter(log -> log.msg.startsWith("Can't mark recording programs!")).count());
    }

    @Test
    public void aChannelListNarrowsTheGuide() throws Exception {
        guide();
        app.clickItem(guide, item -> item instanceof ChannelListObject && "News".equals(((ChannelListObject) item).getName()));
        app.waitFor(() -> app.activity.getChannelLineup().length == 2);
        assertEquals("101 102", numbers(app.activity.getChannelLineup()));
        focusGrid();
        // Up from the first channel wraps to the last one of the list.
        app.key("DPAD_UP");
        app.waitFor(() -> "102".equals(app.focusedProgram().getChannel().getChannelNumber()));
        assertEquals("102", app.focusedProgram().getChannel().getChannelNumber());
    }

    @Test
    public void eachChannelListIsPickedInTurnByKeys() throws Exception {
        guide();
        // BACK from the grid focuses the channel lists (All channels); RIGHT and the centre key pick Favourites, which
        // keeps the focus once the guide has followed it; RIGHT and the centre key then pick News.
        app.key("BACK");
        app.key("DPAD_RIGHT");
        app.key("DPAD_CENTER");
        app.waitFor(() -> app.activity.getChannelLineup().length == 3);
        assertEquals("101 103 104", numbers(app.activity.getChannelLineup()));
        RunningApp.idle(2000);
        assertEquals("Favourites", ((ChannelListObject) app.activity.getCurrentFocus().getTag()).getName());
        app.key("DPAD_RIGHT");
        app.key("DPAD_CENTER");
        app.waitFor(() -> app.activity.getChannelLineup().length == 2);
        assertEquals("101 102", numbers(app.activity.getChannelLineup()));
    }

    @Test
    public void allChannelsPickedAgainShowsItsWholeLineupAndRecordsThere() throws Exception {
        guide();
        // BACK focuses the channel lists (All channels); News, two right, is picked, then All channels again.
        app.key("BACK");
        app.play("DPAD_RIGHT", "DPAD_RIGHT");
        app.key("DPAD_CENTER");
        app.waitFor(() -> app.activity.getChannelLineup().length == 2);
        app.play("DPAD_LEFT", "DPAD_LEFT");
        app.key("DPAD_CENTER");
        assertEquals("101 102 103 104 105 107", numbers(app.activity.getChannelLineup()));
        app.key("DPAD_DOWN");
        assertEquals(app.activity.getString(R.string.rec_msg_nt_single_started_hint), toastAfter("MEDIA_RECORD"));
    }

    @Test
    public void aProgramPlaysFromTheGuide() throws Exception {
        guide();
        app.key("DPAD_DOWN");
        app.key("DPAD_CENTER");
        app.key("DPAD_CENTER");
        app.await(PlaybackFragment.class);
        app.waitFor(() -> playing("contentId", "c2"));
        assertTrue(BackendServer.streams().toString(), playing("contentId", "c2"));
    }

    @Test
    public void aProgramIsRecordedUntilTheQuotaWarns() throws Exception {
        guide();
        app.key("DPAD_DOWN");
        coming();
        assertEquals(app.activity.getString(R.string.rec_msg_nt_single_scheduled_hint), toastAfter("MEDIA_RECORD"));
        // The first recording takes more than the 1 % of the quota at which the seed warns.
        app.key("DPAD_DOWN");
        app.key("MEDIA_RECORD");
        InsufficientQuotaFragment quota = app.await(InsufficientQuotaFragment.class);
        app.waitFor(() -> quotaText(quota).contains(" free of "));
        assertTrue(quotaText(quota), quotaText(quota).trim().endsWith(" free of 10h"));
    }

    @Test
    public void aScheduledRecordingIsCancelled() throws Exception {
        guide();
        coming();
        assertEquals(app.activity.getString(R.string.rec_msg_nt_single_scheduled_hint), toastAfter("MEDIA_RECORD"));
        assertEquals(app.activity.getString(R.string.rec_msg_nt_single_cancelled_hint), toastAfter("MEDIA_RECORD"));
    }

    @Test
    public void aScheduledRecordingsCardOpensDetailsThatOfferToCancelIt() throws Exception {
        TvProgram coming = scheduledDetails();
        String cancel = app.activity.getString(R.string.rec_btn_cancel_single);
        assertTrue(app.texts(), app.texts().contains(cancel) && app.texts().contains(coming.getTitle())
                && !app.texts().contains(app.activity.getString(R.string.generic_btn_play)));
    }

    @Test
    public void aScheduledRecordingsCancelQuestionNamesItsProgramme() throws Exception {
        TvProgram coming = scheduledDetails();
        String cancel = app.activity.getString(R.string.rec_btn_cancel_single);
        app.click(cancel);
        String question = app.activity.getString(R.string.rec_msg_cf_choice, cancel, coming.getTitle());
        assertTrue(app.texts(), app.texts().contains(question));
        ShadowToast.reset();
        app.click(app.activity.getString(R.string.generic_btn_yes));
        assertEquals(app.activity.getString(R.string.rec_msg_nt_single_cancelled_hint), toast());
    }

    @Test
    public void anOngoingRecordingIsStopped() throws Exception {
        record();
    }

    @Test
    public void aSeriesIsRecordedFromTheProgrammesDetails() throws Exception {
        guide();
        // A coming episode of a series, on the first channel (its cycle has two series).
        for (int i = 0; i < 10 && (TextUtils.isEmpty(app.focusedProgram().getSeriesId()) || app.focusedProgram().isCurrentlyRunning()); i++) {
            app.key("DPAD_RIGHT");
        }
        assertTrue(app.focusedProgram().getTitle(), !TextUtils.isEmpty(app.focusedProgram().getSeriesId()));
        app.key("DPAD_CENTER");
        app.key("DPAD_CENTER");
        app.await(VideoDetailsFragment.class);
        app.click(app.activity.getString(R.string.rec_btn_record_dip));
        ShadowToast.reset();
        app.click(app.activity.getString(R.string.rec_btn_record_series));
        assertEquals(app.activity.getString(R.string.rec_msg_nt_schedule_series_hint), toast());
    }

    @Test
    public void aRecordingPlaysFromItsDetails() throws Exception {
        String title = recordingDetails();
        app.click(app.activity.getString(R.string.generic_btn_play));
        app.await(PlaybackFragment.class);
        app.waitFor(() -> playing("title", title));
        assertTrue(BackendServer.streams().toString(), playing("title", title));
    }

    @Test
    public void aRecordingIsDeleted() throws Exception {
        String title = recordingDetails();
        app.click(app.activity.getString(R.string.rec_btn_delete_single));
        // The confirmation names the recording in bold, not with the tags of its HTML.
        assertFalse(app.texts(), app.texts().contains("<b>"));
        ShadowToast.reset();
        app.click(app.activity.getString(R.string.generic_btn_yes));
        assertEquals(app.activity.getString(R.string.rec_msg_nt_single_deleted_hint), toast());
        // Back on the Recordings page, the recording is gone.
        VodStorefrontFragment recordings = app.await(VodStorefrontFragment.class);
        app.waitFor(() -> RunningApp.card(recordings.getView(), RunningApp.titled(title)) == null);
        assertNull(app.texts(), RunningApp.card(recordings.getView(), RunningApp.titled(title)));
    }

    @Test
    public void aRecordingShowsOnTheRecordingsPageSeenBefore() throws Exception {
        home = app.logIn();
        app.select(home, "Recordings");
        app.waitFor(() -> app.texts().contains("10h  free of 10h"));
        String title = record();
        recordings(title);
    }

    /** The guide with the focus in its grid, on the first channel's programme now. */
    private void guide() {
        home = app.logIn();
        guide = app.guide(home);
    }

    private void focusGrid() {
        guide.getView().findViewById(R.id.grid).requestFocus();
        app.waitFor(() -> app.focusedProgram() != null);
    }

    /**
     * Records the first channel's next programme from the guide and opens its card of Recordings > Scheduled: the
     * details with Cancel recording. Answers the programme.
     */
    private TvProgram scheduledDetails() throws Exception {
        guide();
        TvProgram coming = coming();
        assertEquals(app.activity.getString(R.string.rec_msg_nt_single_scheduled_hint), toastAfter("MEDIA_RECORD"));
        home.startHeadersTransition(true);
        RunningApp.idle(1000);
        app.select(home, "Recordings");
        app.clickItem(app.await(VodStorefrontFragment.class), item -> item instanceof ScheduleBrowse);
        app.await(VideoDetailsFragment.class);
        app.waitFor(() -> app.texts().contains(app.activity.getString(R.string.rec_btn_cancel_single)));
        return coming;
    }

    /** Records the second channel's programme now (not a series) and stops it: answers its title, now a recording. */
    private String record() throws Exception {
        if (home == null) {
            home = app.logIn();
        }
        guide = app.guide(home);
        app.key("DPAD_DOWN");
        String title = app.focusedProgram().getTitle();
        assertEquals(app.activity.getString(R.string.rec_msg_nt_single_started_hint), toastAfter("MEDIA_RECORD"));
        assertEquals(app.activity.getString(R.string.rec_msg_nt_single_stopped_hint), toastAfter("MEDIA_RECORD"));
        return title;
    }

    /** A programme recorded and stopped, opened from the Recordings page: answers its title. */
    private String recordingDetails() throws Exception {
        String title = record();
        app.clickItem(recordings(title), RunningApp.titled(title));
        app.await(VideoDetailsFragment.class);
        app.waitFor(() -> app.texts().contains(app.activity.getString(R.string.generic_btn_play)));
        return title;
    }

    /** Opens the Recordings page (its quota bar moved by the recording above its card) and answers it. */
    private VodStorefrontFragment recordings(String title) {
        home.startHeadersTransition(true);
        RunningApp.idle(1000);
        app.select(home, "Recordings");
        VodStorefrontFragment recordings = app.await(VodStorefrontFragment.class);
        app.waitFor(() -> RunningApp.card(recordings.getView(), RunningApp.titled(title)) != null);
        assertTrue(app.texts(), app.texts().contains(" free of 10h") && !app.texts().contains("10h  free of 10h"));
        return recordings;
    }

    /** Moves right to the channel's next programme (a key moves the time by half an hour at most). */
    private TvProgram next() throws Exception {
        TvProgram from = app.focusedProgram();
        for (int i = 0; i < 8 && app.focusedProgram().getStartDateTime() <= from.getStartDateTime(); i++) {
            app.key("DPAD_RIGHT");
        }
        return app.focusedProgram();
    }

    /** Moves right to a programme of the channel that starts in more than two minutes (not while the test runs). */
    private TvProgram coming() throws Exception {
        TvProgram coming = next();
        while (coming.getStartDateTime() < System.currentTimeMillis() + 120_000) {
            coming = next();
        }
        return coming;
    }

    /** The toast that the key brings. */
    private String toastAfter(String key) throws Exception {
        ShadowToast.reset();
        app.key(key);
        return toast();
    }

    /** The toast shown since the last reset (waiting for it). */
    private String toast() {
        app.waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        return ShadowToast.getTextOfLatestToast();
    }

    /** Whether a stream that the backend hands out has that value (contentId, title). */
    private static boolean playing(String key, String value) {
        for (Map<String, Object> stream : BackendServer.streams()) {
            if (value.equals(stream.get(key))) {
                return true;
            }
        }
        return false;
    }

    private static String numbers(TvChannel[] lineup) {
        StringBuilder out = new StringBuilder();
        for (TvChannel channel : lineup) {
            out.append(out.length() > 0 ? " " : "").append(channel.getChannelNumber());
        }
        return out.toString();
    }

    private static String quotaText(InsufficientQuotaFragment quota) {
        TextView text = quota.getView().findViewById(R.id.stripe_quota_view_progress_string_tv);
        return text == null ? "" : text.getText().toString();
    }
}
