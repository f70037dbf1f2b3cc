package com.vallenex.android.playback;

import android.content.Context;

import com.vallenex.android.TrackUtils;
import com.vallenex.android.utils.PlaybackUtils;

import java.util.Locale;

/**
 * An audio or subtitle track as the player offers it for choice: the player's track name (e.g. "eng-ac3"), the
 * language shown for it, a string resource that names it instead (-1 for none, as "Off" has one), a priority for
 * ordering and its index in the player's options (subtitle index 0 is "Off").
 */
public class Track {
    private final String trackName;
    private String languageName;
    private final String langCode;
    private final int name;
    private final byte priority;
    private final int arrIndex;
    /** 0 when no other track shows the same language name, else this track's number among those that do. */
    private int uniqueFlag;

    public Track(Context context, String trackName, String langCode, int name, byte priority, int arrIndex) {
        this.trackName = trackName;
        this.languageName = name == -1 ? displayName(trackName) : context != null ? context.getString(name) : trackName;
        this.langCode = TrackUtils.safeSplitDash(langCode);
        this.name = name;
        this.priority = priority;
        this.arrIndex = arrIndex;
    }

    /** "eng-ac3" shows as "English ac3": a two or three letter code becomes its language; other names stay. */
    private static String displayName(String trackName) {
        String code = TrackUtils.safeSplitDash(trackName);
        if (code == null || !code.matches("[A-Za-z]{2,3}")) {
            return trackName;
        }
        String rest = trackName.length() > code.length() ? trackName.substring(code.length() + 1).replace('-', ' ') : "";
        return PlaybackUtils.getAudioTrackMeta(code.toLowerCase(Locale.ROOT), rest);
    }

    /**
     * Numbers the tracks that would show the same language name ("English 1", "English 2"), so each can be told
     * apart in the choice; the others keep their name.
     */
    public static void setUniqueFlagToTracks(Track[] tracks, Context context) {
        for (int i = 0; i < tracks.length; i++) {
            int number = 0;
            int same = 0;
            for (int j = 0; j < tracks.length; j++) {
                if (tracks[j].languageName.equalsIgnoreCase(tracks[i].languageName)) {
                    same++;
                    if (j == i) {
                        number = same;
                    }
                }
            }
            tracks[i].uniqueFlag = same > 1 ? number : 0;
        }
    }

    /** The player's name of the track, e.g. "eng-cc". */
    public String getTrackName() {
        return trackName;
    }

    /** Shows the track under another name (PlaybackUtils.renameTracksIfRequired). */
    public void setLanguageName(String languageName) {
        this.languageName = languageName;
    }

    public String getLanguageName() {
        return uniqueFlag == 0 ? languageName : languageName + " " + uniqueFlag;
    }

    /** The language part of the track name, which the preferred and retained languages are matched on. */
    public String getLangCode() {
        return langCode;
    }

    /** The string resource that names the track, or -1 when its language name is shown. */
    public int getName() {
        return name;
    }

    public int getPriority() {
        return priority;
    }

    public int getArrIndex() {
        return arrIndex;
    }

    @Override
    public String toString() {
        return getLanguageName();
    }
}
