package com.vallenex.android;

import android.net.Uri;

import com.vallenex.android.backoffice.session.SessionDataManager;
import com.vallenex.android.interfaces.Playable;
import com.vallenex.android.throwables.EdgeCommException;

import java.io.IOException;

import java.util.HashMap;
import java.util.Map;

/**
 * The playback resource manager's side of a playback URL. For now only what the content's resources need
 * (PlayableResourceImpl.updatePlaybackUrlIfHasAds): the session's values put in place of the placeholders of the
 * URL's query ($customerId$, $deviceId$, $regionId$, $contentId$, as the playback request headers name them).
 */
public final class PRMManager {
    private PRMManager() {
    }

    /**
     * The URL with its query's placeholders replaced by the session's values; unchanged when needReplaceArgs is off,
     * it has no query or the session has no data yet. currentUrl is the URL that plays now.
     */
    public static String replacePlaceholders(String url, String currentUrl, ItvSession session, Playable playable,
                                             boolean needReplaceArgs) throws EdgeCommException, IOException {
        SessionDataManager data = session != null ? session.getSessionData() : null;
        if (!needReplaceArgs || url == null || !url.contains("?") || data == null) {
            return url;
        }
        Map<String, String> values = new HashMap<>();
        values.put("$customerId$", data.getCustomerId());
        values.put("$deviceId$", data.getDeviceId());
        values.put("$regionId$", data.getRegionId());
        values.put("$contentId$", playable != null ? playable.getContentId() : null);
        Uri uri = Uri.parse(url);
        Uri.Builder builder = uri.buildUpon().clearQuery();
        for (String name : uri.getQueryParameterNames()) {
            for (String value : uri.getQueryParameters(name)) {
                String replaced = values.get(value);
                builder.appendQueryParameter(name, replaced != null ? replaced : value);
            }
        }
        return builder.build().toString();
    }
}
