package com.vallenex.android.playback;

import android.app.Activity;
import android.view.Surface;
import android.view.View;
import android.view.accessibility.CaptioningManager;

import com.vallenex.android.ItvPlayableObject;
import com.vallenex.android.TrackUtils;
import com.vallenex.android.interfaces.CommonInfo;
import com.vallenex.android.interfaces.PlayMode;
import com.vallenex.android.interfaces.PlayableResource;
import com.vallenex.android.models.PlayerAnalyticsEntry;
import com.vallenex.android.utils.async.Promise;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.List;

/**
 * This class is an abstraction layer for different Android media player implementations
 */
public interface MinervaPlayer {

    /**
     * All error codes declared here have distinct values. A new code that reused one could not be
     * told apart wherever the raw int is compared, as in getDrmErrorName.
     */
    int ERROR_CODEC_NOT_SUPPORT = 99990;

    int ERROR_LIVE_PROGRAM_NOT_PURCHASED = 99991;
    int ERROR_LIVE_PROGRAM_PURCHASED = 99992;
    int ERROR_LIVE_PROGRAM_PURCHASE_LIMIT_EXCEEDED = 99993;

    /**
     * Negative codes stay apart from the positive purchase codes above and the DRM codes below.
     */
    int ERROR_PARENTALLY_RESTRICTED = -1;
    int ERROR_PRM_CONCURRENCY = -2;
    int ERROR_GENERIC = -3;

    //visualon drm error codes
    int ERROR_DEVICE_NOT_IN_WHITE_LIST = 35;
    /**
     * Only 35, 47 and 48 get a name in getDrmErrorName; 49 and 50 are formatted as the bare
     * number.
     */
    int ERROR_DEVICE_ROOTED = 47;
    int ERROR_ASSET_NOT_ALLOWED_ON_DEVICE = 48;
    int ERROR_NO_INTERNET_OR_NETWORK_CONNECTION = 49;
    int ERROR_SERVICE_UNAVAILABLE = 50;

    /**
     * Registers a listener for playback events
     *
     * @param listener
     */
    void addPlayerListener(MinervaPlayerCallback listener);

    /**
     * Unregisters a listener for playback events
     *
     * @param listener
     */
    void removePlayerListener(MinervaPlayerCallback listener);

    /**
     * Set video details object
     *
     * @param video
     */
    void setDetailsObject(CommonInfo video);

    /**
     * Pulls the player's reference to a playable object
     *
     * @return
     */
    ItvPlayableObject pullPlayable();

    /**
     * Attaches the activity to the player
     *
     * @param activity
     */
    void onAttach(Activity activity);

    /**
     * Start current playback
     */
    void start();

    /**
     * Set player to specific time
     *
     * @param where
     */
    void seekTo(long where);

    void notifyListener(int what);

    /**
     * Stops the playback
     *
     * @param transition
     */
    void stopPlayback(boolean transition);

    /**
     * Pauses the playback
     */
    void pause();

    /**
     * Suspends the playback in the given mode
     */
    void suspend(@SuspendMode int mode);

    /**
     * Set a new PlaybackResource object and start the playback engine
     *
     * @param video
     * @param pr
     * @param playMode
     * @param where
     * @param enableBookmark
     * @param isPreview
     * @param playableResourcePromise
     */
    void setVideo(final CommonInfo video, final PlayableResource pr, final PlayMode playMode, final long where, final boolean enableBookmark, boolean isPreview, Promise<PlayableResource> playableResourcePromise);

    /**
     * Mutes the playback
     */
    void mute();

    void checkPreferredLanguages();

    /**
     * Get the subtitle text shown
     *
     * @return
     */
    TrackUtils.ShowText getShowText();

    /**
     * @return the list of subtitle options available for the video
     */
    Track[] getSubtitleOptions();

    /**
     * Set the subtitle text shown
     *
     * @param showText
     */
    void setShowText(TrackUtils.ShowText showText);

    /**
     * Re-start stream
     */
    void resume();

    /**
     * Stops playback and completely cleans the resources
     */
    void destroyPlayer();

    /**
     * Get the playback position converted for native player
     *
     * @return
     */
    long getCurrentPosition();

    /**
     * Convenience method for handling translation of seek positions for livetv
     *
     * @return
     */
    int getLiveTVPosition();

    /**
     * Get MediaMelon info for current playback
     *
     * @return
     */

    String getMediaMelon();

    /**
     * Get DRM version
     *
     * @return
     */
    String getDrmVersion();

    /**
     * Get Player version
     *
     * @return
     */
    String getPlayerVersion();

    /**
     * It gets the player duration
     *
     * @return the player duration
     */
    long getPlayerDuration();

    /**
     * Check whether player is paused
     *
     * @return true if is paused
     */
    boolean isPaused();

    /**
     * update languages settings
     */
    void updateLanguages();

    /**
     * Zoom In
     */
    void zoomIn();

    /**
     * Zoom Out
     */
    void zoomOut();

    void uninitPlayer();

    /**
     * Get subtitle view
     *
     * @return
     */
    View getSubtitleView();

    /**
     * Inform the player that the fullscreen mode has changed
     */
    void onFullscreenModeChanged();

    /**
     * Convenience method for handling translation of restart positions for livetv
     *
     * @return
     */
    long getTuneInPosition();

    /**
     * Get the current details object for playback
     *
     * @return
     */
    CommonInfo getCurrentContent();

    /**
     * Get the current playback object for playback
     *
     * @return
     */
    PlaybackRequest getCurrentPlayback();

    /**
     * Get the previously played content
     *
     * @return
     */
    CommonInfo getPreviousContent();

    /**
     * Mode that the player was playing in previously
     *
     * @return
     */
    PlayMode getPreviousMode();

    /**
     * Get the current play mode
     *
     * @return
     */
    PlayMode getMode();

    /**
     * Set true to ignore the bookmark
     *
     * @param ignoreBookmark
     */
    void setIgnoreBookmark(boolean ignoreBookmark);

    /**
     * @return Array of supported audio languages
     */
    Track[] getAudioOptions();

    boolean isMuted();

    /**
     * Unmute the audio
     */
    void unmute();

    boolean isActive();

    boolean isAdDisplayed();

    boolean isPlaying();

    boolean isRestartTvStream();

    void updateCaptionStyle();

    void closePlayerStream();

    /**
     * Called when user started seeking
     */
    void onUserSeekStarted();

    void onUserSeekPositionChanged(long toMillis);

    /**
     * Called when user finished seeking
     *
     * @param isCancelled
     */
    void onUserSeekFinished(boolean isCancelled);

    /**
     * Set CaptioningManager responsible for adjusting to system change of caption style
     */
    void setCaptioningManager(CaptioningManager captioningManager);

    void updateBookmark();

    void updateTargetLatency();


    void setPlaybackSpeed(float speed);

    boolean supportsPlaybackSpeed();

    void enablePlaybackControls();

    void disablePlaybackControls();

    /**
     * Get the audio type options for the playing stream
     *
     * @return
     */
    String[] getAudioTracks();

    /**
     * Get the subtitle type options for the playing stream
     *
     * @return
     */
    String[] getSubtitleTracks();

    /**
     * Get the index of the selectedAudioTrack
     *
     * @return
     */
    int getSelectedAudioTrack();

    /**
     * Get the index of the selectedSubtitleTrack
     *
     * @return
     */
    int getSelectedSubtitleTrack();

    /**
     * Check if stream has any audio tracks
     *
     * @return
     */
    boolean hasAudioTracks();

    /**
     * Check if stream has any subtitle tracks
     *
     * @return
     */
    boolean hasSubtitleTracks();

    /**
     * Set the selected audio track
     *
     * @param audioTrack
     */
    void setSelectedAudioTrack(Track audioTrack);

    /**
     * Set the selected subtitle track
     *
     * @param subtitleTrack
     */
    void setSelectedSubtitleTrack(Track subtitleTrack);

    /**
     * set the seek data for showing thumbnail and setting the player seek data at runtime
     *
     * @param seekData
     */
    void setSeekData(SeekData seekData);

    /**
     * set the ThumbnailListener to set the thumbnail to the controller
     *
     * @param thumbnailListener
     */
    void setThumbnailListener(ThumbnailListener thumbnailListener);

    byte[][] getThumbnailsData();

    void cancelPlaybackRequest();

    boolean isSeekEnabled();

    boolean showThumbnails();

    SeekData getSeekData();

    /**
     * Set the video sizing
     *
     * @param videoSizing
     */
    void setVideoSizing(int videoSizing);

    void setVideoAspectRatio(float videoAspectRatio);

    void setAnalyticsListener(AnalyticsListener analyticsListener);

    void setGoogleAnalyticsEventListener(GoogleAnalyticsEventListener event);

    Activity getActivity();

    PlayerContentDownloader getPlayerContentDownloader();

    void onAC3PreferredChanged(boolean onPlayComplete);

    boolean canStopVideoOnActivityStop();

    boolean isPrepared();

    boolean isLiveTv();

    boolean isTrickPlayActionAllowed(int action);

    boolean isTrickPlayAllowed();

    boolean isTrickPlayInRestartStreamAllowed();

    Exception getErrorDetails();

    long getDuration();

    long getBufferedPosition();

    boolean isBuffering();

    boolean isPlayerSessionTimeoutResume();

    void setIsPlayerSessionTimeoutResume(boolean playerSessionTimeoutResume);

    void setVideoSurface(Surface surface);

    void setVolume(float volume);

    /**
     * Values for suspend(). They are listed here because SuspendMode itself declares no values.
     */
    int SUSPEND_KEEP_AUDIO = 1;
    int SUSPEND_KEEP_STREAM = 2;
    int SUSPEND_ALL = 3;

    /**
     * Marker only: it names no allowed values and, with SOURCE retention, is dropped after
     * compilation, so nothing here limits suspend() to the three constants above.
     */
    @Retention(RetentionPolicy.SOURCE)
    @interface SuspendMode {
    }

    /**
     * Builds a log label for a DRM code and never returns null. For example, 47 gives "47 -
     * ERROR_DEVICE_ROOTED", while an unnamed code such as 49 gives just "49".
     */
    static String getDrmErrorName(int code) {
        String name = null;
        switch (code) {
            case ERROR_DEVICE_NOT_IN_WHITE_LIST:
                name = "ERROR_DEVICE_NOT_IN_WHITE_LIST";
                break;
            case ERROR_DEVICE_ROOTED:
                name = "ERROR_DEVICE_ROOTED";
                break;
            case ERROR_ASSET_NOT_ALLOWED_ON_DEVICE:
                name = "ERROR_ASSET_NOT_ALLOWED_ON_DEVICE";
                break;
        }

        return name != null ? code + " - " + name : String.valueOf(code);
    }

    interface AnalyticsListener {
        void onAnalyticsEvent(List<PlayerAnalyticsEntry> entries);
    }

    interface ThumbnailListener {
        void thumbnailReceived(int thumbnailNumber, byte[] result);
    }

    interface GoogleAnalyticsEventListener {
        void onTuneIn();
    }

    /**
     * Snapshot of a playback request. All four fields are final and set once. The objects they
     * refer to are held as passed in, not copied, so later changes to those objects show through.
     */
    class PlaybackRequest {
        private final PlayableResource savedPlayableResource;
        private final String savedPlayerVideoUrl;
        private final CommonInfo savedVideo;
        private final PlayMode savedMode;

        /**
         * Package-private, so only classes in this package can create a request.
         */
        PlaybackRequest(PlayableResource savedPlayableResource, String savedPlayerVideoUrl, CommonInfo savedVideo, PlayMode savedMode) {
            this.savedPlayableResource = savedPlayableResource;
            this.savedPlayerVideoUrl = savedPlayerVideoUrl;
            this.savedVideo = savedVideo;
            this.savedMode = savedMode;
        }

        public PlayableResource getSavedPlayableResource() {
            return savedPlayableResource;
        }

        public String getSavedPlayerVideoUrl() {
            return savedPlayerVideoUrl;
        }

        public CommonInfo getSavedVideo() {
            return savedVideo;
        }

        public PlayMode getSavedMode() {
            return savedMode;
        }
    }
}
