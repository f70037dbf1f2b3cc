/*
 * Builds analytics events as JSON objects whose field names are numeric string codes. Each Event
 * carries a type id and the list of Params it needs; createEvent writes the type, a
 * server-adjusted time and the application id, then copies each required attribute after checking
 * that it is present and of the declared Java type. The server time offset is static and shared by
 * every event built in the process. The NULL sentinel lets a caller mark a required parameter as
 * deliberately left out.
 */
package com.vallenex.android.analytics;

import android.os.Bundle;

import com.vallenex.android.utils.ItvLog;

import java.text.SimpleDateFormat;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

public class AnalyticsEventFactory {
	private static final String TAG = AnalyticsEventFactory.class.getSimpleName();

	/**
	 * Seconds added to the device clock to get server time.
	 */
	private static long mServerTimeOffset;

	/**
	 * For example, server time 1000 against device time 990 stores and returns an offset of 10.
	 */
	public static long setServerTime(long serverTime) {
		return mServerTimeOffset = serverTime - System.currentTimeMillis() / 1000;
	}

	/**
	 * Constants built without params have a null list, so their JSON holds only the type, time and
	 * application id.
	 */
	public enum Event {

		ENTER_EPG(1),
		EXIT_EPG(2),
		ENTER_WEB_VOD(3),
		EXIT_WEB_VOD(4),
		PURCHASE_VOD(41, Param.LOG_LEVEL_ID, Param.OBJECT_TYPE_ID, Param.OBJECT_ID, Param.PROTOCOL_TYPE_ID, Param.EVENT_VLAUE),
		PURCHASE_VOD_BUNDLE(44, Param.LOG_LEVEL_ID, Param.OBJECT_TYPE_ID, Param.OBJECT_ID, Param.SUB_OBJECT_ID, Param.EVENT_VLAUE),
		START_PLAYING(31, Param.LOG_LEVEL_ID, Param.OBJECT_TYPE_ID, Param.OBJECT_ID, Param.PROTOCOL_TYPE_ID, Param.SUB_OBJECT_ID, Param.DURATION, Param.AIR_START_TIME, Param.AIR_END_TIME, Param.LEGACY_ID),
		ASSET_TRICKPLAY(35, Param.LOG_LEVEL_ID, Param.OBJECT_TYPE_ID, Param.OBJECT_ID, Param.PROTOCOL_TYPE_ID, Param.TRICKPLAY_TYPE, Param.SUB_OBJECT_ID, Param.DURATION, Param.AIR_START_TIME, Param.AIR_END_TIME, Param.LEGACY_ID),
		STOP_PLAYING(36, Param.LOG_LEVEL_ID, Param.OBJECT_TYPE_ID, Param.OBJECT_ID, Param.PROTOCOL_TYPE_ID, Param.PLAYER_STATUS_ID, Param.SUB_OBJECT_ID, Param.DURATION, Param.AIR_START_TIME, Param.AIR_END_TIME, Param.LEGACY_ID),
		TUNE_IN(51, Param.LOG_LEVEL_ID, Param.OBJECT_TYPE_ID, Param.OBJECT_ID, Param.PROTOCOL_TYPE_ID, Param.SUB_OBJECT_ID, Param.AIR_START_TIME, Param.AIR_END_TIME, Param.LEGACY_ID),
		TUNE_OUT(52, Param.LOG_LEVEL_ID, Param.OBJECT_TYPE_ID, Param.OBJECT_ID, Param.PROTOCOL_TYPE_ID, Param.DURATION, Param.SUB_OBJECT_ID, Param.AIR_START_TIME, Param.AIR_END_TIME, Param.LEGACY_ID),
		LIVE_TRICKPLAY(53, Param.LOG_LEVEL_ID, Param.OBJECT_TYPE_ID, Param.OBJECT_ID, Param.PROTOCOL_TYPE_ID, Param.TRICKPLAY_TYPE, Param.DURATION, Param.SUB_OBJECT_ID, Param.AIR_START_TIME, Param.AIR_END_TIME, Param.LEGACY_ID),
		SEARCH_FEDERATED(81, Param.LOG_LEVEL_ID, Param.EVENT_VLAUE),
		SEARCH_VOD(82, Param.LOG_LEVEL_ID, Param.EVENT_VLAUE),
		SEARCH_EPG(84, Param.LOG_LEVEL_ID, Param.EVENT_VLAUE),
		LOGIN(101),
		LOG_OFF(102),
		BOOT(104, Param.LOG_LEVEL_ID, Param.LOG_VALUE, Param.SYSTEM_STATUS_ID),
		UI_SCREEN(200, Param.SCREEN_NAME),
		CONTENT_SELECTED(210, Param.CONTENT_SELECTED),
		PROMPT(220, Param.PROMPT),
		PLAYBACK_AUDIO_SUBTITLES_SELECTED(230, Param.PLAYBACK_AUDIO_SUBTITLES_SELECTED),
		PLAYBACK_ERROR(240, Param.PLAYBACK_ERROR),
		AI_ACTION(250, Param.AI_ACTION),
		ADVERTISEMENT(260, Param.ADVERTISEMENT),
		AI_INTERACTION(270, Param.AI_INTERACTION),
		PLAYBACK_TUNE_IN(280, Param.PLAYBACK_TUNE_IN),
		THIRD_PARTY_APP(290, Param.THIRD_PARTY_APP);

		private final int mKey;
		private final Param[] mParams;

		Event(int key) {
			mKey = key;
			mParams = null;
		}

		Event(int key, Param... params) {
			mKey = key;
			mParams = params;
		}

		/**
		 * Linear search by type id; an unknown id such as 99 throws instead of returning null.
		 */
		public static Event getByTypeID(int typeID) {
			for(Event e : values()) {
				if(e.getKey() == typeID) {
					return e;
				}
			}
			throw new IllegalArgumentException("Unknown Event Type ID: " + typeID);
		}

		public int getKey() {
			return mKey;
		}
	}

	/**
	 * Each constant pairs the JSON field name with the Java type its value must be an instance of.
	 */
	public enum Param {

		EVENT_TYPE_ID("10", Integer.class),
		EVENT_TIME("11", Long.class),
		APPLICATION_ID("12", String.class),
		OBJECT_TYPE_ID("13", Integer.class),
		OBJECT_ID("14", String.class),
		PROTOCOL_TYPE_ID("15", Integer.class),
		SYSTEM_STATUS_ID("16", Integer.class),
		PLAYER_STATUS_ID("17", Integer.class),
		TRICKPLAY_TYPE("18", Integer.class),
		LOG_LEVEL_ID("19", Integer.class),
		LOG_VALUE("20", String.class),
		DURATION("21", Integer.class),
		SUB_OBJECT_ID("22", String.class),
		/**
		 * Shares key "16" with SYSTEM_STATUS_ID, so getByKey("16") returns SYSTEM_STATUS_ID, which
		 * is declared first; the Object type accepts any non-null value.
		 */
		EVENT_VLAUE("16", Object.class),
		SCREEN_NAME("100", Bundle.class),
		AIR_START_TIME("27", Long.class),
		AIR_END_TIME("28", Long.class),
		LEGACY_ID("14Sec", String.class),
		CONTENT_SELECTED("110", Bundle.class),
		PROMPT("120", Bundle.class),
		PLAYBACK_AUDIO_SUBTITLES_SELECTED("130", Bundle.class),
		PLAYBACK_ERROR("140", Bundle.class),
		AI_ACTION("150", Bundle.class),
		ADVERTISEMENT("160", Bundle.class),
		AI_INTERACTION("170", Bundle.class),
		PLAYBACK_TUNE_IN("180", Bundle.class),
		THIRD_PARTY_APP("190", Bundle.class);

		private final String mKey;
		private final Class<?> mType;

		Param(String key, Class<?> type) {
			mKey = key;
			mType = type;
		}

		/**
		 * First constant with an equal key wins; an unknown key throws.
		 */
		public static Param getByKey(String key) {
			for(Param p : values()) {
				if(p.getKey().equals(key)) {
					return p;
				}
			}
			throw new IllegalArgumentException("Unknown Param key: " + key);
		}

		public String getKey() {
			return mKey;
		}
	}

	private static final String APPLICATION_ID = "1";

	/**
	 * With no attribute map, the parameter check is skipped entirely and only the three header
	 * fields are written.
	 */
	public static JSONObject createEvent(Event event) throws WrongParameterException {
		return createEvent(event, null);
	}

	public static JSONObject createEvent(Event event, Map<Param, Object> attributes) throws WrongParameterException {
		return createEvent(event, attributes, false);
	}

	/**
	 * Compared by identity: putting it in the map satisfies the required-parameter check while
	 * writing nothing for that field.
	 */
	public static final Object NULL = new Object();

	/**
	 * @param skipOffset Skip the TUNE_IN event offset
	 */
	public static JSONObject createEvent(Event event, Map<Param, Object> attributes, boolean skipOffset) throws WrongParameterException {
		// These counts are only logged; extra attributes not in the event's list are ignored
		// without error.
		int expectedParamsLength = event.mParams != null ? event.mParams.length : 0;
		int actualParamsLength = attributes != null ? attributes.keySet().size() : 0;

		ItvLog.d(TAG, "expected " + expectedParamsLength + " params, received " + actualParamsLength + " params");

		JSONObject result = new JSONObject();

		try {

			result.put(Param.EVENT_TYPE_ID.getKey(), event.getKey());

			// TUNE_IN is backdated by 30 seconds unless skipOffset is set, for example device 1000
			// plus offset 10 gives 1010, and TUNE_IN gives 980.
			final long eventTime = (System.currentTimeMillis() / 1000 + mServerTimeOffset - (event.equals(Event.TUNE_IN) && !skipOffset ? TimeUnit.MILLISECONDS.toSeconds(30000) : 0));
			result.put(Param.EVENT_TIME.getKey(), eventTime);
			result.put(Param.APPLICATION_ID.getKey(), APPLICATION_ID);

			if(event.mParams != null && attributes != null) {

				for(Param param : event.mParams) {
					Object value = attributes.get(param);
					// A required parameter absent from the map fails the whole event; no partial
					// JSON is returned.
					if(value == null) {
						throw new WrongParameterException("Event " + event.name() + " is missing parameter " + param.name());
					}

					if(value == NULL) {
						ItvLog.d(TAG, "Event " + event.name() + " skips parameter " + param.name());
					}
					else {
						// Exact boxing matters: DURATION given as 5L, a Long, fails because it
						// expects Integer.
						if(!param.mType.isInstance(value)) {
							throw new WrongParameterException("Parameter " + param.name() + " expects " + param.mType.getSimpleName() + " value but received " + value.getClass().toString());
						}

						result.put(param.getKey(), value);

						// A live TUNE_OUT never reports a time later than the program's air end time
						if(param.equals(Param.AIR_END_TIME) && event.equals(Event.TUNE_OUT) && result.optString(Param.OBJECT_TYPE_ID.getKey()).equals(String.valueOf(AnalyticsEventListener.OBJ_TYPE_LIVE)) && eventTime > (long)value) {
							// For example, an event time of 2000 with an air end of 1900 is
							// rewritten to 1900.
							result.put(Param.EVENT_TIME.getKey(), value);
						}
					}
				}
			}
		} catch(JSONException e) {
			// JSON write failures are reported through the same checked exception as parameter
			// errors.
			throw new WrongParameterException(e);
		}

		return result;
	}

	static String debugEvent(JSONObject event) {
		return "";
	}

	private static final SimpleDateFormat sDateFormatter = new SimpleDateFormat("HH:mm:ss", Locale.ROOT);
	private static final StringBuilder sDebugEventBuilder = new StringBuilder();

	private static Object toHumanValue(Param p, Object value) {
		return value;
	}

	@SuppressWarnings("unused")
	public static class WrongParameterException extends Throwable {
		private WrongParameterException(String reason) {
			super(reason);
		}

		private WrongParameterException(Throwable cause) {
			super(cause);
		}
	}
}
