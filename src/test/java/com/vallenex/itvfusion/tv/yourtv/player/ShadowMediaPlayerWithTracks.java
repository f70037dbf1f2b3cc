package com.vallenex.itvfusion.tv.yourtv.player;

import android.media.MediaFormat;
import android.media.MediaPlayer;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import com.vallenex.itvfusion.tv.yourtv.start.ShadowDeviceMediaPlayer;

import java.lang.reflect.Constructor;
import java.util.HashMap;
import java.util.Map;

/**
 * The device's media player with a stream's tracks, which Robolectric's does not decode: every stream holds a video,
 * an English and a French audio track (English playing) and an English subtitle track (not shown).
 */
@Implements(MediaPlayer.class)
public class ShadowMediaPlayerWithTracks extends ShadowDeviceMediaPlayer {
    public static final int AUDIO_EN = 1, AUDIO_FR = 2, SUBTITLE_EN = 3;

    /** The track selected of each type, in the player that selected last (one player plays at a time). */
    public static final Map<Integer, Integer> selected = new HashMap<>(Map.of(MediaPlayer.TrackInfo.MEDIA_TRACK_TYPE_AUDIO, AUDIO_EN));

    @Implementation
    protected MediaPlayer.TrackInfo[] getTrackInfo() {
        return new MediaPlayer.TrackInfo[]{
                track(MediaPlayer.TrackInfo.MEDIA_TRACK_TYPE_VIDEO, MediaFormat.createVideoFormat("video/avc", 1280, 720)),
                track(MediaPlayer.TrackInfo.MEDIA_TRACK_TYPE_AUDIO, audio("en")),
                track(MediaPlayer.TrackInfo.MEDIA_TRACK_TYPE_AUDIO, audio("fr")),
                track(MediaPlayer.TrackInfo.MEDIA_TRACK_TYPE_SUBTITLE, MediaFormat.createSubtitleFormat("text/vtt", "en"))};
    }

    @Implementation
    protected void selectTrack(int index) {
        selected.put(index == SUBTITLE_EN ? MediaPlayer.TrackInfo.MEDIA_TRACK_TYPE_SUBTITLE : index == 0
                ? MediaPlayer.TrackInfo.MEDIA_TRACK_TYPE_VIDEO : MediaPlayer.TrackInfo.MEDIA_TRACK_TYPE_AUDIO, index);
    }

    @Implementation
    protected void deselectTrack(int index) {
        selected.values().remove(index);
    }

    @Implementation
    protected int getSelectedTrack(int trackType) {
        return selected.getOrDefault(trackType, -1);
    }

    private static MediaFormat audio(String language) {
        MediaFormat format = MediaFormat.createAudioFormat("audio/mp4a-latm", 48000, 2);
        format.setString(MediaFormat.KEY_LANGUAGE, language);
        return format;
    }

    private static MediaPlayer.TrackInfo track(int type, MediaFormat format) {
        try {
            Constructor<MediaPlayer.TrackInfo> constructor = MediaPlayer.TrackInfo.class.getDeclaredConstructor(int.class, MediaFormat.class);
            constructor.setAccessible(true);
            return constructor.newInstance(type, format);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }
}
