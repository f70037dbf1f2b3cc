package com.vallenex.android.interfaces;

import android.os.Parcel;
import android.os.Parcelable;

import com.vallenex.android.ItvSession;

import java.util.HashMap;

/** Where and how a playable is streamed: url, protocol, encryption, ads and the pads (in seconds). */
public interface PlayableResource extends Parcelable {
    /** Streaming protocols; parcels store the ordinal, so the order stays. */
    enum Protocol {
        UNKNOWN, HLS, DASH, IGMP, IGMPV3, APP;

        /** The protocol of the name (any case); an unknown one is UNKNOWN. */
        public static Protocol from(String name) {
            for (Protocol p : values()) {
                if (p.name().equalsIgnoreCase(name)) {
                    return p;
                }
            }
            return UNKNOWN;
        }
    }

    HashMap<String, String> getHeaderParams();

    void addHeaderParam(String key, String value);

    String getAnalyticsSubObjectId();

    void setAnalyticsSubobjectId(String analyticsSubobjectId);

    String getPlaybackUrl();

    void setPlaybackUrl(String playbackUrl);

    String getOriginalPlaybackUrl();

    boolean hasPlaybackUrl();

    Protocol getPlayableProtocol();

    boolean isEncrypted();

    Boolean getEncrypted();

    String getEncryptionType();

    boolean isPCA();

    int getPadin();

    int getPadout();

    int getStartOffset();

    int getEndOffset();

    String getIdentifierUrl();

    /** Puts the session's values into the playback URL's placeholders (always from the original URL). */
    void updatePlaybackUrlIfHasAds(ItvSession session, Playable playable, boolean needReplaceArgs);

    String getVastUrl();

    void clearVastUrl();

    void setProtocolData(String key, Object data);

    Object getProtocolData(String key);

    /** A copy of the resource of its own (a parcel round trip): the holder may change it without touching the original. */
    /** A plain resource for a URL alone (an ad's media file): not encrypted, no pads, HLS for a playlist. */
    static PlayableResource forUrl(String url) {
        Protocol protocol = url != null && url.contains(".m3u8") ? Protocol.HLS : Protocol.UNKNOWN;
        return new com.vallenex.android.interfaces.impl.PlayableResourceImpl(false, protocol, url, "", "None", 0, 0, false);
    }

    static PlayableResource makePrivate(PlayableResource resource) {
        Parcel parcel = Parcel.obtain();
        try {
            parcel.writeParcelable(resource, 0);
            parcel.setDataPosition(0);
            return parcel.readParcelable(resource.getClass().getClassLoader());
        } finally {
            parcel.recycle();
        }
    }
}
