// Stand-in for the TV input companion library's BaseTvInputService: a TvInputService whose sessions tune TvContract channels.
package com.google.android.media.tv.companionlibrary;

import android.content.Context;
import android.database.Cursor;
import android.media.PlaybackParams;
import android.media.tv.TvContentRating;
import android.media.tv.TvContract;
import android.media.tv.TvInputManager;
import android.media.tv.TvInputService;
import android.net.Uri;
import android.view.Surface;

import com.google.android.media.tv.companionlibrary.model.Channel;
import com.google.android.media.tv.companionlibrary.model.Program;
import com.google.android.media.tv.companionlibrary.model.RecordedProgram;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;
import java.util.function.Function;

public abstract class BaseTvInputService extends TvInputService {
    private final List<Session> sessions = new ArrayList<>();

    /** Keeps the session until it is released, so that the service's end releases it too. */
    public final Session sessionCreated(Session session) {
        sessions.add(session);
        return session;
    }

    @Override
    public void onDestroy() {
        for (Session session : new ArrayList<>(sessions)) {
            session.onRelease();
        }
        super.onDestroy();
    }

    /**
     * Tunes a channel of TvContract to its current program and hands playback to the subclass, and the surface, volume
     * and time shift to its TvPlayer.
     */
    public abstract class Session extends TvInputService.Session {
        private final Context context;
        private Uri channelUri;
        /** When the tuned program began to play: the time shift's start. */
        private long playStartMs = TvInputManager.TIME_SHIFT_INVALID_TIME;

        public Session(Context context, String inputId) {
            super(context);
            this.context = context;
        }

        /** The player of the session, or null while there is none. */
        public abstract TvPlayer getTvPlayer();

        /** Plays the program (null when the channel has none now) from the position; false when it cannot. */
        public abstract boolean onPlayProgram(Program program, long startPosMs);

        public abstract boolean onPlayRecordedProgram(RecordedProgram program);

        /** Told of the tuned channel, before its program is played. */
        public void onPlayChannel(Channel channel) {
        }

        /** Pauses the player and tells the system that the rating blocks the content. */
        public void onBlockContent(TvContentRating rating) {
            toPlayer(TvPlayer::pause);
            notifyContentBlocked(rating);
        }

        public Uri getCurrentChannelUri() {
            return channelUri;
        }

        @Override
        public boolean onTune(Uri channelUri) {
            this.channelUri = channelUri;
            notifyVideoUnavailable(TvInputManager.VIDEO_UNAVAILABLE_REASON_TUNING);
            Channel channel = first(channelUri, null, Channel::fromCursor);
            if (channel == null) {
                return false;
            }
            onPlayChannel(channel);
            long now = System.currentTimeMillis();
            Program program = first(TvContract.buildProgramsUriForChannel(channelUri, now, now),
                    TvContract.Programs.COLUMN_START_TIME_UTC_MILLIS, Program::fromCursor);
            playStartMs = now;
            return onPlayProgram(program, program == null ? 0 : now - program.getStartTimeUtcMillis());
        }

        @Override
        public void onTimeShiftPlay(Uri recordedProgramUri) {
            RecordedProgram program = first(recordedProgramUri, null, RecordedProgram::fromCursor);
            if (program == null || !onPlayRecordedProgram(program)) {
                notifyVideoUnavailable(TvInputManager.VIDEO_UNAVAILABLE_REASON_UNKNOWN);
            }
        }

        private <T> T first(Uri uri, String order, Function<Cursor, T> row) {
            try (Cursor cursor = context.getContentResolver().query(uri, null, null, null, order)) {
                return cursor != null && cursor.moveToFirst() ? row.apply(cursor) : null;
            }
        }

        /** Hands the action to the player; false when there is none. */
        private boolean toPlayer(Consumer<TvPlayer> action) {
            TvPlayer player = getTvPlayer();
            if (player != null) {
                action.accept(player);
            }
            return player != null;
        }

        @Override
        public boolean onSetSurface(Surface surface) {
            return toPlayer(player -> player.setSurface(surface));
        }

        @Override
        public void onSetStreamVolume(float volume) {
            toPlayer(player -> player.setVolume(volume));
        }

        @Override
        public void onRelease() {
            sessions.remove(this);
        }

        @Override
        public void onTimeShiftPause() {
            toPlayer(TvPlayer::pause);
        }

        @Override
        public void onTimeShiftResume() {
            toPlayer(TvPlayer::play);
        }

        /** Time-shift positions are wall-clock times; the player's are from the start of play. */
        @Override
        public void onTimeShiftSeekTo(long timeMs) {
            toPlayer(player -> player.seekTo(timeMs - playStartMs));
        }

        @Override
        public void onTimeShiftSetPlaybackParams(PlaybackParams params) {
            toPlayer(player -> player.setPlaybackParams(params));
        }

        @Override
        public long onTimeShiftGetStartPosition() {
            return getTvPlayer() == null ? TvInputManager.TIME_SHIFT_INVALID_TIME : playStartMs;
        }

        @Override
        public long onTimeShiftGetCurrentPosition() {
            TvPlayer player = getTvPlayer();
            return player == null ? TvInputManager.TIME_SHIFT_INVALID_TIME : playStartMs + player.getCurrentPosition();
        }
    }
}
