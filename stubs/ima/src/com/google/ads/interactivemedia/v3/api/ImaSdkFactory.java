// Stand-in for the IMA SDK's ImaSdkFactory (an ad service's SDK that can't be had): makes the stand-in's parts.
package com.google.ads.interactivemedia.v3.api;

import android.content.Context;
import android.view.ViewGroup;

import com.google.ads.interactivemedia.v3.api.player.ContentProgressProvider;
import com.google.ads.interactivemedia.v3.api.player.VideoAdPlayer;

/** Makes the settings, display container, loader, request and rendering settings that the app asks for. */
public class ImaSdkFactory {
    private static final ImaSdkFactory INSTANCE = new ImaSdkFactory();

    public static ImaSdkFactory getInstance() {
        return INSTANCE;
    }

    public static AdDisplayContainer createAdDisplayContainer(ViewGroup container, VideoAdPlayer player) {
        return new AdDisplayContainer() {
            @Override
            public ViewGroup getAdContainer() {
                return container;
            }

            @Override
            public VideoAdPlayer getPlayer() {
                return player;
            }
        };
    }

    public ImaSdkSettings createImaSdkSettings() {
        return new ImaSdkSettings() {
            private String language = "en";

            @Override
            public String getLanguage() {
                return language;
            }

            @Override
            public void setLanguage(String language) {
                this.language = language;
            }
        };
    }

    /** A loader that plays its ads through the container's player (the context and settings change nothing here). */
    public AdsLoader createAdsLoader(Context context, ImaSdkSettings settings, AdDisplayContainer container) {
        return new VastAdsLoader(container);
    }

    public AdsRequest createAdsRequest() {
        return new AdsRequest() {
            private String adTagUrl;
            private ContentProgressProvider provider;

            @Override
            public String getAdTagUrl() {
                return adTagUrl;
            }

            @Override
            public void setAdTagUrl(String url) {
                adTagUrl = url;
            }

            @Override
            public ContentProgressProvider getContentProgressProvider() {
                return provider;
            }

            @Override
            public void setContentProgressProvider(ContentProgressProvider provider) {
                this.provider = provider;
            }
        };
    }

    public AdsRenderingSettings createAdsRenderingSettings() {
        return new AdsRenderingSettings() {
            // The flag is kept but nothing in this stub ever reads it, so the skip button never
            // takes the focus, unlike the IMA SDK, where this setting decides whether the skip
            // button is focused once it shows.
            private boolean focusSkipButton = true;

            @Override
            public void setFocusSkipButtonWhenAvailable(boolean focus) {
                focusSkipButton = focus;
            }
        };
    }
}
