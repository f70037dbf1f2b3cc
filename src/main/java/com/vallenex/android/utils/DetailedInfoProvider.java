package com.vallenex.android.utils;

import android.content.Context;
import android.text.TextUtils;

import com.vallenex.android.R;
import com.vallenex.android.backoffice.session.SessionDataManager;
import com.vallenex.android.interfaces.CommonInfo;
import com.vallenex.android.interfaces.Episodic;
import com.vallenex.android.interfaces.Genre;

import java.util.ArrayList;
import java.util.List;

/** The texts of content details: durations, season and episode titles, genres, progress. */
public class DetailedInfoProvider {

    /** The session's provider (SessionDataManager.getInfoProvider); the texts come from the static helpers. */
    public DetailedInfoProvider(Context context, SessionDataManager sessionData) {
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
}
