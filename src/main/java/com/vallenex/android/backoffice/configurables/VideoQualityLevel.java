/*
 * Describes one selectable video quality: an id, a bitrate and a title that is localized when
 * titles exist and a fixed default otherwise.
 */
package com.vallenex.android.backoffice.configurables;

import androidx.collection.ArrayMap;

import com.vallenex.android.utils.UIUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class VideoQualityLevel {
	private int id;
	private long bitrate;
	private ArrayMap<String, String> titles;
	private String defaultTitle;

	public VideoQualityLevel(int id, long bitrate, ArrayMap<String, String> titles) {
		this.id = id;
		this.bitrate = bitrate;
		this.titles = titles;
	}

	public VideoQualityLevel(int id, long bitrate, String defaultTitle) {
		this(id, bitrate, new ArrayMap<String, String>());
		this.defaultTitle = defaultTitle;
	}

	/**
	 * getInt and getLong throw JSONException when id or bitrate is missing or not numeric; the
	 * titles array is optional.
	 */
	public static VideoQualityLevel parseExceptional(JSONObject json) throws JSONException {
		int id = json.getInt("id"); //$NON-NLS-1$
		long bitrate = json.getLong("bitrate"); //$NON-NLS-1$

		// localized titles keyed by locale
		ArrayMap<String, String> titles = ConfigurationManager.getStringsForLocales(json.optJSONArray("titles"));

		return new VideoQualityLevel(id, bitrate, titles);
	}

	public int getId() {
		return id;
	}

	public long getBitrate() {
		return bitrate;
	}

	public String getTitle() {
		// An empty map selects defaultTitle. A level parsed from JSON never sets one, so it
		// returns null if no localized titles were read.
		return !titles.isEmpty() ? UIUtils.getStringForCurrentLocale(titles) : defaultTitle;
	}
}
