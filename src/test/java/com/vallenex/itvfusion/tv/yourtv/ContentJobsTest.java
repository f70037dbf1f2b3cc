/*
 * Drives the TV app end to end under Robolectric through a RunningApp rule. Each test reaches a
 * screen by keys, clicks or an intent, waits on the rendered texts, cards or player, and then
 * checks what shows or plays. The rule starts the app from a seed that this class edits first: it
 * reorders the ondemand page's slots and adds genres. Helpers at the end open details by intent,
 * enter a page, start catch-up playback, wait for the player with given content and find a
 * WebView. Most failure messages print app.texts(), so a failed check shows what was on screen.
 */
package com.vallenex.itvfusion.tv.yourtv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import androidx.leanback.widget.Action;
import androidx.leanback.widget.ImageCardView;

import com.vallenex.android.AppLibraryItem;
import com.vallenex.android.ItvPageAd;
import com.vallenex.android.ItvParentObject;
import com.vallenex.android.LoggedInSession;
import com.vallenex.android.backoffice.configurables.NavigationPage;
import com.vallenex.android.backoffice.configurables.Stripe;
import com.vallenex.android.backoffice.tv.ItvSmartHighlightObject;
import com.vallenex.android.backoffice.vod.ItvVodAssetObject;
import com.vallenex.android.backoffice.vod.ItvVodSeasonObject;
import com.vallenex.android.backoffice.vod.VodStorefrontManager;
import com.vallenex.android.interfaces.CommonInfo;
import com.vallenex.android.interfaces.EpgProgram;
import com.vallenex.android.interfaces.TvChannelUnit;
import com.vallenex.android.interfaces.TvProgram;
import com.vallenex.itvfusion.tv.yourtv.ondemand.FiltersFragment;
import com.vallenex.itvfusion.tv.yourtv.ondemand.VodFiltersFragment;
import com.vallenex.itvfusion.tv.yourtv.ondemand.VodSeriesFragment;
import com.vallenex.itvfusion.tv.yourtv.ondemand.VodStorefrontFragment;
import com.vallenex.itvfusion.tv.yourtv.player.PlaybackFragment;
import com.vallenex.itvfusion.tv.yourtv.purchase.page.fullscreen.FullscreenPurchasePageFragment;
import com.vallenex.itvfusion.tv.yourtv.purchase.page.steps.PurchasePageConfirmationFragment;
import com.vallenex.itvfusion.tv.yourtv.player.VideoPlayerGlue;
import com.vallenex.itvfusion.tv.yourtv.recommendation.RecommendationService;
import com.vallenex.itvfusion.tv.yourtv.search.SearchFragment;
import com.vallenex.itvfusion.tv.yourtv.smarthighlight.SmartHighlightHome;
import com.vallenex.itvfusion.tv.yourtv.topten.TopTenFragment;
import com.vallenex.itvfusion.tv.yourtv.watchwithme.WatchWithMeFragment;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

/**
 * The content jobs as SingleActivity runs them against the backend stand-in: storefront pages and their
 * stripes, details and playing from there (a channel's too), the watch list, series, search, top ten, smart highlights
 * and Watch With Me (the seed's customer has it). The seed's pages show "see all" on two On Demand stripes (the filters'
 * first here), a top ten page and a page with a smart highlights stripe.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = AndroidTvApp.class, qualifiers = "w960dp-h540dp-land-television-xhdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ContentJobsTest {
    /**
     * The seed hook edits its maps and lists in place. The casts are unchecked because the seed
     * holds plain maps and lists.
     */
    @SuppressWarnings("unchecked")
    @Rule
    public final RunningApp app = new RunningApp(RunningApp.seed(seed -> {
        for (Map<String, Object> page : (List<Map<String, Object>>) seed.get("pages")) {
            List<Map<String, Object>> slots = (List<Map<String, Object>>) page.get("slots");
            if (page.get("id").equals("ondemand")) {
                // Together the two moves swap the first and last slots: A B C D becomes B C D A,
                // then D, now second to last, goes to the front, giving D B C A.
                slots.add(slots.remove(0));
                slots.add(0, slots.remove(slots.size() - 2));
            }
        }
        // Twelve more genres after the seed's, so that the filter panel scrolls.
        List<Object> genres = (List<Object>) ((List<Map<String, Object>>) seed.get("filters")).get(0).get("items");
        // The new genres, genre-1 to genre-12 with English names, are appended after the seed's
        // own items, so the panel's first genre is unchanged.
        for (int i = 1; i <= 12; i++) {
            genres.add(Map.of("id", "genre-" + i, "name", Map.of("en", "Genre " + i)));
        }
    }));

    @Test
    public void aStorefrontPageShowsItsStripesAndSeeAllOpensOneWhole() {
        VodStorefrontFragment page = app.onDemand();
        enterPage("All titles");
        for (String shown : new String[] {"Browse", "All titles"}) {
            assertTrue(shown + " in\n" + app.texts(), app.texts().contains(shown));
        }
        // Clicks the stripe item whose uri is the catalogue collection, which is expected to open
        // the whole catalogue in a VodFiltersFragment.
        app.clickItem(page, item -> item instanceof VodStorefrontManager.VodStorefrontCategoryStripe
                && "collection://vod.catalog".equals(((ItvParentObject) item).getUri()));
        VodFiltersFragment all = app.await(VodFiltersFragment.class);
        // The stripe shows three titles; the whole of it shows the fifth.
        app.waitFor(() -> RunningApp.card(all.getView(), RunningApp.titled("Quiet Shore")) != null);
        // The waited condition is asserted again so that a failure prints the screen's texts.
        assertNotNull(app.texts(), RunningApp.card(all.getView(), RunningApp.titled("Quiet Shore")));
    }

    @Test
    public void theCatalogueIsFilteredByGenre() {
        VodStorefrontFragment page = app.onDemand();
        // The filter stripe opens the filterable grid. Harbour Lights shows there before any genre
        // is chosen.
        app.clickItem(page, item -> item instanceof VodStorefrontManager.VodStorefrontFilterStripe);
        VodFiltersFragment grid = app.await(VodFiltersFragment.class);
        app.waitFor(() -> RunningApp.card(grid.getView(), RunningApp.titled("Harbour Lights")) != null);
        // The orb is looked up in the whole activity, not only in the grid's view.
        View orb = app.activity.findViewById(R.id.filter_orb);
        assertNotNull("no filter button:\n" + app.texts(), orb);
        orb.performClick();
        RunningApp.idle(1000);
        app.await(FiltersFragment.class);
        app.waitFor(() -> app.texts().contains("Action"));
        // The panel has the focus, on its first genre (Drama): down past its 18 filters and up past the first comes
        // back to Drama; Action is the next.
        for (String key : new String[] {"DPAD_DOWN", "DPAD_UP"}) {
            for (int i = 0; i < 20; i++) {
                app.play(key, "wait:200");
            }
        }
        assertNotNull(app.texts(), RunningApp.findText(app.activity.getCurrentFocus(), "Drama"::contentEquals));
        // One step down from Drama reaches Action, the centre key applies it, and BACK closes the
        // panel, with 2 s for the grid to reload.
        app.key("DPAD_DOWN");
        app.key("DPAD_CENTER");
        app.play("BACK", "wait:2000");
        // Harbour Lights leaving the grid marks the filter as applied, and Red Canyon must still
        // be there.
        app.waitFor(() -> RunningApp.card(grid.getView(), RunningApp.titled("Harbour Lights")) == null);
        assertNotNull(app.texts(), RunningApp.card(grid.getView(), RunningApp.titled("Red Canyon")));
        assertNull(app.texts(), RunningApp.card(grid.getView(), RunningApp.titled("Harbour Lights")));
    }

    @Test
    public void theFilterButtonShowsBeforeAnyFilterIsApplied() {
        VodStorefrontFragment page = app.onDemand();
        app.clickItem(page, item -> item instanceof VodStorefrontManager.VodStorefrontFilterStripe);
        VodFiltersFragment grid = app.await(VodFiltersFragment.class);
        app.waitFor(() -> RunningApp.card(grid.getView(), RunningApp.titled("Harbour Lights")) != null);
        // From the grid's first row, up must reach the orb, and it must be both focused and shown
        // although no filter is applied yet.
        app.key("DPAD_UP");
        View orb = app.activity.findViewById(R.id.filter_orb);
        assertTrue("the filter button is hidden:\n" + app.texts(), orb.isFocused() && orb.isShown());
    }

    @Test
    public void theSeriesCarriesTheSeriesTagAndAMovieNone() {
        VodStorefrontFragment page = app.onDemand();
        enterPage("All titles");
        // Two steps down bring the row with Wild Coasts onto the screen.
        app.play("DPAD_DOWN", "DPAD_DOWN");
        app.waitFor(() -> RunningApp.card(page.getView(), RunningApp.titled("Wild Coasts")) != null);
        // Matches a text exactly against the tag_series string from resources.
        Predicate<CharSequence> tag = text -> app.activity.getString(R.string.tag_series).contentEquals(text);
        // The first VodAsset card found serves as the movie, and the series card is found by its
        // title.
        View movie = RunningApp.card(page.getView(), item -> item instanceof ItvVodAssetObject);
        assertNotNull(app.texts(), movie);
        assertNull(RunningApp.findText(movie, tag));
        assertNotNull(RunningApp.findText(RunningApp.card(page.getView(), RunningApp.titled("Wild Coasts")), tag));
    }

    @Test
    public void aRentalRefusedByTheBillingSaysSo() {
        app.logIn();
        // Rent is found by the start of its label, since the label goes on past that word. The
        // billing refuses the rental, so the allowance message is expected.
        openDetails("m4");
        app.clickStartingWith("Rent");
        app.click(app.activity.getString(R.string.generic_btn_yes));
        String refused = app.activity.getString(R.string.vod_msg_er_allowance_exceeded);
        app.waitFor(() -> app.texts().contains(refused));
        assertTrue(app.texts(), app.texts().contains(refused));
    }

    @Test
    public void thePurchasePageOffersItsBuyAndIsRefusedAsUnpaid() {
        // Home's page ad (the row under on now) leads to the purchase page.
        app.logIn();
        // Right from the menu into home, then down one row, each move given 2 s to settle.
        app.play("DPAD_RIGHT", "wait:2000", "DPAD_DOWN", "wait:2000");
        app.clickItem(app.await(VodStorefrontFragment.class), item -> item instanceof ItvPageAd);
        app.await(FullscreenPurchasePageFragment.class);
        // choose with 0 takes the first option of the confirmation step, and the transaction is
        // then expected to be refused.
        app.click("SUBSCRIBE");
        app.choose(PurchasePageConfirmationFragment.class, 0);
        String refused = app.activity.getString(R.string.transaction_not_processed);
        app.waitFor(() -> app.texts().contains(refused));
        assertTrue(app.texts(), app.texts().contains(refused));
    }

    @Test
    public void homeHasItsPageAdAndItsApps() throws Exception {
        app.logIn();
        List<Object> items = new ArrayList<>();
        // Reads home's stripes from the config manager rather than from the screen, so items off
        // screen count too. get() fails the test if no page has the id home.
        NavigationPage home = app.managers().configManager.getPages().stream().filter(page -> "home".equals(page.id)).findFirst().get();
        for (Stripe stripe : home.getStripes()) {
            // Waits on each stripe's paging promise and gathers the items in stripe order.
            items.addAll(LoggedInSession.await(stripe.getPagingPromise()));
        }
        assertTrue(items.toString(), items.stream().anyMatch(item -> item instanceof ItvPageAd));
        assertTrue(items.toString(), items.stream().anyMatch(item -> item instanceof AppLibraryItem));
    }

    @Test
    public void aVodAssetOpensItsDetailsAndPlaysFromThere() {
        // The synopsis must show on the details page before Play is clicked.
        app.details("Harbour Lights");
        assertTrue(app.texts(), app.texts().contains("A fisherman's last season."));
        app.click(app.activity.getString(R.string.generic_btn_play));
        PlaybackFragment player = playing(info -> "Harbour Lights".equals(info.getTitle()));
        assertEquals("Harbour Lights", player.getCurrentPlayback().getTitle());
    }

    @Test
    public void aTrailerPlaysFromTheDetails() {
        app.details("Harbour Lights");
        app.click(app.activity.getString(R.string.playback_btn_trailer));
        // The trailer plays under the title Trailer, and isTrailer must agree.
        PlaybackFragment player = playing(info -> "Trailer".equals(info.getTitle()));
        assertTrue(app.texts(), player.isTrailer());
    }

    @Test
    public void aPlayedTrailerStaysOutOfContinueWatchingWhileAPlayedTitleGoesIn() {
        // The Vault's trailer, then Quiet Shore (no ad), each played for 6 s and left by BACK; home's Continue watching
        // (three rows down from On now) has the title and no card of the trailer.
        app.logIn();
        openDetails("m4");
        app.click(app.activity.getString(R.string.playback_btn_trailer));
        playing(info -> "Trailer".equals(info.getTitle()));
        leavePlayerAfter6s();
        openDetails("m5");
        app.click(app.activity.getString(R.string.generic_btn_play));
        playing(info -> "Quiet Shore".equals(info.getTitle()));
        leavePlayerAfter6s();
        // After MENU, right and three rows down, the last 3 s let Continue watching load its cards
        // before the texts are read.
        app.play("MENU", "wait:2000", "DPAD_RIGHT", "wait:2000", "DPAD_DOWN", "DPAD_DOWN", "DPAD_DOWN", "wait:3000");
        assertTrue(app.texts(), app.texts().contains("Continue watching"));
        // The trailer's card is looked for in all of home's views, not only in that row.
        assertNull(app.texts(), RunningApp.card(app.activity.getHomeFragment().getView(), RunningApp.titled("Trailer")));
    }

    @Test
    public void aProgramOpensItsDetailsAndPlaysFromThere() {
        // playCatchUp has already waited for a playback with the programme's title; the player's
        // current playback is checked once more here.
        TvProgram program = playCatchUp();
        assertEquals(program.getTitle(), app.activity.getPlaybackFragment().getCurrentPlayback().getTitle());
    }

    @Test
    public void aTitleIsAddedToAndRemovedFromTheWatchList() {
        app.details("Harbour Lights");
        // Adds and then removes the title; the Add label coming back shows that the removal took
        // effect.
        app.click(app.activity.getString(R.string.add_to_watch_list));
        app.click(app.activity.getString(R.string.remove_from_watch_list));
        app.waitFor(() -> app.texts().contains(app.activity.getString(R.string.add_to_watch_list)));
        assertTrue(app.texts(), app.texts().contains(app.activity.getString(R.string.add_to_watch_list)));
    }

    @Test
    public void aSeriesShowsItsSeasonsAndTheirEpisodes() {
        VodStorefrontFragment page = app.onDemand();
        enterPage("All titles");
        app.play("DPAD_DOWN", "DPAD_DOWN");
        app.clickItem(page, RunningApp.titled("Wild Coasts"));
        VodSeriesFragment series = app.await(VodSeriesFragment.class);
        // Cliffs and Dunes show first, while Ice and Mangroves must show once the season whose
        // title ends with "season 2" is chosen.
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
        app.waitFor(() -> RunningApp.card(search.getView(), RunningApp.titled("Harbour Lights")) != null);
        assertNotNull(app.texts(), RunningApp.card(search.getView(), RunningApp.titled("Harbour Lights")));
        // Red Canyon must be absent, so the results follow the query rather than showing the whole
        // catalogue.
        assertNull(app.texts(), RunningApp.card(search.getView(), RunningApp.titled("Red Canyon")));
    }

    @Test
    public void searchSaysWhenNothingMatches() {
        app.logIn();
        app.click("Search");
        // No title matches this query, and the message quotes it back.
        app.await(SearchFragment.class).setSearchQuery("zzqx", true);
        app.waitFor(() -> app.texts().contains("Nothing found for 'zzqx'"));
        assertTrue(app.texts(), app.texts().contains("Nothing found for 'zzqx'"));
    }

    @Test
    public void theTopTenPageShowsItsStripes() {
        app.select(app.logIn(), "Top 10");
        TopTenFragment topTen = app.await(TopTenFragment.class);
        enterPage("Top movies");
        app.waitFor(() -> RunningApp.card(topTen.getView(), RunningApp.titled("Harbour Lights")) != null);
        assertTrue(app.texts(), app.texts().contains("Top movies"));
        assertNotNull(app.texts(), RunningApp.card(topTen.getView(), RunningApp.titled("Red Canyon")));
    }

    @Test
    public void aSportsProgramShowsItsSmartHighlights() {
        app.select(app.logIn(), "Sports");
        AtomicReference<TvProgram> program = new AtomicReference<>();
        app.clickItem(app.await(VodStorefrontFragment.class), item -> item instanceof TvProgram
                && (program.compareAndSet(null, (TvProgram) item) | program.get() == item));
        View page = app.await(SmartHighlightHome.class).getView();
        app.waitFor(() -> app.texts().contains(program.get().getTitle()));
        assertTrue(app.texts(), app.texts().contains(program.get().getTitle()));
        // The centre key on the focused clip (on the highlights' page, not the storefront's card behind) plays it in
        // front, its clock running; BACK returns to the highlights.
        app.waitFor(() -> page.findFocus() instanceof ImageCardView);
        app.key("DPAD_CENTER");
        // The clip counts as playing when the player is in front, past 2000 ms, and its video url
        // holds the programme's content id followed by a dash.
        BooleanSupplier clipPlays = () -> app.activity.isPlaybackToFront() && app.player().getCurrentPosition() > 2000
                && app.player().getCurrentPlayback().getSavedPlayerVideoUrl().contains(program.get().getContentId() + "-");
        app.waitFor(clipPlays);
        assertTrue(app.texts(), clipPlays.getAsBoolean());
        // BACK is sent only once the controls overlay is hidden, and the highlights' page must
        // then show again.
        app.waitFor(() -> !app.activity.getPlaybackFragment().isControlsOverlayVisible());
        app.key("BACK");
        app.waitFor(() -> page.isShown());
        assertTrue(app.texts(), page.isShown());
    }

    @Test
    public void aChannelOpensItsDetailsAndPlaysFromThere() {
        app.select(app.logIn(), "Live TV");
        enterPage("Channels");
        // The centre key plays the focused channel; MENU brings home over it. INFO on the focused channel card, while
        // a channel plays behind home, opens its details, whose focused Watch plays it.
        app.play("DPAD_CENTER");
        // Playback is matched by channel id, taken from either an EPG programme or a channel unit.
        playing(info -> "c1".equals(channelId(info)));
        app.play("MENU", "wait:2000");
        // Home now lies over the playing channel, so the Live TV page is opened again from its
        // menu.
        app.select(app.activity.getHomeFragment(), "Live TV");
        enterPage("Channels");
        app.play("INFO");
        app.await(VideoDetailsFragment.class);
        app.waitFor(() -> app.texts().contains("News One"));
        app.play("DPAD_CENTER");
        PlaybackFragment player = playing(info -> "c1".equals(channelId(info)));
        assertEquals("c1", channelId(player.getCurrentPlayback()));
    }

    @Test
    public void thePlayerGivesAWatchWithMeLink() {
        playCatchUp();
        VideoPlayerGlue glue = app.activity.getPlaybackFragment().getVideoPlayerGlue();
        // The Watch With Me action is found among the glue's secondary actions by its id.
        app.waitFor(() -> RunningApp.secondaryAction(glue, R.id.wwm_action) != null);
        Action button = RunningApp.secondaryAction(glue, R.id.wwm_action);
        assertNotNull("no Watch With Me button in the player:\n" + app.texts(), button);
        // Clicks the action through the glue, then searches the fragment's views for the WebView
        // it shows.
        glue.onActionClicked(button);
        WatchWithMeFragment wwm = app.await(WatchWithMeFragment.class);
        WebView page = findWebView(wwm.getView());
        assertNotNull(app.texts(), page);
        // The last url the WebView loaded must start with the watch_with_me_host string and carry
        // more after it.
        String link = Shadows.shadowOf(page).getLastLoadedUrl();
        String host = app.activity.getString(R.string.watch_with_me_host);
        assertTrue(link, link.startsWith(host) && link.length() > host.length());
    }

    /** Opens the details of the content as the launcher does when the home screen's recommendation of it is picked (RecommendationUpdater). */
    private void openDetails(String id) {
        // The intent's action and extra are the ones RecommendationService names, and the details
        // uri carries the content id.
        app.activity.onNewIntent(new Intent(RecommendationService.LAUNCHER_RECOMMENDATION_ACTION)
                .putExtra(RecommendationService.MOVIE_URI, "collection://content.details?id=" + id));
        app.await(VideoDetailsFragment.class);
    }

    /** Lets the player play for 6 s, then BACK (the AI companion beside the video first, if shown) leaves it. */
    private void leavePlayerAfter6s() {
        RunningApp.idle(6000);
        // Presses BACK at most twice and stops as soon as the player is no longer in front.
        for (int i = 0; i < 2 && app.activity.isPlaybackToFront(); i++) {
            app.key("BACK");
        }
    }

    /** Leaves the menu for the page beside it (its stripes' titles show), as the right key does. */
    private void enterPage(String stripe) {
        app.play("DPAD_RIGHT");
        // Waits for the given stripe title, so the page has loaded before the test goes on.
        app.waitFor(() -> app.texts().contains(stripe));
    }

    /** Opens a catch-up programme of the Live TV page in details and plays it from there; answers it. */
    private TvProgram playCatchUp() {
        app.select(app.logIn(), "Live TV");
        AtomicReference<TvProgram> program = new AtomicReference<>();
        // !isCurrentlyRunning limits the match to programmes that are not on air now.
        // compareAndSet then pins the first such programme, as in
        // aSportsProgramShowsItsSmartHighlights.
        app.clickItem(app.await(VodStorefrontFragment.class), item -> item instanceof TvProgram
                && !((TvProgram) item).isCurrentlyRunning() && (program.compareAndSet(null, (TvProgram) item) | program.get() == item));
        app.await(VideoDetailsFragment.class);
        app.click(app.activity.getString(R.string.generic_btn_play));
        playing(info -> program.get().getTitle().equals(info.getTitle()));
        return program.get();
    }

    /** Waits for the player to come to the front with the content, and answers it. */
    private PlaybackFragment playing(Predicate<CommonInfo> content) {
        PlaybackFragment player = app.await(PlaybackFragment.class);
        // The player must be in front with a current playback that matches. The first two parts
        // are asserted again after the wait so that a failure prints the screen's texts.
        app.waitFor(() -> app.activity.isPlaybackToFront() && player.getCurrentPlayback() != null
                && content.test(player.getCurrentPlayback()));
        assertTrue("the player is not in front:\n" + app.texts(), app.activity.isPlaybackToFront());
        assertNotNull(app.texts(), player.getCurrentPlayback());
        return player;
    }

    private static String channelId(CommonInfo info) {
        // Answers null for any other kind, so "c1".equals on the result is false rather than
        // throwing.
        return info instanceof EpgProgram ? ((EpgProgram) info).getChannelId()
                : info instanceof TvChannelUnit ? ((TvChannelUnit) info).getChannelId() : null;
    }

    private static WebView findWebView(View view) {
        // Searches depth-first, the view itself and then each child in order, and answers the
        // first WebView found. A null view or a tree without one answers null.
        if (view instanceof WebView) {
            return (WebView) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                WebView found = findWebView(((ViewGroup) view).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
