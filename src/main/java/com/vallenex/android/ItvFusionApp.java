package com.vallenex.android;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.vallenex.android.constants.PlayerType;
import com.vallenex.android.interfaces.CommonInfo;

import java.net.CookieHandler;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The application: it creates the session once (createSession, before any other start-up work), installs the
 * shared cookie handler, keeps the visible activity, the content picked last and the listeners told when the
 * session has to be let go.
 */
public abstract class ItvFusionApp extends Application implements Application.ActivityLifecycleCallbacks {

    protected static ItvFusionApp INSTANCE;

    /** The audio languages chosen per stream, kept for the process's life. */
    public static final Map<String, String> languageStreamsMap = new HashMap<>();

    protected ItvSession mSession;
    protected Handler mHandler;
    protected Activity currentActivity;

    private CommonInfo selectedMovie;
    private final List<SessionExpireListener> sessionExpireListeners = new CopyOnWriteArrayList<>();
    private final List<Object> clients = new CopyOnWriteArrayList<>();

    public static ItvFusionApp getInstance() {
        return INSTANCE;
    }

    /** Forgets the logged-in session's state before a new login; the session itself stays for the next one. */
    public static void cleanup() {
        if (INSTANCE != null) {
            INSTANCE.selectedMovie = null;
            if (INSTANCE.mSession != null) {
                INSTANCE.mSession.shutdown();
            }
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        INSTANCE = this;
        mHandler = new Handler(Looper.getMainLooper());
        CookieHandler.setDefault(new AbsUrlCommunicator.CompositeCookieManager());
        mSession = createSession();
        initPlayerFeatures();
        registerActivityLifecycleCallbacks(this);
    }

    protected abstract ItvSession createSession();

    protected void initPlayerFeatures() {
    }

    /** The resource to use for an id: a device build may put its own in place; by default the same. */
    public int matchResourceId(int resId) {
        return resId;
    }

    /** The app gives up its process: the session is shut down first. */
    protected void onSepuko() {
        if (mSession != null) {
            mSession.shutdown();
        }
        android.os.Process.killProcess(android.os.Process.myPid());
    }

    public PlayerType getPlayerType() {
        return PlayerType.values()[PreferenceSetting.PLAYER_DECODER_TYPE.getValueAsInt(this)];
    }

    public CommonInfo getSelectedMovie() {
        return selectedMovie;
    }

    public void setSelectedMovie(CommonInfo movie) {
        selectedMovie = movie;
    }

    public ItvSession.Bus getBus() {
        return mSession.getBus();
    }

    /** A service that works with the session registers while it runs. */
    public void onClientCreated(Object client) {
        clients.add(client);
    }

    public void onClientDestroyed(Object client) {
        clients.remove(client);
    }

    public void setSessionExpireListener(SessionExpireListener listener) {
        if (!sessionExpireListeners.contains(listener)) {
            sessionExpireListeners.add(listener);
        }
    }

    public void removeSessionExpireListener(SessionExpireListener listener) {
        sessionExpireListeners.remove(listener);
    }

    /** Tells the listeners that the session expired (or, migrated, moved to another customer). */
    public void onSessionExpired(boolean migrated) {
        mHandler.post(() -> {
            for (SessionExpireListener listener : sessionExpireListeners) {
                if (migrated) {
                    listener.migrationRelease();
                } else {
                    listener.release();
                }
            }
        });
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
    }

    @Override
    public void onActivityStarted(Activity activity) {
        currentActivity = activity;
    }

    @Override
    public void onActivityResumed(Activity activity) {
        currentActivity = activity;
    }

    @Override
    public void onActivityPaused(Activity activity) {
    }

    @Override
    public void onActivityStopped(Activity activity) {
        if (currentActivity == activity) {
            currentActivity = null;
        }
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
    }
}
