package com.vallenex.android.analytics;

import static org.junit.Assert.assertEquals;

import com.vallenex.android.ItvPlayableObject;
import com.vallenex.android.LoggedInSession;
import com.vallenex.android.interfaces.CommonInfo;
import com.vallenex.android.interfaces.PlayMode;
import com.vallenex.android.interfaces.Playable;
import com.vallenex.itvfusion.tv.yourtv.ATVAnalyticsEventListenerImpl;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import opbackend.BackendServer;

/**
 * Watching content, as the player reports it to the analytics hub, sends a batch of events that the backend
 * stand-in ingests only with a valid checksum of its private key and the token.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = LoggedInSession.App.class)
public class AnalyticsBatchTest {
    @Rule
    public final LoggedInSession logged = new LoggedInSession();

    @Test
    public void watchingAnAssetSendsItsStartAndStopInABatch() throws Exception {
        AnalyticsManager.startWorkerThread();
        new ATVAnalyticsEventListenerImpl(logged.session.getAnalytics());
        CommonInfo asset = LoggedInSession.await(logged.managers.configManager.promisePage("ondemand")
                .alsoPromise(page -> page.stripes.get(0).category.getPagingPromise())).get(0);

        // the player's reports (CustomPlayerAdapter): the start, then the stop after 95 s
        AnalyticsBundle bundle = new AnalyticsBundle(new ItvPlayableObject((Playable) asset), asset, PlayMode.VOD.ordinal());
        AnalyticsEventListenerImpl.ANALYTICS_HANDLER.sendMessage(AnalyticsEventListenerImpl.ANALYTICS_HANDLER.obtainMessage(1, bundle));
        AnalyticsEventListenerImpl.ANALYTICS_HANDLER.sendMessage(AnalyticsEventListenerImpl.ANALYTICS_HANDLER.obtainMessage(2, 1, 95, bundle));
        LoggedInSession.waitFor(() -> !AnalyticsEventListenerImpl.ANALYTICS_HANDLER.hasMessages(2));
        logged.session.getAnalytics().pause(); // the app leaves the foreground

        LoggedInSession.waitFor(() -> BackendServer.analyticsEvents().size() >= 2);
        List<Object> types = new ArrayList<>();
        for (Map<String, Object> event : BackendServer.analyticsEvents()) {
            types.add(((Number) event.get("10")).intValue());
            assertEquals(asset.getAnalyticsObjectId(), event.get("14"));
        }
        assertEquals(List.of(31, 36), types);
    }
}
