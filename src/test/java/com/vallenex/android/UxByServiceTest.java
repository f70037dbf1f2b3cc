/*
 * Drives the UxByService singleton through a recording ResyncContext to check when new services
 * lead to a UI refresh. Setting a services fingerprint marks a pending update only when it differs
 * from the last one. A resync callback then does nothing while playback is active, otherwise asks
 * first, unless the trigger is a purchase screen, in which case it refreshes at once. updateNow
 * finishes an update that was asked about and clears the pending flag.
 */
package com.vallenex.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import java.util.ArrayList;
import java.util.List;

/** The UI follows the customer's services: a new set of services rebuilds it, not while playback is in front. */
public class UxByServiceTest {

    /**
     * Records each callback as a string in call order so a whole sequence can be compared; toasts
     * are ignored and playing sets what isPlaybackActive reports.
     */
    private static final class Screen implements UxByService.ResyncContext {
        final List<String> calls = new ArrayList<>();
        boolean playing;

        @Override
        public void selectOkayBeforeUpdate() {
            calls.add("ask");
        }

        @Override
        public void refreshUi(boolean isSuccessful) {
            calls.add("refresh " + isSuccessful);
        }

        @Override
        public void showToast(int stringResId, int duration) {
        }

        @Override
        public boolean isPlaybackActive() {
            return playing;
        }
    }

    @Test
    public void changedServicesUpdateTheUiOnceNothingPlaysAskingFirstUnlessAfterAPurchase() {
        // A shared instance, so the test sets the trigger itself before relying on it.
        UxByService ux = UxByService.getInstance();
        Screen screen = new Screen();
        ux.setUiUpdateTrigger(UxByService.UxByServiceTrigger.UX_BY_SERVICE_TRIGGER_NONE);
        ux.setServicesFingerprint("a,b");
        // The same fingerprint twice counts as no change, so the resync below must call nothing.
        ux.setServicesFingerprint("a,b");
        ux.onResyncAccountReceived(screen);
        assertTrue("same services: nothing to do", screen.calls.isEmpty());

        // A third service makes the fingerprint differ, so an update becomes pending.
        ux.setServicesFingerprint("a,b,c");
        assertTrue(ux.isPendingNavPanelUpdate());
        screen.playing = true;
        ux.onResyncAccountReceived(screen);
        assertTrue("waits while playback is in front", screen.calls.isEmpty());

        screen.playing = false;
        // With playback stopped the pending update goes ahead, but only as far as asking the user.
        ux.onResyncAccountReceived(screen);
        assertEquals(List.of("ask"), screen.calls);
        // The user's answer completes the update: the UI is refreshed and the pending flag is
        // cleared.
        ux.updateNow(true);
        assertEquals(List.of("ask", "refresh true"), screen.calls);
        assertFalse(ux.isPendingNavPanelUpdate());

        // With the purchase-screen trigger the resync skips the question and refreshes directly.
        ux.setUiUpdateTrigger(UxByService.UxByServiceTrigger.UX_BY_SERVICE_TRIGGER_PURCHASE_SCREEN);
        ux.setServicesFingerprint("a,b,c,d");
        ux.onResyncAccountReceived(screen);
        assertEquals("after a purchase the new UI comes at once", List.of("ask", "refresh true", "refresh true"), screen.calls);
    }
}
