/*
 * Runs each test against a BackendServer started on a fresh port and a new ItvSession that is not
 * yet logged in. Login goes through a CredentialsProvider that answers with fixed login data and
 * the first account, so home() yields the ManagerHolder whose managers the tests drive. The static
 * helpers newSession, login and await are public so other tests can reuse them. await is what lets
 * promises finish, because the session's work is posted to the Robolectric main looper, which only
 * advances while await idles it.
 */
package com.vallenex.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.vallenex.android.backoffice.UserAccountObject;
import com.vallenex.android.backoffice.configurables.M11StripeUtils;
import com.vallenex.android.backoffice.configurables.NavigationPage;
import com.vallenex.android.backoffice.configurables.Stripe;
import com.vallenex.android.backoffice.session.DeviceFollowData;
import com.vallenex.android.backoffice.session.ServicePackage;
import com.vallenex.android.backoffice.session.SessionDataManager;
import com.vallenex.android.backoffice.tv.ItvProgramObject;
import com.vallenex.android.interfaces.CommonInfo;
import com.vallenex.android.interfaces.TvChannel;
import com.vallenex.android.interfaces.TvProgram;
import com.vallenex.android.itvfusion.devices.CasIdProvider;
import com.vallenex.android.remotescheduler.RecordingInfoBundleObject;
import com.vallenex.android.remotescheduler.RecordingsDataManager_v3;
import com.vallenex.android.throwables.EdgeCommException;
import com.vallenex.android.utils.async.Promise;
import com.vallenex.android.utils.async.SyncAdapter;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import com.vallenex.android.backoffice.vod.ItvVodAssetObject;
import com.vallenex.android.backoffice.vod.ItvVodSeasonObject;
import com.vallenex.android.backoffice.vod.ItvVodSeriesObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import androidx.core.util.Pair;

import com.vallenex.itvfusion.tv.yourtv.topten.TopTenPromiseUtils;

import kotlin.coroutines.EmptyCoroutineContext;
import kotlinx.coroutines.BuildersKt;

import opbackend.BackendServer;

/**
 * The session and its managers against the backend stand-in on 127.0.0.1, as the app joins them: the login data
 * comes from the credentials provider, home() logs in and builds the managers.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = ItvSessionTest.App.class)
public class ItvSessionTest {
    /** The app as the session's code reaches it (ItvFusionApp.getInstance()); the test makes its own session. */
    public static class App extends ItvFusionApp {
        /**
         * Returning null keeps the app from making a session of its own; each test builds one with
         * newSession instead.
         */
        @Override
        protected ItvSession createSession() {
            return null;
        }
    }

    private int port;
    private ItvSession session;

    @Before
    public void startServer() throws Exception {
        port = BackendServer.start(0);
        session = newSession();
    }

    /** A session of an Android TV device with no features of its own, as the app makes it (not logged in). */
    public static ItvSession newSession() {
        return new ItvSession(RuntimeEnvironment.getApplication(), DeviceFollowData.DeviceType.ANDROID_TV,
                EnumSet.noneOf(ServicePackage.Feature.class), false, new CasIdProvider(), null);
    }

    @After
    public void stopServer() {
        // The session is shut down first, and only then is the server on the same port stopped.
        session.shutdown();
        BackendServer.stop(port);
    }

    private ManagerHolder login(String username, String password) throws Exception {
        return login(session, port, username, password);
    }

    /** The session's managers once it has logged in to the stand-in on the port as the user, with the first account. */
    public static ManagerHolder login(ItvSession session, int port, String username, String password) throws Exception {
        // The server URL is built from the port, so each session talks only to the server its own
        // test started.
        ItvSession.LoginData data = new ItvSession.LoginData("http://127.0.0.1:" + port, username, password, "test",
                SessionDataManager.UsernameType.CUSTOMER_ID, false, null, UserMigrationType.NONE, false);
        session.setCredentialsProvider(new ItvSession.CredentialsProvider() {
            @Override
            public Promise<ItvSession.LoginData> promiseLoginData(ItvSession s) {
                return Promise.forValue(data);
            }

            @Override
            public Promise<UserAccountObject> promiseSelectAccount(ItvSession.LoginData d, List<? extends UserAccountObject> accounts) {
                // Always picks the first account, so the server must offer at least one; an empty
                // list would make get(0) throw.
                return Promise.forValue(accounts.get(0));
            }
        });
        return await(session.home());
    }

    /** The promise's value; meanwhile the main looper runs what the session and the SDK post to it, its clock going on. */
    public static <T> T await(Promise<T> promise) throws Exception {
        promise.poke();
        // The limit is wall-clock time: after 60 seconds the loop stops whether or not the promise
        // has finished.
        long end = System.currentTimeMillis() + 60_000;
        while (!promise.isFinished() && System.currentTimeMillis() < end) {
            // Each pass advances the main looper's clock by 100 ms and runs whatever falls due,
            // then sleeps 5 ms so work on other threads can move on. A 2 s delay posted by the
            // session is reached after about 20 passes.
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
            Thread.sleep(5);
        }
        // If the loop timed out, this waits at most one more second. A failed promise surfaces as
        // an ExecutionException whose cause is the failure, which the wrong-password test relies
        // on.
        return SyncAdapter.valueForPromise(promise, 1, TimeUnit.SECONDS);
    }

    @Test
    public void aWrongPasswordIsRefusedAndTheRightOneLogsInWithTheAccounts() throws Exception {
        try {
            login("demo", "wrong");
            fail("logged in with a wrong password");
        } catch (ExecutionException e) {
            // The server's refusal of the password reaches the caller as an EdgeCommException
            // wrapped by the ExecutionException.
            assertTrue(e.getCause() instanceof EdgeCommException);
        }
        // The failed home() is forgotten in full before the same session logs in again with the
        // right password.
        session.forgetHome(Promise.Amnesia.FULL);

        ManagerHolder managers = login("demo", "demo123");
        assertEquals("cust-1", managers.sessionData.getCustomerId());
        assertTrue(managers.sessionData.hasAnyFeature());
        assertTrue(session.getAccounts().size() >= 2);
        assertEquals("acc-1", session.getUsers().getPrimaryAccount().getAccountId());
    }

    @Test
    public void theLineupAndTheGuideOfAWindowComeBack() throws Throwable {
        ManagerHolder managers = login("demo", "demo123");
        TvChannel[] lineup = managers.epg.getChannelLineup();
        assertTrue(lineup.length > 0);

        long start = System.currentTimeMillis();
        // Three hours in seconds: 3 * 3600 = 10800.
        int span = (int) TimeUnit.HOURS.toSeconds(3);
        // The runnable is run directly on the test thread, and the next line expects the window to
        // be collected once run returns.
        managers.epg.getChannelBrowseRunnable(lineup[0], start, span, ItvProgramObject.class).run();
        assertTrue(managers.epg.isEpgCollected(0, start, span));
        TvProgram now = managers.epg.getScheduledProgram(lineup[0], start);
        assertNotNull(now);
        // The program found for the start time must cover it: it starts at or before start and
        // ends after it.
        assertTrue(now.getStartDateTime() <= start && start < now.getEndDateTime());
    }

    @Test
    public void aPageGivesItsStripesAndAStripeItsItems() throws Exception {
        ManagerHolder managers = login("demo", "demo123");
        assertFalse(managers.configManager.getNavigation().isEmpty());
        NavigationPage home = await(managers.configManager.promisePage("home"));
        assertFalse(home.stripes.isEmpty());
        Stripe first = home.stripes.get(0);
        List<CommonInfo> items = await(first.category.getPagingPromise());
        assertFalse(items.isEmpty());
        // A page given by its id alone (as a nav item may give it) has no stripes.
        NavigationPage bare = BuildersKt.runBlocking(EmptyCoroutineContext.INSTANCE, (scope, continuation) -> {
            try {
                return NavigationPage.Companion.parse(new JSONObject("{\"id\": \"p\"}"), null, null, continuation);
            } catch (JSONException e) {
                throw new IllegalStateException(e);
            }
        });
        assertFalse(bare.isRecordingsPage());
    }

    @Test
    public void aVodAssetsDetailsAndAFavouriteAddedAndRemoved() throws Exception {
        ManagerHolder managers = login("demo", "demo123");
        CommonInfo asset = await(managers.edge.getDetailsPromise(first(managers, "ondemand")));
        assertFalse(asset.getTitle().isEmpty());

        assertTrue(await(managers.edge.promiseAddFavorite(asset.getContentId())));
        // Adding an item that is already a favourite resolves to false rather than failing, which
        // is how the second add is told apart from the first.
        assertFalse("already a favourite", await(managers.edge.promiseAddFavorite(asset.getContentId())));
        assertTrue(await(managers.edge.promiseRemoveFavorite(asset.getContentId())));
    }

    @Test
    public void aSeriesGivesItsSeasonsAndASeasonItsEpisodes() throws Exception {
        ManagerHolder managers = login("demo", "demo123");
        NavigationPage page = await(managers.configManager.promisePage("ondemand"));
        Stripe series = null;
        // The last stripe with id st-series wins. If none has it, series stays null and the next
        // line throws a NullPointerException, so the ondemand page must carry that stripe.
        for (Stripe stripe : page.stripes) {
            if ("st-series".equals(stripe.id)) series = stripe;
        }
        // The casts require the items to be of the VOD series, season and asset types.
        ItvVodSeriesObject show = (ItvVodSeriesObject) await(series.category.getPagingPromise()).get(0);
        List<CommonInfo> seasons = await(show.getPagingPromise());
        assertEquals(2, seasons.size());
        ItvVodSeasonObject second = (ItvVodSeasonObject) seasons.get(1);
        List<CommonInfo> episodes = await(second.getPagingPromise());
        assertEquals(3, episodes.size());
        // Index 1 is the second season, so its first episode must report season number 2.
        assertEquals(2, ((ItvVodAssetObject) episodes.get(0)).getSeasonNumber());
    }

    /**
     * Returns the first item of the first stripe on the page with the given id; an empty page or
     * stripe makes get(0) throw.
     */
    private static CommonInfo first(ManagerHolder managers, String pageId) throws Exception {
        NavigationPage page = await(managers.configManager.promisePage(pageId));
        return await(page.stripes.get(0).category.getPagingPromise()).get(0);
    }

    @Test
    public void aProgramRecordedListedAndDeletedChangesTheQuota() throws Exception {
        ManagerHolder managers = login("demo", "demo123");
        RecordingsDataManager_v3 recordings = managers.recordings_v3;
        // Only the second value of the quota pair is compared below. It must grow when the
        // recording is scheduled and return to its old value once the recording is cancelled.
        Pair<Long, Long> before = await(recordings.promiseGetQuota());

        TvChannel channel = managers.epg.getChannelLineup()[0];
        // Two hours from now, so the program asked for is the one running at that later time.
        long later = System.currentTimeMillis() + TimeUnit.HOURS.toMillis(2);
        TvProgram program = await(managers.epg.promiseProgram(channel, later));
        assertNotNull(await(recordings.promiseRecord(program, null)));
        Pair<Long, Long> reserved = await(recordings.promiseGetQuota());
        assertTrue("the recording takes quota", reserved.second > before.second);

        RecordingInfoBundleObject listed = await(recordings.createPresentRecordingPromise(program));
        assertNotNull("the recording is listed", listed.getRecordingSchedule());
        await(recordings.promiseCancelRecording(listed.getRecordingSchedule()));
        assertEquals(before.second, await(recordings.promiseGetQuota()).second);
    }

    @Test
    public void aSearchGivesTheMatchesOfEachProviderInItsOrder() throws Exception {
        ManagerHolder managers = login("demo", "demo123");
        List<ItvParentObject> providers = managers.search.getSearchables("coast", null, null);
        assertEquals("the four kinds of results and the page's fallback", 5, providers.size());
        // promiseQuery gives one Future per provider; the loop checks index by index that they
        // come in the providers' order.
        List<Future<Stripe>> stripes = await(managers.search.promiseQuery("coast", providers));
        List<List<String>> titles = new ArrayList<>();
        // The four kinds of results; the fallback (the last) shows its own stripe's category.
        for (int i = 0; i < 4; i++) {
            Stripe stripe = stripes.get(i).get();
            assertEquals(providers.get(i), stripe.category);
            List<String> row = new ArrayList<>();
            for (CommonInfo item : await(stripe.category.getPagingPromise())) {
                row.add(item.getTitle());
            }
            titles.add(row);
        }
        assertEquals("On Demand", stripes.get(2).get().getTitle());
        // Index 0 finds nothing for "coast", index 1 finds only titles starting with "Wild
        // Coasts", and index 2, the stripe titled "On Demand", finds exactly one. Index 3 is paged
        // but not checked, and the fallback at index 4 is not read.
        assertTrue("no channel is called so", titles.get(0).isEmpty());
        assertFalse(titles.get(1).isEmpty());
        for (String title : titles.get(1)) {
            assertTrue(title, title.startsWith("Wild Coasts"));
        }
        assertEquals(List.of("Wild Coasts"), titles.get(2));
    }

    @Test
    public void suspendGetPageGivesTheCategoryPageByPage() throws Exception {
        ManagerHolder managers = login("demo", "demo123");
        // The second stripe of the ondemand page, which must hold at least four items.
        ItvParentObject category = await(managers.configManager.promisePage("ondemand")).stripes.get(1).category;
        List<? extends CommonInfo> all = page(category, 0, 4);
        assertEquals(4, all.size());
        List<CommonInfo> twoPages = new ArrayList<>(page(category, 0, 2));
        // Page numbers count pages, not items. Page 0 of size 2 gives items 0 and 1, and page 1 of
        // size 2 gives items 2 and 3, so together they must equal page 0 of size 4.
        twoPages.addAll(page(category, 1, 2));
        assertEquals(all, twoPages);
    }

    private List<? extends CommonInfo> page(ItvParentObject category, int page, int size) throws InterruptedException {
        // suspendGetPage is a Kotlin suspend function object, so its invoke takes the continuation
        // as its last argument, and runBlocking waits for the result on the test thread.
        return BuildersKt.runBlocking(EmptyCoroutineContext.INSTANCE,
                (scope, continuation) -> PagerPromise.suspendGetPage.invoke(session, category, false, page, size, continuation));
    }

    @Test
    public void topTenOfRandomChannelsEndsWithFewerThanTenProgramsOrOneChannel() throws Exception {
        ManagerHolder managers = login("demo", "demo123");
        TvChannel[] lineup = managers.epg.getChannelLineup();
        // With fewer than ten channels and at most one program per channel, as the next check
        // asserts, a page of ten cannot fill.
        assertTrue(lineup.length < 10);
        TopTenPromiseUtils.RandomChannelPageFactory factory =
                new TopTenPromiseUtils.RandomChannelPageFactory(session, ItvParentObject.DUMMY);
        List<CommonInfo> programs = await(factory.getNextPagePromise(null, 0, 10, null, new AtomicInteger()));
        assertTrue(!programs.isEmpty() && programs.size() <= lineup.length);

        // reset is called on the class, so the state it clears is shared by every factory. It runs
        // before the lineup is cut to one channel.
        TopTenPromiseUtils.RandomChannelPageFactory.reset();
        managers.epg.setChannelLineup(new TvChannel[]{lineup[0]});
        // With a single channel the page holds exactly one program, though ten were asked for.
        assertEquals(1, await(factory.getNextPagePromise(null, 0, 10, null, new AtomicInteger())).size());
    }

    @Test
    public void aPageAdWhoseButtonLeadsToAPageResolvesToItsStripe() throws Exception {
        // The result is unused; the call is there so the session is logged in when the stripe is
        // parsed and its target resolved.
        login("demo", "demo123");
        Map<String, Object> fields = new HashMap<>();
        // By this test's name, target type 3 with the target "ondemand" is a button leading to
        // that page.
        fields.put("showAllTargetType", 3);
        fields.put("showAllTarget", "ondemand");
        Map<String, Object> slot = new HashMap<>();
        slot.put("id", "ad-1");
        slot.put("type", "page-ad");
        slot.put("fields", fields);
        ItvPageAd ad = new ItvPageAd("", "ad-image");
        ad.setStripe(M11StripeUtils.parseM11Stripe(slot, session));
        // The ad's target must resolve to the stripe parsed from the slot, compared with equals.
        assertEquals(ad.getStripe(), await(ad.promiseTarget()));
    }
}
