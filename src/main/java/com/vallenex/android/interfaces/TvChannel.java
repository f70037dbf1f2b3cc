package com.vallenex.android.interfaces;

import com.vallenex.android.ItvJSONParser;
import com.vallenex.android.backoffice.tv.ItvChannelObject;
import com.vallenex.android.constants.ImageUsage;

import org.json.JSONObject;

/** A live channel. */
public interface TvChannel extends Playable, TvChannelUnit {
    /** 1 for an adult channel. */
    int getAdult();

    /** The image for the usage, or null when there is none. */
    String getImage(ImageUsage usage);

    String getThumbnail();

    /** Whether the channel streams over HLS straight from its url, without a resource request. */
    boolean isPlayableDirectly();

    /** The channel of the backend's JSON. */
    static TvChannel fromJSON(JSONObject json) throws InstantiationException {
        return ItvJSONParser.parse(ItvChannelObject.class, json);
    }

    /** The channel of the content: the channel itself, or a program's channel; else null. */
    static TvChannel getChannel(CommonInfo info) {
        if (info instanceof TvChannel) {
            return (TvChannel) info;
        }
        return info instanceof EpgProgram ? ((EpgProgram) info).getChannel() : null;
    }
}
