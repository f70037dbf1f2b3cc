/*
 * A no-op AnalyticSession and Singleton: every method body is empty, getSessionType returns null
 * and hashClass returns the runtime class, so a subclass such as GoogleAnalyticsManager overrides
 * only what it needs.
 */
package com.vallenex.android.analytics;

import com.vallenex.android.backoffice.session.SessionDataManager;
import com.vallenex.android.interfaces.Singleton;

import org.json.JSONObject;

public class GoogleAnalyticsManagerBase implements Singleton, AnalyticsDataManager.AnalyticSession {

    @Override
    public void cleanup() {

    }

    @Override
    public Class<? extends Singleton> hashClass() {
        // getClass() reports the subclass, so each subclass is found under its own type in the
        // hashClass search.
        return getClass();
    }

    static void pause() throws InstantiationException {

    }

    @Override
    public void pauseAnalytic() {

    }

    @Override
    public void resume() throws InstantiationException {

    }

    @Override
    public void sendNow() {

    }

    @Override
    public void addEvent(JSONObject event) {

    }

    @Override
    public AnalyticSessionType getSessionType() {
        return null;
    }

    @Override
    public void startSession(SessionDataManager sessionDataManager) {

    }

    @Override
    public void stopSession() {

    }
}
