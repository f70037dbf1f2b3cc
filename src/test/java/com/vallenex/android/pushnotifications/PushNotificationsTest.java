/*
 * Initialises PushNotifications with a listener that records each payload and caches it when the
 * handler asks for it to be shown on the next launch. It feeds JSON messages to the handler, reads
 * the cache back, and checks that unsubscribing stops delivery.
 */
package com.vallenex.android.pushnotifications;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import com.vallenex.android.ItvSessionTest;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.concurrent.atomic.AtomicReference;

/** A notification the push service delivers reaches the app's listener, which keeps it for the next launch. */
@RunWith(RobolectricTestRunner.class)
@Config(application = ItvSessionTest.App.class)
public class PushNotificationsTest {
    @Test
    public void aNotificationIsHandedToTheListenerAndCachedUntilShown() throws Exception {
        // The AtomicReference lets the lambda, which may only capture effectively final locals,
        // pass the last payload back to the test.
        AtomicReference<PushNotificationPayload> heard = new AtomicReference<>();
        // As the app's listener does: what is not shown now is kept for the next launch.
        PushNotifications.init(RuntimeEnvironment.getApplication(), PushNotificationsHandler.SHOW_ON_NEXT_LAUNCH, (handler, payload) -> {
            heard.set(payload);
            if (handler.shouldShowNotificationOnNextLaunch()) {
                PushNotificationsCache.getInstance().save(payload);
            }
        });

        // The "body" field arrives as the payload's message and "id" as its notificationId.
        PushNotifications.getHandler().onMessageReceived(new JSONObject().put("id", 42).put("title", "Tonight")
                .put("body", "The final is live at 8").put("contentUri", "collection://content.details?id=c3"));
        assertEquals("Tonight", heard.get().title);
        assertEquals("The final is live at 8", heard.get().message);

        // The cache hands the saved payload back once, and the next load returns null.
        PushNotificationPayload cached = PushNotificationsCache.getInstance().loadLatestNotification();
        assertEquals(42, cached.notificationId);
        assertEquals("collection://content.details?id=c3", cached.contentUri);
        assertNull("shown once", PushNotificationsCache.getInstance().loadLatestNotification());

        PushNotifications.unsubscribe();
        // Cleared so that the final check sees only what arrives after unsubscribing.
        heard.set(null);
        PushNotifications.getHandler().onMessageReceived(new JSONObject().put("id", 43).put("title", "Later"));
        assertSame("an unsubscribed device hears nothing", null, heard.get());
    }
}
