package com.vallenex.android;

import android.content.Context;

import androidx.preference.PreferenceManager;

import com.vallenex.android.playback.Track;

import java.util.Locale;

/**
 * Audio and subtitle track names ("language-codec" or "language-kind", e.g. "eng-ac3", "eng-cc") and the user's
 * subtitle choice: off, on (a subtitle track) or closed captions, kept in the preferences.
 */
public final class TrackUtils {
    private static final String KEY_SHOW_TEXT = "show_text";

    /** What subtitles show: none, a subtitle track, or closed captions. */
    public enum ShowText { OFF, ON, ccON }

    private TrackUtils() {
    }

    public static ShowText getSavedShowText(Context context) {
        String saved = PreferenceManager.getDefaultSharedPreferences(context).getString(KEY_SHOW_TEXT, ShowText.OFF.name());
        try {
            return ShowText.valueOf(saved);
        } catch (IllegalArgumentException e) {
            return ShowText.OFF;
        }
    }

    /** The subtitle track the user picked sets the choice: index 0 is "Off", a CC track closed captions. */
    public static ShowText saveShowText(Track track, Context context) {
        ShowText showText = track.getArrIndex() == 0 ? ShowText.OFF : isCc(track.getTrackName()) ? ShowText.ccON : ShowText.ON;
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString(KEY_SHOW_TEXT, showText.name()).apply();
        return showText;
    }

    /** A closed-captions track: one part of its name is "cc" (or "cc1", "cc2"...). */
    public static boolean isCc(String trackName) {
        if (trackName == null) {
            return false;
        }
        for (String part : trackName.toLowerCase(Locale.ROOT).split("-")) {
            if (part.matches("cc\\d*")) {
                return true;
            }
        }
        return false;
    }

    /** The language of a track name: what comes before its first dash. */
    public static String safeSplitDash(String trackName) {
        if (trackName == null) {
            return null;
        }
        int dash = trackName.indexOf('-');
        return dash < 0 ? trackName : trackName.substring(0, dash);
    }

    /**
     * Whether the track is in the language: by its code before the dash ("eng-ac3"), or by the language's name that
     * starts its label (the platform player's "English AC3").
     */
    private static boolean isInLanguage(String track, String language) {
        if (language.equalsIgnoreCase(safeSplitDash(track))) {
            return true;
        }
        String name = new Locale(language).getDisplayLanguage();
        return track != null && !name.isEmpty() && !name.equalsIgnoreCase(language)
                && track.regionMatches(true, 0, name, 0, name.length());
    }

    /**
     * The first track in the language, one with the codec in its name first; -1 when the language is none or
     * no track has it.
     */
    public static int getPreferredTrackIndex(String[] tracks, String language, String codec) {
        if (language == null || tracks == null) {
            return -1;
        }
        int inLanguage = -1;
        for (int i = 0; i < tracks.length; i++) {
            if (isInLanguage(tracks[i], language)) {
                if (codec == null || codec.isEmpty() || tracks[i].toLowerCase(Locale.ROOT).contains(codec.toLowerCase(Locale.ROOT))) {
                    return i;
                }
                if (inLanguage < 0) {
                    inLanguage = i;
                }
            }
        }
        return inLanguage;
    }
}
