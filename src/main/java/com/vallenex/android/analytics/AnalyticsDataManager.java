/*
 * Fans session lifecycle calls and events out to registered analytic sessions, in the order they
 * were added. Listeners live in an unsynchronised list, so adding or removing one from inside a
 * callback loop throws ConcurrentModificationException.
 */
package com.vallenex.android.analytics;

import android.content.Context;

import com.vallenex.android.MultithreadedExecutor;
import com.vallenex.android.backoffice.session.SessionDataManager;
import com.vallenex.android.throwables.CalledFromWrongThreadException;
import com.vallenex.android.utils.ItvLog;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class AnalyticsDataManager extends MultithreadedExecutor {
	private static final String TAG = AnalyticsDataManager.class.getSimpleName();

	private List<AnalyticSession> listeners = new ArrayList<>();

	public AnalyticsDataManager(Context context, int certificateResource) {
		// Passing the current device seconds makes the event factory's server offset zero, for
		// example 1000 - 1000 = 0, until a real server time is set.
		AnalyticsEventFactory.setServerTime(System.currentTimeMillis() / 1000);
		mContext = context;
		mCertificateRes = certificateResource;
	}

	public void addListener(AnalyticSession listener) {
		listeners.add(listener);
	}

	public void removeListener(AnalyticSession listener) {
		listeners.remove(listener);
	}

	public void startSession(SessionDataManager sessionDataManager) {
		for(AnalyticSession a : listeners) {
			a.startSession(sessionDataManager);
		}
	}

	public void stopSession() {
		// The try wraps the whole loop, so one listener that fails to stop leaves every listener
		// after it running.
		try {
			for(AnalyticSession a : listeners) {
				a.stopSession();
			}
		} catch(InstantiationException | CalledFromWrongThreadException e) {
			ItvLog.d(TAG, "Unable to stop Analytics session!", e);
		}
	}

	public void pause() {
		// Any InstantiationException is swallowed without a log entry.
		try {
			for(AnalyticSession a : listeners) {
				a.sendNow();
			}
			AnalyticsManager.pause();
		} catch(InstantiationException e) {}
	}

	public void resume() {
		for(AnalyticSession a : listeners) {
			// Unlike stopSession, the try sits inside the loop, so a failing listener is logged
			// and the next one is still resumed.
			try {
				a.resume();
			} catch(InstantiationException e) {
				ItvLog.d(TAG, "Unable to resume Analytics session!", e);
			}
		}
	}

	/**
	 * Returns the first listener reporting the MINERVA_ANALYTYICS type, cast to AnalyticsManager;
	 * a listener of another class reporting that type would throw ClassCastException.
	 */
	AnalyticsManager getSession() {
		for(AnalyticSession a : listeners) {
			if(a.getSessionType() == AnalyticSession.AnalyticSessionType.MINERVA_ANALYTYICS) {
				return (AnalyticsManager) a;
			}
		}
		return null;
	}

	/**
	 * Returns the first registered session of the type, or null when none matches.
	 */
	public AnalyticSession getAnalyticSession(AnalyticSession.AnalyticSessionType type) {
		for(AnalyticSession a : listeners) {
			if(a.getSessionType() == type) {
				return a;
			}
		}
		return null;
	}

	public void addEvent(final JSONObject event) {
		for(AnalyticSession a : listeners) {
			a.addEvent(event);
		}
	}

	private final int mCertificateRes;
	private final Context mContext;

	@Override
	public void cleanup() {

	}

	/**
	 * Contract each analytic backend implements so the manager can drive it without knowing its
	 * class.
	 */
	public interface AnalyticSession {
		void startSession(SessionDataManager denominationProvider);

		void stopSession() throws InstantiationException, CalledFromWrongThreadException;

		void sendNow();

		void addEvent(JSONObject event);

		void resume() throws InstantiationException;

		AnalyticSessionType getSessionType();

		void pauseAnalytic();

		enum AnalyticSessionType {
			MINERVA_ANALYTYICS,
			GOOGLE_ANALYTICS,
			UNKNOWN;
		}
	}
}
