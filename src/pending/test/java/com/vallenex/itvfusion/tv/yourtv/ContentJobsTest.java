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
 * The content jobs (issue 10) as SingleActivity runs them against the backend stand-in: storefront pages, details, the
 * watch list, series, search, the guide, recordings and a rental. The seed warns of the recording quota from 1 % used.
 * They wait here: at the last run only aVodAssetOpensItsDetails passed. Seen: adding to the watch list throws
 * (VideoDetailsFragment.updateModel casts ItvVodAssetObject to VideoDetailsUnit); The Vault's details offer no rent
 * button; the guide's grid never reports a focused programme (getFocusedAsset); opening a series throws in
 * HomeFragment.setSelection ("Fragment must implement MainFragmentAdapterProvider"); search shows no result rows; the
 * On Demand page did not show its stripes after the menu selection.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = AndroidTvApp.class, qualifiers = "w960dp-h540dp-land-television-xhdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ContentJobsTest {
    @Rule
    public final RunningApp app = new RunningApp(RunningApp.seed(seed -> seed.put("quotaWarningThreshold", 1)));

    @Test
    public void aStorefrontPageShowsItsStripes() {
        app.onDemand();
        for (String shown : new String[] {"New to rent", "All titles", "Series", "The Vault", "Harbour Lights"}) {
            assertTrue(shown + " in\n" + app.texts(), app.texts().contains(shown));
        }
    }

    @Test
    public void aVodAssetOpensItsDetails() {
        app.details("Harbour Lights");
        assertTrue(app.texts(), app.texts().contains("A fisherman's last season."));
        assertTrue(app.texts(), app.texts().contains(app.activity.getString(R.string.generic_btn_play)));
    }

    @Test
    public void aTitleIsAddedToAndRemovedFromTheWatchList() {
        app.details("Harbour Lights");
        app.click(app.activity.getString(R.string.add_to_watch_list));
        app.click(app.activity.getString(R.string.remove_from_watch_list));
        app.waitFor(() -> app.texts().contains(app.activity.getString(R.string.add_to_watch_list)));
        assertTrue(app.texts(), app.texts().contains(app.activity.getString(R.string.add_to_watch_list)));
    }

    @Test
    public void aSeriesShowsItsSeasonsAndTheirEpisodes() {
        VodStorefrontFragment page = app.onDemand();
        app.clickItem(page, RunningApp.titled("Wild Coasts"));
        VodSeriesFragment series = app.await(VodSeriesFragment.class);
        app.waitFor(() -> app.texts().contains("Cliffs"));
        assertTrue(app.texts(), app.texts().contains("Dunes"));
        app.clickItem(series, item -> item instanceof ItvVodSeasonObject
                && ((ItvVodSeasonObject) item).getTitle().endsWith("season 2"));
        app.waitFor(() -> app.texts().contains("Mangroves"));
        assertTrue(app.texts(), app.texts().contains("Ice") && app.texts().contains("Mangroves"));
    }

    @Test
    public void searchFindsTheTypedTitle() {
        app.logIn();
        app.click("Search");
        SearchFragment search = app.await(SearchFragment.class);
        search.setSearchQuery("Harbour", true);
        app.waitFor(() -> RunningApp.findText(search.getView(), "Harbour Lights"::contentEquals) != null);
        assertNotNull(app.texts(), RunningApp.findText(search.getView(), "Harbour Lights"::contentEquals));
        assertNull(RunningApp.findText(search.getView(), "Red Canyon"::contentEquals));
    }
}
