package com.vallenex.android;

import java.lang.ref.WeakReference;

/**
 * The UI follows the customer's services ("UX by service"): when a resync brings services whose fingerprint
 * differs from the one the UI was built for, the navigation is rebuilt. Not while playback is in front: the
 * update waits (isPendingNavPanelUpdate) until the screen that holds it reports the resync again. After a
 * purchase the new UI comes at once; otherwise the user confirms it first.
 */
public final class UxByService {

    /** Why the services may have changed. */
    public enum UxByServiceTrigger {
        UX_BY_SERVICE_TRIGGER_NONE,
        UX_BY_SERVICE_TRIGGER_PURCHASE_SCREEN,
        UX_BY_SERVICE_TRIGGER_RESYNC
    }

    /** The screen whose UI is rebuilt. */
    public interface ResyncContext {
        /** Asks the user to confirm the update; the confirmation calls updateNow(true). */
        void selectOkayBeforeUpdate();

        void refreshUi(boolean isSuccessful);

        void showToast(int stringResId, int duration);

        boolean isPlaybackActive();
    }

    private static final UxByService INSTANCE = new UxByService();

    public static UxByService getInstance() {
        return INSTANCE;
    }

    private String servicesFingerprint;
    private boolean pendingNavPanelUpdate;
    /** The user is asked to confirm the update (once, until it is made). */
    private boolean asked;
    private UxByServiceTrigger trigger = UxByServiceTrigger.UX_BY_SERVICE_TRIGGER_NONE;
    private WeakReference<ResyncContext> context = new WeakReference<>(null);

    private UxByService() {
    }

    /** The services the UI is built for; another fingerprint than the last one means the UI is out of date. */
    public synchronized void setServicesFingerprint(String fingerprint) {
        if (servicesFingerprint != null && fingerprint != null && !fingerprint.equals(servicesFingerprint)) {
            pendingNavPanelUpdate = true;
        }
        if (fingerprint != null) {
            servicesFingerprint = fingerprint;
        }
    }

    public synchronized void setUiUpdateTrigger(UxByServiceTrigger trigger) {
        this.trigger = trigger;
    }

    public synchronized boolean isPendingNavPanelUpdate() {
        return pendingNavPanelUpdate;
    }

    /** A resync arrived: an out-of-date UI is updated now (after the user's okay), unless playback is in front. */
    public void onResyncAccountReceived(ResyncContext resyncContext) {
        boolean afterPurchase;
        synchronized (this) {
            context = new WeakReference<>(resyncContext);
            if (!pendingNavPanelUpdate || asked || resyncContext.isPlaybackActive()) {
                return;
            }
            afterPurchase = trigger == UxByServiceTrigger.UX_BY_SERVICE_TRIGGER_PURCHASE_SCREEN;
            asked = !afterPurchase;
        }
        if (afterPurchase) {
            updateNow(true);
        } else {
            resyncContext.selectOkayBeforeUpdate();
        }
    }

    /** Rebuilds the UI of the screen that reported the resync. */
    public void updateNow(boolean isSuccessful) {
        ResyncContext resyncContext;
        synchronized (this) {
            pendingNavPanelUpdate = false;
            asked = false;
            resyncContext = context.get();
        }
        if (resyncContext != null) {
            resyncContext.refreshUi(isSuccessful);
        }
    }
}
