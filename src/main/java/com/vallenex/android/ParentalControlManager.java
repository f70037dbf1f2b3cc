package com.vallenex.android;

import android.content.Context;
import android.content.Intent;

import com.vallenex.android.backoffice.CustomerResult;
import com.vallenex.android.backoffice.UserAccountObject;
import com.vallenex.android.backoffice.session.SessionDataManager;
import com.vallenex.android.interfaces.CommonInfo;
import com.vallenex.android.interfaces.TvProgram;

import org.json.JSONObject;

/**
 * Parental control of the session: on when the customer has it, locked from the start, and telling the
 * screens (broadcast PARENTAL_CHANGE with PARENTAL_LOCKED) when it locks. The current account's parental
 * data says whether adult channels may be shown.
 */
public class ParentalControlManager {
    /** lock(LOCK_AUTOMATIC): the app locked by itself (a timer, the TV input going away), not the user. */
    public static final int LOCK_AUTOMATIC = 0;

    private final Context context;
    private final SessionDataManager sessionData;
    private boolean locked = true;
    private boolean lockedAutomatically;
    private boolean adultChannelsAllowed = true;

    public ParentalControlManager(Context context, SessionDataManager sessionData) {
        this.context = context;
        this.sessionData = sessionData;
        syncRating();
    }

    /** Off when the customer has no parental control. */
    public boolean isDisabled() {
        CustomerResult customer = sessionData.getCustomerResult();
        return customer == null || !customer.getParentalControlOn();
    }

    public synchronized boolean isLocked() {
        return locked && !isDisabled();
    }

    public synchronized boolean isLockedAutomatically() {
        return isLocked() && lockedAutomatically;
    }

    public boolean isAdultChannelsAllowed() {
        return adultChannelsAllowed;
    }

    /** Locks; reason LOCK_AUTOMATIC when the app does it by itself, any other when the user does. */
    public void lock(int reason) {
        synchronized (this) {
            locked = true;
            lockedAutomatically = reason == LOCK_AUTOMATIC;
        }
        Intent intent = new Intent(context.getPackageName() + ".PARENTAL_CHANGE")
                .setPackage(context.getPackageName())
                .putExtra("PARENTAL_LOCKED", true);
        context.sendBroadcast(intent);
    }

    /** Unlocked with the master PIN, until the next lock. */
    public void unlock() {
        synchronized (this) {
            locked = false;
            lockedAutomatically = false;
        }
        context.sendBroadcast(new Intent(context.getPackageName() + ".PARENTAL_CHANGE")
                .setPackage(context.getPackageName())
                .putExtra("PARENTAL_LOCKED", false));
    }

    /**
     * How long the parental decision on the content holds: a program's until it ends (the next one may be rated
     * otherwise); 0, no time, for other content.
     */
    public Permission getPermissions(CommonInfo content) {
        return new Permission(content instanceof TvProgram ? ((TvProgram) content).getEndDateTime() : 0L);
    }

    /** The time (ms epoch) until which a parental decision holds. */
    public static class Permission {
        private final long expireTime;

        Permission(long expireTime) {
            this.expireTime = expireTime;
        }

        public long getExpireTime() {
            return expireTime;
        }
    }

    /** Takes the current account's parental settings again (after the account changed). */
    public void syncRating() {
        UserAccountObject account = sessionData.getCurrentAccount();
        JSONObject parental = account != null ? account.getParentalData() : null;
        adultChannelsAllowed = parental == null || !parental.optBoolean("blockAdult");
    }
}
