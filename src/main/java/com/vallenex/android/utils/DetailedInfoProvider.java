package com.vallenex.android.utils;

import android.content.Context;
import android.text.TextUtils;
import android.text.format.DateFormat;

import com.vallenex.android.ItvSession;
import com.vallenex.android.R;
import com.vallenex.android.backoffice.session.SessionDataManager;
import com.vallenex.android.interfaces.CommonInfo;
import com.vallenex.android.interfaces.Episodic;
import com.vallenex.android.interfaces.Genre;
import com.vallenex.android.interfaces.Playable;
import com.vallenex.android.interfaces.PlayableResource;
import com.vallenex.android.interfaces.Purchasable;
import com.vallenex.android.interfaces.TvChannel;
import com.vallenex.android.interfaces.TvProgram;
import com.vallenex.android.multiscreen.ItvAndroidStbDevice;
import com.vallenex.android.multiscreen.ItvScreenDevice;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/** The texts of content details: durations, season and episode titles, genres, progress. */
public class DetailedInfoProvider {

    private final Context context;
    private final SessionDataManager sessionData;
    /** The app's own screen device, which the activity sets once playback is on. */
    private ItvScreenDevice companionDevice;

    /** The session's provider (SessionDataManager.getInfoProvider), for its locale's texts and its customer's currency. */
    public DetailedInfoProvider(Context context, SessionDataManager sessionData) {
        this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        this.sessionData = sessionData;
    }

    /** Dates in the guide's patterns, in the locale of the time it was made. */
    public static class Formatter {
        /** "14 March" */
        public final String dateWithMonthMediumNamePattern;
        /** "Thu, 14 Mar" */
        public final String dayOfWeekDatePattern;
        private final Locale locale;

        Formatter(Locale locale) {
            this.locale = locale;
            dateWithMonthMediumNamePattern = DateFormat.getBestDateTimePattern(locale, "dMMMM");
            dayOfWeekDatePattern = DateFormat.getBestDateTimePattern(locale, "EEEdMMM");
        }

        public String formatStartDateTime(long timeMs, String pattern) {
            return new SimpleDateFormat(pattern, locale).format(new Date(timeMs));
        }
    }

    public Formatter getNewFormatter() {
        return new Formatter(Locale.getDefault());
    }

    /** The duration (s) in at most two units: "1 h 5 min". */
    public String formatDuration(int seconds) {
        return formatDuration(context, seconds, 2);
    }

    /** A playable's duration; "" when it has none. */
    public String getDuration(CommonInfo info) {
        return info instanceof Playable && ((Playable) info).getDuration() > 0 ? formatDuration(((Playable) info).getDuration()) : "";
    }

    /** The duration as it follows a title: "(45 min)"; "" without one. */
    public String getDurationForTitle(CommonInfo info) {
        String duration = getDuration(info);
        return duration.isEmpty() ? "" : "(" + duration + ")";
    }

    public String getMainTitle(CommonInfo info) {
        return PlaybackUtils.getMainTitle(info);
    }

    public String getSuperheroTitle(CommonInfo info) {
        return PlaybackUtils.getMainTitle(info);
    }

    public String getSuperheroWidescreenSubtitle(CommonInfo info) {
        return PlaybackUtils.getSubtitle(info);
    }

    /** When a program starts: its day and time, "Today 20:00". */
    public String getProgramStartTime(long startMs) {
        return android.text.format.DateUtils.getRelativeTimeSpanString(startMs, System.currentTimeMillis(),
                android.text.format.DateUtils.DAY_IN_MILLIS) + " " + DateFormat.getTimeFormat(context).format(new Date(startMs));
    }

    /** A program's airing time: "20:00 - 21:30". */
    public String getFormattedTimingValue(TvProgram program) {
        return getFormattedTimingValue(program, false);
    }

    /** As above, after the day when withDay is set: "Today 20:00 - 21:30". */
    public String getFormattedTimingValue(TvProgram program, boolean withDay) {
        String timing = PlaybackUtils.getTimingString(program);
        return withDay ? PlaybackUtils.getTimingValue(program, System.currentTimeMillis()) + " " + timing : timing;
    }

    /** Where and when an episode airs: "12 Channel · Today 20:00 - 21:30" (the day only when withDay is set). */
    public String getTvEpisodeChannelTimeString(TvChannel channel, TvProgram program, boolean withDay) {
        String name = (channel.getChannelNumber() != null ? channel.getChannelNumber() + " " : "") + channel.getTitle();
        return program == null ? name.trim() : name.trim() + " \u00b7 " + getFormattedTimingValue(program, withDay);
    }

    /** "Season 2" of an episode or season; "" when it has no season number. */
    public String getSeasonString(CommonInfo info) {
        int season = info instanceof Episodic ? ((Episodic) info).getSeasonNumber() : 0;
        return season > 0 ? context.getString(R.string.meta_lbl_season, season) : "";
    }

    public String getSeasonStringLowerCase(CommonInfo info) {
        return getSeasonString(info).toLowerCase(Locale.getDefault());
    }

    /**
     * The price in the customer's currency (its symbol before or after the amount) and, with
     * withDuration, how long a rent lasts: "3.99 EUR / 2 d".
     */
    public String formatRentPriceDuration(Purchasable purchasable, boolean withDuration) {
        java.text.DecimalFormat formatter = sessionData != null ? sessionData.getCurrencyFormatter() : null;
        String amount = formatter != null ? formatter.format(purchasable.getPrice()) : String.valueOf(purchasable.getPrice());
        String symbol = sessionData != null && sessionData.getCurrency() != null ? sessionData.getCurrency() : "";
        String price = sessionData != null && sessionData.isCurrencyPrefixed() ? symbol + amount : (amount + " " + symbol).trim();
        return withDuration && purchasable.getRentHours() > 0
                ? price + " / " + formatDuration(purchasable.getRentHours() * 3600) : price;
    }

    /** The duration (s) in its largest units, at most maxParts of them: "2 h 5 min". */
    public static String formatDuration(Context context, int seconds, int maxParts) {
        return format(context, seconds, maxParts, false);
    }

    /** As formatDuration, down to seconds when withSeconds is set: "1 min 30 s". */
    public static String formatDurationWithSeconds(Context context, int seconds, int maxParts, boolean withSeconds) {
        return format(context, seconds, maxParts, withSeconds);
    }

    private static String format(Context context, int seconds, int maxParts, boolean withSeconds) {
        int[] amounts = {seconds / 86400, seconds % 86400 / 3600, seconds % 3600 / 60, seconds % 60};
        int[] units = {R.string.duration_days, R.string.duration_hours, R.string.duration_minutes, R.string.duration_seconds};
        List<String> parts = new ArrayList<>();
        int last = withSeconds ? 3 : 2;
        for (int i = 0; i <= last && parts.size() < maxParts; i++) {
            if (amounts[i] > 0) {
                parts.add(context.getString(units[i], amounts[i]));
            }
        }
        return parts.isEmpty() ? context.getString(units[last], 0) : TextUtils.join(" ", parts);
    }

    /** Durations and positions on progress bars count in whole minutes. */
    public static int roundProgressDuration(int seconds) {
        return Math.round(seconds / 60f);
    }

    /** "S1 E2 · Title", then the extra text if any; parts that are unknown (0 or empty) are left out. */
    public static String getSeasonEpisodeFullTitle(Context context, String episodeTitle, int season, int episode, String extra) {
        List<String> parts = new ArrayList<>();
        String numbers = ((season > 0 ? context.getString(R.string.meta_lbl_season_short, season) + " " : "")
                + (episode > 0 ? context.getString(R.string.meta_lbl_episode_short, episode) : "")).trim();
        if (!numbers.isEmpty()) {
            parts.add(numbers);
        }
        if (!TextUtils.isEmpty(episodeTitle)) {
            parts.add(episodeTitle);
        }
        if (!TextUtils.isEmpty(extra)) {
            parts.add(extra);
        }
        return TextUtils.join(" \u00b7 ", parts);
    }

    /** The season and episode title of an episode; "" for other content. */
    public String getSeasonEpisodeFullTitle(Context context, CommonInfo info) {
        if (!(info instanceof Episodic)) {
            return "";
        }
        Episodic episode = (Episodic) info;
        return getSeasonEpisodeFullTitle(context, episode.getEpisodeTitle(), episode.getSeasonNumber(), episode.getEpisodeNumber(), "");
    }

    /** The first genres of the content, at most max of them. */
    public String getGenres(Genre genre, int max) {
        List<String> all = genre.getGenreUnit().getGenres();
        return TextUtils.join(", ", all.subList(0, Math.min(max, all.size())));
    }

    public int getMaxProgressValue(CommonInfo info) {
        return PlaybackUtils.getMaxProgressValue(info);
    }

    public int getCurrentProgressValueM10(CommonInfo info, long now) {
        return PlaybackUtils.getCurrentProgressValue(info, now);
    }

    /** The screen device that this app acts as towards the household's other screens (a set-top box or not). */
    public void setCompanionDevice(ItvScreenDevice device) {
        companionDevice = device;
    }

    /**
     * Whether this device can't play the content: all its streams are multicast ones, which
     * only set-top boxes (as the app acts, else as the session's device is) receive.
     */
    public boolean isPlaybackPlatformDenied(Playable playable) {
        List<PlayableResource> resources = playable.getPlayableResources();
        boolean setTopBox = companionDevice != null ? companionDevice instanceof ItvAndroidStbDevice
                : ItvSession.getInstance().isMangedDevice();
        if (resources == null || resources.isEmpty() || setTopBox) {
            return false;
        }
        for (PlayableResource resource : resources) {
            PlayableResource.Protocol protocol = resource.getPlayableProtocol();
            if (protocol != PlayableResource.Protocol.IGMP && protocol != PlayableResource.Protocol.IGMPV3) {
                return false;
            }
        }
        return true;
    }
}
