package com.vallenex.android.utils;

import android.text.TextUtils;

import com.vallenex.android.constants.ScheduleStatus;
import com.vallenex.android.interfaces.CommonInfo;
import com.vallenex.android.interfaces.PlayMode;
import com.vallenex.android.interfaces.Playable;
import com.vallenex.android.interfaces.PlayableResource;
import com.vallenex.android.interfaces.TvProgram;
import com.vallenex.android.interfaces.TvRecording;
import com.vallenex.android.interfaces.VideoDetails;
import com.vallenex.android.interfaces.VodAsset;

import java.util.Locale;
import java.util.Objects;

/** What a content allows when it plays, and its progress; times are ms, positions and durations s. */
public final class PlaybackUtils {
    private PlaybackUtils() {
    }

    /** An ended program that the channel keeps for catch-up. */
    public static boolean hasCatchupTv(CommonInfo info) {
        return info instanceof TvProgram && ((TvProgram) info).isCatchupEnabled(System.currentTimeMillis());
    }

    /** A program that can be watched again from its start. */
    public static boolean hasRestartTv(CommonInfo info) {
        return info instanceof TvProgram && ((TvProgram) info).isRestartEnabled();
    }

    /** A program that can be paused while it airs. */
    public static boolean hasNetworkPauseLiveTv(CommonInfo info) {
        return info instanceof TvProgram && ((TvProgram) info).isNetworkPauseLtvEnabled();
    }

    public static boolean hasRestartTrickplay(CommonInfo info) {
        return info instanceof TvProgram && ((TvProgram) info).isRestartTrickplayEnabled();
    }

    /** Pausing live is allowed but restarting is not. */
    public static boolean hasOnlyNPLTEnabled(CommonInfo info) {
        return hasNetworkPauseLiveTv(info) && !hasRestartTv(info);
    }

    /** A program with a real airing time, not a placeholder of the guide. */
    public static boolean isRealTvProgram(CommonInfo info) {
        if (!(info instanceof TvProgram)) {
            return false;
        }
        TvProgram program = (TvProgram) info;
        return program.getStartDateTime() > 0 && program.getEndDateTime() > program.getStartDateTime();
    }

    public static boolean isVodOrRecording(CommonInfo info) {
        return info instanceof VodAsset || info instanceof TvRecording;
    }

    /** A recording that is being made now. */
    public static boolean isOngoingRecording(CommonInfo info) {
        return info instanceof TvRecording && ((TvRecording) info).getStatus() == ScheduleStatus.ONGOING;
    }

    /** A recording whose program airs at the time. */
    public static boolean isRecordingInProgress(CommonInfo info, long now) {
        if (!(info instanceof TvRecording)) {
            return false;
        }
        if (info instanceof TvProgram) {
            TvProgram program = (TvProgram) info;
            return program.getStartDateTime() <= now && now < program.getEndDateTime();
        }
        return isOngoingRecording(info);
    }

    public static PlayableResource getPlaybackResource(CommonInfo info) {
        return info instanceof Playable ? ((Playable) info).getDefaultPlayableResource() : null;
    }

    /**
     * The resource that a playback in the mode uses: the one the request carries, else the
     * content's; modes other than live skip multicast resources, which only carry the live stream.
     */
    public static PlayableResource getPlaybackResource(CommonInfo info, PlayMode mode, PlayableResource requested) {
        if (requested != null || !(info instanceof Playable)) {
            return requested;
        }
        if (mode != PlayMode.LIVE && ((Playable) info).getPlayableResources() != null) {
            for (PlayableResource resource : ((Playable) info).getPlayableResources()) {
                PlayableResource.Protocol protocol = resource.getPlayableProtocol();
                if (protocol != PlayableResource.Protocol.IGMP && protocol != PlayableResource.Protocol.IGMPV3) {
                    return resource;
                }
            }
        }
        return getPlaybackResource(info);
    }

    /** The url it plays from, or "" when it has none. */
    public static String getPlaybackUrl(CommonInfo info) {
        PlayableResource resource = getPlaybackResource(info);
        String url = resource != null ? resource.getPlaybackUrl() : null;
        return url != null ? url : "";
    }

    /** The length of the progress bar (s): a program's airing time, else the playable's duration. */
    public static int getMaxProgressValue(CommonInfo info) {
        if (info instanceof TvProgram && !(info instanceof TvRecording) && isRealTvProgram(info)) {
            TvProgram program = (TvProgram) info;
            return (int) ((program.getEndDateTime() - program.getStartDateTime()) / 1000);
        }
        return info instanceof Playable ? ((Playable) info).getDuration() : 0;
    }

    /** The progress (s): how far a program has aired at the time, else the playable's saved position. */
    public static int getCurrentProgressValue(CommonInfo info, long now) {
        if (info instanceof TvProgram && !(info instanceof TvRecording) && isRealTvProgram(info)) {
            long elapsed = (now - ((TvProgram) info).getStartDateTime()) / 1000;
            return (int) Math.max(0, Math.min(elapsed, getMaxProgressValue(info)));
        }
        return info instanceof Playable ? ((Playable) info).getPosition() : 0;
    }

    /** Whether the request differs from the last playback in its content or its mode. */
    public static boolean isNewPlayback(CommonInfo playable, PlayMode mode, int position, int defaultStartTime,
                                        CommonInfo lastPlayable, PlayMode lastMode) {
        return lastPlayable == null || mode != lastMode
                || !Objects.equals(playable != null ? playable.getUri() : null, lastPlayable.getUri());
    }

    /** Whether the request plays another url, or the same in another mode, than the player has. */
    public static boolean isNewPlaybackUrl(String url, PlayMode mode, long position, int defaultStartTimeMs,
                                           String lastUrl, PlayMode lastMode) {
        return mode != lastMode || !TextUtils.equals(url, lastUrl);
    }

    public static String getYear(CommonInfo info) {
        if (info instanceof VideoDetails) {
            return ((VideoDetails) info).getYear();
        }
        return info instanceof TvProgram ? ((TvProgram) info).getYear() : null;
    }

    /** "Title (year)", or the title alone without a year. */
    public static CharSequence addYearToTitle(String title, String year) {
        return TextUtils.isEmpty(year) ? title : title + " (" + year + ")";
    }

    /** An audio track's label: its language's name and, if any, its format ("English AC3"). */
    public static String getAudioTrackMeta(String language, String description) {
        String name = TextUtils.isEmpty(language) ? "" : new Locale(language).getDisplayLanguage();
        if (TextUtils.isEmpty(name)) {
            name = language != null ? language : "";
        }
        return TextUtils.isEmpty(description) ? name : (name + " " + description).trim();
    }
}
