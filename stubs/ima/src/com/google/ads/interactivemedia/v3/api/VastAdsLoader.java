// Stand-in for the IMA SDK's ads loader (an ad service's SDK that can't be had): fetches and reads a VAST answer.
package com.google.ads.interactivemedia.v3.api;

import android.os.Handler;
import android.os.Looper;

import com.google.ads.interactivemedia.v3.api.player.AdMediaInfo;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.xml.parsers.DocumentBuilderFactory;

/**
 * Fetches the ad tag URL off the main thread and reads its VAST answer: the first inline ad with a linear creative
 * and a media file gives the loaded listeners a manager for it (on the main thread); a failed fetch (1005) or an
 * answer without such an ad (1009) gives the error listeners an ad error.
 */
final class VastAdsLoader implements AdsLoader {
    private final AdDisplayContainer container;
    private final List<AdErrorEvent.AdErrorListener> errorListeners = new CopyOnWriteArrayList<>();
    private final List<AdsLoadedListener> loadedListeners = new CopyOnWriteArrayList<>();
    private final Handler main = new Handler(Looper.getMainLooper());
    private volatile boolean released;

    VastAdsLoader(AdDisplayContainer container) {
        this.container = container;
    }

    @Override
    public void addAdErrorListener(AdErrorEvent.AdErrorListener listener) {
        errorListeners.add(listener);
    }

    @Override
    public void addAdsLoadedListener(AdsLoadedListener listener) {
        loadedListeners.add(listener);
    }

    @Override
    public void requestAds(AdsRequest request) {
        String url = request.getAdTagUrl();
        new Thread(() -> {
            VastAdsManager manager = null;
            AdError error;
            try {
                manager = read(fetch(url));
                error = manager == null ? new AdError(1009, "the VAST answer of " + url + " holds no linear ad with a media file") : null;
            } catch (Exception e) {
                error = new AdError(1005, "the ads request to " + url + " failed: " + e);
            }
            VastAdsManager loaded = manager;
            AdError failed = error;
            main.post(() -> {
                if (released) {
                    return;
                }
                if (failed != null) {
                    for (AdErrorEvent.AdErrorListener listener : errorListeners) {
                        listener.onAdError(() -> failed);
                    }
                } else {
                    for (AdsLoadedListener listener : loadedListeners) {
                        listener.onAdsManagerLoaded(() -> loaded);
                    }
                }
            });
        }, "VastAdsLoader").start();
    }

    private static Document fetch(String url) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setConnectTimeout(10_000);
        connection.setReadTimeout(10_000);
        try {
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                throw new java.io.IOException("HTTP " + connection.getResponseCode());
            }
            try (InputStream in = connection.getInputStream()) {
                return DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in);
            }
        } finally {
            connection.disconnect();
        }
    }

    /** A manager for the first inline ad's linear media file, or null when the answer holds none. */
    private VastAdsManager read(Document vast) {
        NodeList ads = vast.getElementsByTagName("Ad");
        for (int i = 0; i < ads.getLength(); i++) {
            Element ad = (Element) ads.item(i);
            NodeList inline = ad.getElementsByTagName("InLine");
            NodeList creatives = inline.getLength() == 0 ? null : ((Element) inline.item(0)).getElementsByTagName("Creative");
            for (int c = 0; creatives != null && c < creatives.getLength(); c++) {
                Element creative = (Element) creatives.item(c);
                NodeList linear = creative.getElementsByTagName("Linear");
                NodeList files = linear.getLength() == 0 ? null : ((Element) linear.item(0)).getElementsByTagName("MediaFile");
                String media = files == null || files.getLength() == 0 ? "" : files.item(0).getTextContent().trim();
                if (!media.isEmpty()) {
                    String creativeId = creative.hasAttribute("id") ? creative.getAttribute("id") : ad.getAttribute("id");
                    return new VastAdsManager(container.getPlayer(), new AdMediaInfo(media), creativeId);
                }
            }
        }
        return null;
    }

    @Override
    public void release() {
        released = true;
        errorListeners.clear();
        loadedListeners.clear();
    }
}
