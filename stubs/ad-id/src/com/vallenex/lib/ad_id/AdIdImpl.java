// Stand-in for the advertising-id service that AdIdWrapper.init loads by name: it registers itself and answers no id.
package com.vallenex.lib.ad_id;

import android.content.Context;

import com.vallenex.android.ad_id.AdIdHandler;
import com.vallenex.android.ad_id.AdIdWrapper;

public class AdIdImpl implements AdIdHandler {
    static {
        AdIdWrapper.setImpl(new AdIdImpl());
    }

    /** No advertising id is to be had. */
    @Override
    public String getAdId(Context context) {
        return null;
    }
}
