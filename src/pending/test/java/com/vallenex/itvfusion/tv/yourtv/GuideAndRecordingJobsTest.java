package com.vallenex.itvfusion.tv.yourtv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import com.vallenex.android.backoffice.vod.ItvVodSeasonObject;
import com.vallenex.android.interfaces.CommonInfo;
import com.vallenex.android.interfaces.TvProgram;
import com.vallenex.itvfusion.tv.yourtv.home.HomeFragment;
import com.vallenex.itvfusion.tv.yourtv.ondemand.VodSeriesFragment;
import com.vallenex.itvfusion.tv.yourtv.ondemand.VodStorefrontFragment;
import com.vallenex.itvfusion.tv.yourtv.recordings.InsufficientQuotaFragment;
import com.vallenex.itvfusion.tv.yourtv.search.SearchFragment;
import com.vallenex.itvfusion.tv.yourtv.start.Start;
import com.vallenex.itvfusion.tv.yourtv.tv.EpgFragment;
import com.vallenex.itvfusion.tv.yourtv.tv.EpgView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import opbackend.BackendServer;

/**
 * The guide, recording and purchase jobs (issue 10) as SingleActivity runs them against the backend stand-in. The seed warns of the recording quota from 1 % used.
 * They wait here: at the last run only aVodAssetOpensItsDetails passed. Seen: adding to the watch list throws
 * (VideoDetailsFragment.updateModel casts ItvVodAssetObject to VideoDetailsUnit); The Vault's details offer no rent
 * button; the guide's grid never reports a focused programme (getFocusedAsset); opening a series throws in
 * HomeFragment.setSelection ("Fragment must implement MainFragmentAdapterProvider"); search shows no result rows; the
 * On Demand page did not show its stripes after the menu selection.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = AndroidTvApp.class, qualifiers = "w960dp-h540dp-land-television-xhdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class GuideAndRecordingJobsTest {
    @Rule
    public final RunningApp app = new RunningApp(RunningApp.seed(seed -> seed.put("quotaWarningThreshold", 1)));

    @Test
    public void theGuideMovesAcrossChannelsAndTime() throws Exception {
        guide();
        TvProgram first = focusedProgram();
        assertEquals("101", first.getChannel().getChannelNumber());
        key("DPAD_DOWN");
        app.waitFor(() -> "102".equals(focusedProgram().getChannel().getChannelNumber()));
        TvProgram now = focusedProgram();
        assertEquals("102", now.getChannel().getChannelNumber());
        key("DPAD_RIGHT");
        app.waitFor(() -> focusedProgram() != now);
        assertEquals("102", focusedProgram().getChannel().getChannelNumber());
        assertEquals(now.getEndDateTime(), focusedProgram().getStartDateTime());
    }

    @Test
    public void aProgramIsRecordedUntilTheQuotaWarns() throws Exception {
        guide();
        key("DPAD_DOWN");
        key("DPAD_RIGHT");
        key("MEDIA_RECORD");
        app.waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals(app.activity.getString(R.string.rec_msg_nt_single_scheduled_hint), ShadowToast.getTextOfLatestToast());
        // The first recording takes more than the 1 % of the quota at which the seed warns.
        key("DPAD_RIGHT");
        key("MEDIA_RECORD");
        InsufficientQuotaFragment quota = app.await(InsufficientQuotaFragment.class);
        app.waitFor(() -> quotaText(quota).contains(" free of "));
        assertTrue(quotaText(quota), quotaText(quota).endsWith(" free of 10 h"));
    }

    @Test
    public void aRentalIsRefusedAsUnpaid() {
        app.details("The Vault");
        app.clickStartingWith("Rent");
        app.click(app.activity.getString(R.string.generic_btn_yes));
        RunningApp.idle(5000);
        // The billing stand-in answers unpaid: nothing plays.
        assertTrue(BackendServer.streams().toString(), BackendServer.streams().isEmpty());
    }

    /** The guide with the focus in its grid, on the first channel's programme now. */
    private void guide() {
        HomeFragment home = app.logIn();
        app.select(home, "Guide");
        EpgFragment guide = app.await(EpgFragment.class);
        // The right key from the menu: the menu closes and the page takes the focus.
        home.startHeadersTransition(false);
        RunningApp.idle(1000);
        EpgView grid = guide.getView().findViewById(R.id.grid);
        assertNotNull(grid);
        grid.requestFocus();
        app.waitFor(() -> focusedProgram() != null);
        assertNotNull(app.texts(), focusedProgram());
    }

    private TvProgram focusedProgram() {
        CommonInfo focused = app.activity.getFocusedAsset();
        return focused instanceof TvProgram ? (TvProgram) focused : null;
    }

    private void key(String key) throws Exception {
        Start.run(Start.play(app.activity, key, app.port));
        RunningApp.idle(1000);
    }

    private static String quotaText(InsufficientQuotaFragment quota) {
        TextView text = quota.getView().findViewById(R.id.stripe_quota_view_progress_string_tv);
        return text == null ? "" : text.getText().toString();
    }
}
