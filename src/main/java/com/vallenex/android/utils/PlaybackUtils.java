package com.vallenex.android.utils;

import android.content.Context;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.text.format.DateUtils;

import com.vallenex.android.ItvSession;
import com.vallenex.android.remotescheduler.RecAsset;

import com.vallenex.android.constants.ScheduleStatus;
import com.vallenex.android.interfaces.CommonInfo;
import com.vallenex.android.interfaces.Episodic;
import com.vallenex.android.interfaces.Genre;
import com.vallenex.android.interfaces.PlayMode;
import com.vallenex.android.interfaces.Playable;
import com.vallenex.android.interfaces.PlayableResource;
import com.vallenex.android.interfaces.TvProgram;
import com.vallenex.android.interfaces.TvRecording;
import com.vallenex.android.interfaces.VideoDetails;
import com.vallenex.android.interfaces.VodAsset;
import com.vallenex.android.playback.Track;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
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

    /** The tracks whose language the map names (e.g. "qaa" as "Original version") show that name instead. */
    public static void renameTracksIfRequired(Map<String, String> languageNames, Track[] tracks) {
        if (languageNames == null || tracks == null) {
            return;
        }
        for (Track track : tracks) {
            String name = track.getLangCode() != null ? languageNames.get(track.getLangCode()) : null;
            if (!TextUtils.isEmpty(name)) {
                track.setLanguageName(name);
            }
        }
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

    private static Context context() {
        return ItvSession.getInstance().getContext();
    }

    /** The content's own title, "" for none. */
    public static String getMainTitle(CommonInfo info) {
        String title = info != null ? info.getTitle() : null;
        return title != null ? title : "";
    }

    /** The title of a card: the main title, and for an episode its season and episode ("Title · S1 E2"). */
    public static String getTitle(CommonInfo info) {
        String title = getMainTitle(info);
        if (info instanceof Episodic) {
            String numbers = DetailedInfoProvider.getSeasonEpisodeFullTitle(context(), null,
                    ((Episodic) info).getSeasonNumber(), ((Episodic) info).getEpisodeNumber(), null);
            return TextUtils.isEmpty(numbers) ? title : title + " \u00b7 " + numbers;
        }
        return title;
    }

    /** The title of an on-demand content in the player, without its year (shown beside it, getYear). */
    public static String getTitleVod(CommonInfo info) {
        return getMainTitle(info);
    }

    /**
     * The line under a card's title: an episode's season, episode and episode title; a program's
     * airing time; else the year.
     */
    public static String getSubtitle(CommonInfo info) {
        if (info instanceof Episodic) {
            Episodic episode = (Episodic) info;
            return DetailedInfoProvider.getSeasonEpisodeFullTitle(context(), episode.getEpisodeTitle(),
                    episode.getSeasonNumber(), episode.getEpisodeNumber(), null);
        }
        if (info instanceof TvProgram) {
            return getTimingString(info);
        }
        String year = getYear(info);
        return year != null ? year : "";
    }

    /**
     * The subtitle of a card of a regular stripe: a landscape card (whose title is the main title
     * alone) shows the card's subtitle; a portrait card, whose title already names the episode,
     * shows the episode title, else the airing time or year.
     */
    public static String getRegularStripeSubtitle(CommonInfo info, boolean horizontal) {
        if (!horizontal && info instanceof Episodic && !TextUtils.isEmpty(((Episodic) info).getEpisodeTitle())) {
            return ((Episodic) info).getEpisodeTitle();
        }
        return horizontal || !(info instanceof Episodic) ? getSubtitle(info) : "";
    }

    /** The expanded metadata of a card: year, duration and genres, those that are known. */
    public static String getMetadataText(CommonInfo info) {
        List<String> parts = new ArrayList<>();
        String year = getYear(info);
        if (!TextUtils.isEmpty(year)) {
            parts.add(year);
        }
        if (info instanceof Playable && ((Playable) info).getDuration() > 0) {
            parts.add(DetailedInfoProvider.formatDuration(context(), ((Playable) info).getDuration(), 2));
        }
        if (info instanceof Genre && ((Genre) info).getGenreUnit() != null
                && !((Genre) info).getGenreUnit().getGenres().isEmpty()) {
            parts.add(((Genre) info).getGenre());
        }
        return TextUtils.join(" \u00b7 ", parts);
    }

    /** A program's airing time in the device's time format: "20:00 - 21:30"; "" for other content. */
    public static String getTimingString(CommonInfo info) {
        if (!(info instanceof TvProgram)) {
            return "";
        }
        TvProgram program = (TvProgram) info;
        java.text.DateFormat format = DateFormat.getTimeFormat(context());
        return format.format(new Date(program.getStartDateTime())) + " - " + format.format(new Date(program.getEndDateTime()));
    }

    /** The day a program airs, told from the time: "Today", "Yesterday", "Tomorrow" or its date. */
    public static String getTimingValue(CommonInfo info, long now) {
        if (!(info instanceof TvProgram)) {
            return "";
        }
        return DateUtils.getRelativeTimeSpanString(((TvProgram) info).getStartDateTime(), now, DateUtils.DAY_IN_MILLIS).toString();
    }

    /** What is left of a program on the air: "25 min"; "" for other content or a program that ended. */
    public static String getTimeLeft(CommonInfo info) {
        if (!(info instanceof TvProgram)) {
            return "";
        }
        long left = ((TvProgram) info).getEndDateTime() - System.currentTimeMillis();
        return left > 0 ? DetailedInfoProvider.formatDuration(context(), (int) Math.ceil(left / 1000.0), 2) : "";
    }

    /** How far (s) a recording that is being made has got at the time, up to its length. */
    public static int getActiveRecordingProgressValue(RecAsset recording, long now) {
        long recorded = (now - recording.getStartDateTime()) / 1000;
        return (int) Math.max(0, Math.min(recorded, getMaxProgressValue(recording)));
    }
}
