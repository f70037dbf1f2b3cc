// Stand-in for the IMA SDK's ads manager (an ad service's SDK that can't be had): plays one linear ad.
package com.google.ads.interactivemedia.v3.api;

import android.os.Handler;
import android.os.Looper;

import com.google.ads.interactivemedia.v3.api.player.AdMediaInfo;
import com.google.ads.interactivemedia.v3.api.player.VideoAdPlayer;
import com.google.ads.interactivemedia.v3.api.player.VideoProgressUpdate;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Plays the ad's media file through the app's VideoAdPlayer: init loads it (then LOADED), start asks the content to
 * pause and plays it; the player's callbacks become STARTED, PAUSED, RESUMED, AD_PROGRESS, and at its end COMPLETED,
 * CONTENT_RESUME_REQUESTED and ALL_ADS_COMPLETED; a media error goes to the error listeners (400). Events reach the
 * listeners on the main thread, none once the break is discarded or the manager destroyed.
 */
final class VastAdsManager implements AdsManager, VideoAdPlayer.VideoAdPlayerCallback {
    private final VideoAdPlayer player;
    private final AdMediaInfo media;
    private final Ad ad;
    private final List<AdErrorEvent.AdErrorListener> errorListeners = new CopyOnWriteArrayList<>();
    private final List<AdEvent.AdEventListener> eventListeners = new CopyOnWriteArrayList<>();
    private final Handler main = new Handler(Looper.getMainLooper());
    private boolean started;
    private boolean over;

    VastAdsManager(VideoAdPlayer player, AdMediaInfo media, String creativeId) {
        this.player = player;
        this.media = media;
        AdPodInfo pod = () -> 1;
        ad = new Ad() {
            @Override
            public String getCreativeId() {
                return creativeId;
            }

            @Override
            public AdPodInfo getAdPodInfo() {
                return pod;
            }
        };
    }

    @Override
    public void addAdErrorListener(AdErrorEvent.AdErrorListener listener) {
        errorListeners.add(listener);
    }

    @Override
    public void addAdEventListener(AdEvent.AdEventListener listener) {
        eventListeners.add(listener);
    }

    @Override
    public Ad getCurrentAd() {
        return ad;
    }

    @Override
    public void init(AdsRenderingSettings settings) {
        player.addCallback(this);
        player.loadAd(media, ad.getAdPodInfo());
        fire(AdEvent.AdEventType.LOADED);
    }

    @Override
    public void start() {
        fire(AdEvent.AdEventType.CONTENT_PAUSE_REQUESTED);
        main.post(() -> {
            if (!over) {
                player.playAd(media);
            }
        });
    }

    @Override
    public void pause() {
        if (!over) {
            player.pauseAd(media);
        }
    }

    @Override
    public void resume() {
        if (!over) {
            player.playAd(media);
        }
    }

    @Override
    public void focus() {
    }

    @Override
    public void discardAdBreak() {
        end();
    }

    @Override
    public void destroy() {
        end();
        errorListeners.clear();
        eventListeners.clear();
    }

    /** The ad stops and its events end. */
    private void end() {
        if (!over) {
            over = true;
            player.removeCallback(this);
            player.stopAd(media);
        }
    }

    private void fire(AdEvent.AdEventType type) {
        main.post(() -> {
            if (over && type != AdEvent.AdEventType.CONTENT_RESUME_REQUESTED && type != AdEvent.AdEventType.ALL_ADS_COMPLETED) {
                return;
            }
            AdEvent event = new AdEvent() {
                @Override
                public AdEventType getType() {
                    return type;
                }

                @Override
                public Ad getAd() {
                    return ad;
                }
            };
            for (AdEvent.AdEventListener listener : eventListeners) {
                listener.onAdEvent(event);
            }
        });
    }

    // The player's callbacks, on any thread.

    @Override
    public void onPlay(AdMediaInfo info) {
        main.post(() -> {
            fire(started ? AdEvent.AdEventType.RESUMED : AdEvent.AdEventType.STARTED);
            started = true;
        });
    }

    @Override
    public void onPause(AdMediaInfo info) {
        fire(AdEvent.AdEventType.PAUSED);
    }

    @Override
    public void onResume(AdMediaInfo info) {
        fire(AdEvent.AdEventType.RESUMED);
    }

    @Override
    public void onAdProgress(AdMediaInfo info, VideoProgressUpdate progress) {
        fire(AdEvent.AdEventType.AD_PROGRESS);
    }

    @Override
    public void onEnded(AdMediaInfo info) {
        main.post(() -> {
            if (over) {
                return;
            }
            fire(AdEvent.AdEventType.COMPLETED);
            main.post(() -> {
                end();
                fire(AdEvent.AdEventType.CONTENT_RESUME_REQUESTED);
                fire(AdEvent.AdEventType.ALL_ADS_COMPLETED);
            });
        });
    }

    @Override
    public void onError(AdMediaInfo info) {
        main.post(() -> {
            if (over) {
                return;
            }
            end();
            AdError error = new AdError(400, "the ad's media file " + media.getUrl() + " could not be played");
            for (AdErrorEvent.AdErrorListener listener : errorListeners) {
                listener.onAdError(() -> error);
            }
        });
    }

    @Override
    public void onContentComplete() {
        // a pre-roll only: nothing plays after the content
    }
}
