/*
 * Keeps one static handler for advertising IDs and caches the first non-null ID it gives back.
 */
package com.vallenex.android.ad_id;

import android.content.Context;

import com.vallenex.android.utils.ItvLog;

public class AdIdWrapper {
	private static AdIdHandler impl;
	private static String adId;
	private static final String TAG = "AdIdWrapper";
	private static final String AD_ID_IMPL = "com.vallenex.lib.ad_id.AdIdImpl";

	public static void init() {
		try {
			// Only checks that the class can be loaded and initialised; the handler itself is
			// installed through setImpl.
			Class.forName(AD_ID_IMPL);
			ItvLog.d(TAG, "AdId implementation is: " + impl);
		} catch(ClassNotFoundException e) {
			ItvLog.d(TAG, "No AdId integration", e);
			impl = null;
		}
	}

	public static void setImpl(AdIdHandler handler) {
		impl = handler;
	}

	public static String getAdId(Context ctx) {
		// A null result is not cached, so the next call asks the handler again.
		if(adId == null && impl != null) {
			adId = impl.getAdId(ctx);
		}
		return adId;
	}
}
