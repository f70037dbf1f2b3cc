/*
 * Contract for a pluggable source of an advertising identifier for a context.
 */
package com.vallenex.android.ad_id;

import android.content.Context;

public interface AdIdHandler {
	String getAdId(Context context);
}
