/*
 * Drives ads on a shared MinervaPlayer by acting as the IMA VideoAdPlayer and
 * ContentProgressProvider. The SDK calls loadAd, playAd, pauseAd and stopAd, which switch the
 * player to the ad stream. MinervaPlayer events reach minervaPlayerCallback and are forwarded to
 * every registered SDK callback. isAdDisplayed decides whether positions and events belong to the
 * ad or to the content. pauseContentForAdPlayback saves the content request and position before an
 * ad, and resumeContentAfterAdPlayback reloads them afterwards. A Timer reports ad progress every
 * 500 ms while an ad plays.
 */
package com.vallenex.android.playback

import android.content.Context
import android.media.AudioManager
import android.util.Log
import android.view.ViewGroup

import com.google.ads.interactivemedia.v3.api.AdPodInfo
import com.google.ads.interactivemedia.v3.api.player.AdMediaInfo
import com.google.ads.interactivemedia.v3.api.player.ContentProgressProvider
import com.google.ads.interactivemedia.v3.api.player.VideoAdPlayer
import com.google.ads.interactivemedia.v3.api.player.VideoAdPlayer.VideoAdPlayerCallback
import com.google.ads.interactivemedia.v3.api.player.VideoProgressUpdate
import com.vallenex.android.interfaces.PlayMode
import com.vallenex.android.interfaces.PlayableResource
import com.vallenex.android.playback.MinervaPlayer.PlaybackRequest
import com.vallenex.android.playback.MinervaPlayerCallback.AdCallback
import com.vallenex.android.utils.ItvLog

import java.util.Timer
import java.util.TimerTask
import java.util.concurrent.CopyOnWriteArraySet
import java.util.concurrent.atomic.AtomicInteger

class AdsPlayer(
    private val context: Context,
    private val videoPlayer: MinervaPlayer,
    val adUiContainer: ViewGroup
) {
    /**
     * Each instance gets a numbered tag such as "AdsPlayer1", "AdsPlayer2", so logs from
     * successive players can be told apart.
     */
    private val TAG = "AdsPlayer" + GENERATION.incrementAndGet()

    /**
     * Copy-on-write because the progress Timer thread iterates these callbacks while the SDK may
     * add or remove them.
     */
    private val adCallbacks: MutableSet<VideoAdPlayer.VideoAdPlayerCallback> = CopyOnWriteArraySet()
    var isAdDisplayed = false
        private set
    private var contentHasCompleted = false
    var adsPlayerCallback: AdsPlayerCallback? = null
    private var adMediaInfo: AdMediaInfo? = null
    private var timer: Timer? = null

    interface AdsPlayerCallback {
        fun onAdsPlayerResume()
        fun onAdsPlayerPause()
        fun onAdsPlayerDiscardAdBreak()
    }

    private var savedPlayback: PlaybackRequest? = null
    /**
     * Content start position passed to setVideo on resume; setContentVideo resets it to -1.
     */
    private var savedContentPosition: Long = -1
    private var savedAdPosition: Long = 0

    /**
     * Reports content progress only while no ad is shown and the duration is known; otherwise
     * reports "not ready", so ad positions are never given as content time.
     */
    val contentProgressProvider =
        ContentProgressProvider {
            if (!isAdDisplayed && videoPlayer.getDuration() > 0) {
                VideoProgressUpdate(
                    videoPlayer.getCurrentPosition(),
                    videoPlayer.getDuration()
                )
            } else {
                VideoProgressUpdate.VIDEO_TIME_NOT_READY
            }
        }

    var adVideoUrl: String = ""

    val videoAdPlayer: VideoAdPlayer =
        object : VideoAdPlayer {
            override fun getVolume(): Int {
                val am = context.getSystemService(Context.AUDIO_SERVICE) as? AudioManager
                if (am != null) {
                    val currentVolume = am.getStreamVolume(AudioManager.STREAM_MUSIC).toDouble()
                    val maxVolume =
                        am.getStreamMaxVolume(AudioManager.STREAM_MUSIC).toDouble()
                    // Music stream volume as a percentage, truncated; e.g. 7 of 15 gives 46, and a
                    // zero max gives 0.
                    return if (maxVolume > 0) (currentVolume / maxVolume * 100f).toInt() else 0
                }
                return 0
            }

            // A second playAd for an ad that is already showing resumes it instead of restarting;
            // tracking starts either way and startTracking ignores repeats.
            override fun playAd(info: AdMediaInfo) {
                startTracking()
                if (isAdDisplayed) {
                    videoPlayer.resume()
                } else {
                    isAdDisplayed = true
                    videoPlayer.start()
                }
            }

            // Loads the ad URL into the shared player with start position 0 and keeps the
            // AdMediaInfo that every later callback passes to the SDK; isAdDisplayed stays false
            // until playAd.
            override fun loadAd(info: AdMediaInfo, api: AdPodInfo) {
                adVideoUrl = info.url;
                ItvLog.d(TAG, "loadAd playback url: %s", adVideoUrl)
                this@AdsPlayer.adMediaInfo = info
                isAdDisplayed = false
                videoPlayer.setVideo(
                    com.vallenex.android.playback.AdsPlayerControllerBase.AD_MEDIA,
                    PlayableResource.forUrl(info.url),
                    PlayMode.VOD,
                    0,
                    true,
                    true,
                    null
                )
            }

            // The stream is closed only if an ad was showing, so a stop before playAd just cancels
            // tracking.
            override fun stopAd(info: AdMediaInfo) {
                stopTracking()
                if (isAdDisplayed) {
                    ItvLog.d(TAG, "stopAd")
                    isAdDisplayed = false
                    videoPlayer.closePlayerStream()
                }
            }

            // Pauses the player only when an AdsPlayerCallback has been set.
            override fun pauseAd(info: AdMediaInfo) {
                stopTracking()
                val playerCallback = adsPlayerCallback
                if (playerCallback != null) {
                    videoPlayer.pause()
                }
            }

            override fun addCallback(videoAdPlayerCallback: VideoAdPlayerCallback) {
                adCallbacks.add(videoAdPlayerCallback)
            }

            override fun removeCallback(videoAdPlayerCallback: VideoAdPlayerCallback) {
                adCallbacks.remove(videoAdPlayerCallback)
            }

            override fun release() {
                stopTracking()
            }

            override fun getAdProgress(): VideoProgressUpdate {
                return if (isAdDisplayed && videoPlayer.getDuration() > 0) {
                    VideoProgressUpdate(
                        videoPlayer.getCurrentPosition(),
                        videoPlayer.getDuration()
                    )
                } else VideoProgressUpdate.VIDEO_TIME_NOT_READY
            }
        }

    /**
     * Turns MinervaPlayer events into SDK events; play, pause, resume and error events are
     * forwarded only while an ad is shown and use the stored adMediaInfo.
     */
    private val minervaPlayerCallback: AdCallback =
        object : AdCallback {
            override fun onInfo(event: Int, what: Int, extra: Int) {
                when (event) {
                    3 -> {
                        if (isAdDisplayed) {
                            for (adCallback in adCallbacks) {
                                adCallback.onPlay(adMediaInfo!!)
                            }
                        }
                    }
                    5 -> {
                        if (isAdDisplayed) {
                            for (adCallback in adCallbacks) {
                                adCallback.onPause(adMediaInfo!!)
                            }

                            val playerCallback = adsPlayerCallback
                            playerCallback?.onAdsPlayerPause();
                        }
                    }
                    6 -> {
                        if (isAdDisplayed) {
                            for (adCallback in adCallbacks) {
                                adCallback.onResume(adMediaInfo!!)
                            }

                            val playerCallback = adsPlayerCallback
                            playerCallback?.onAdsPlayerResume();
                        }
                    }
                    // For events 7 and 9 the check is posted to the UI thread, so it runs after
                    // already queued UI work and compares this class's state with the player's own
                    // ad flag.
                    7,
                    9 -> {
                        // check whether the player dropped the ad
                        adUiContainer.post {
                            if (isAdDisplayed && (!videoPlayer.isAdDisplayed)) {
                                ItvLog.d(TAG, "The MinervaPlayer discarded the ad")
                                discardAdBreak()
                            }
                        }
                    }
                }
            }

            override fun onPlayComplete() {
                // One completion event means either the ad ended or, when no ad is shown, the
                // content ended; the SDK needs the second case to play post-rolls.
                if (isAdDisplayed) {
                    for (adCallback in adCallbacks) {
                        adCallback.onEnded(adMediaInfo!!)
                    }
                } else {
                    // Finally, inform the SDK that the content has ended.
                    contentHasCompleted = true
                    for (adCallback in adCallbacks) {
                        adCallback.onContentComplete()
                    }
                }
            }

            override fun onError(what: Int, extra: Int) {
                if (isAdDisplayed) {
                    for (adCallback in adCallbacks) {
                        adCallback.onError(adMediaInfo!!)
                    }
                }
            }
        }

    /**
     * At most one Timer runs: the first report comes after 500 ms, then one every 500 ms, on the
     * Timer's own thread until stopTracking.
     */
    private fun startTracking() {
        if (timer != null) {
            return
        }

        timer = Timer()
        val monitorTask: TimerTask =
            object : TimerTask() {
                override fun run() {
                    for (callback in adCallbacks) {
                        callback.onAdProgress(
                            adMediaInfo!!,
                            videoAdPlayer.getAdProgress()
                        )
                    }
                }
            }
        timer!!.schedule(monitorTask, 500L, 500L)
    }

    private fun stopTracking() {
        if (timer != null) {
            timer!!.cancel()
            timer = null
        }
    }

    fun getContentVideo(): PlaybackRequest? {
        return savedPlayback
    }

    /**
     * Also clears contentHasCompleted, so a new content request is not paused right after an ad.
     */
    fun setContentVideo(contentPlaybackRequest: PlaybackRequest?) {
        savedPlayback = contentPlaybackRequest
        // asume the content has not started
        savedContentPosition = -1
        contentHasCompleted = false
    }

    /**
     * Stores the position in the ad or content slot, depending on what is showing, so
     * restorePosition seeks within the same stream.
     */
    fun savePosition() {
        if (isAdDisplayed) {
            savedAdPosition = videoPlayer.getCurrentPosition()
        } else {
            savedContentPosition = videoPlayer.getCurrentPosition()
        }
    }

    fun restorePosition() {
        if (isAdDisplayed) {
            videoPlayer.seekTo(savedAdPosition)
        } else {
            videoPlayer.seekTo(savedContentPosition)
        }
    }

    fun pause() {
        videoPlayer.pause()
    }

    fun play() {
        videoPlayer.start()
    }

    fun seek(time: Int) {
        if (!isAdDisplayed) {
            videoPlayer.seekTo(time.toLong())
        }
    }

    /**
     * While an ad plays, the player position belongs to the ad, so the saved content position is
     * returned instead.
     */
    fun getCurrentContentTime(): Long {
        return if (isAdDisplayed) {
            savedContentPosition
        } else {
            videoPlayer.getCurrentPosition()
        }
    }

    fun getDuration(): Long {
        return videoPlayer.getDuration()
    }

    fun getAdCurrentPosition(): Long {
        return videoPlayer.getCurrentPosition()
    }

    /**
     * Must run before the ad is loaded: it captures the content position and request while the
     * player still holds the content, then stops it.
     */
    fun pauseContentForAdPlayback() {
        savePosition()
        savedPlayback = videoPlayer.getCurrentPlayback()
        videoPlayer.stopPlayback(true)

        videoPlayer.notifyListener(0)
    }

    /**
     * Returns early with only a warning when there is no saved request, e.g. after discardAdBreak
     * cleared it.
     */
    fun resumeContentAfterAdPlayback() {
        isAdDisplayed = false

        if (savedPlayback?.savedPlayableResource == null) {
            Log.w(TAG, "No saved playback specified.")
            return
        }

        // Reloads the saved content at the position taken by pauseContentForAdPlayback.
        videoPlayer.setVideo(
            savedPlayback!!.savedVideo,
            savedPlayback!!.savedPlayableResource,
            savedPlayback!!.savedMode,
            savedContentPosition,
            true,
            true,
            null
        )

        videoPlayer.enablePlaybackControls();
        videoPlayer.start()
        // Content that already finished is reloaded and then paused instead of playing again after
        // a post-roll.
        if (contentHasCompleted) {
            videoPlayer.pause()
        }
    }

    fun enableControls() {
        videoPlayer.enablePlaybackControls()
    }

    fun disableControls() {
        videoPlayer.disablePlaybackControls()
    }

    /**
     * Runs when the player has left the ad on its own; it restores controls and tells the owner,
     * and changes nothing when no ad was showing.
     */
    private fun discardAdBreak() {
        ItvLog.d(TAG, "discardAdBreak(): the MinervaPlayer discarded the ad break")

        if (isAdDisplayed) {
            savedPlayback = null    // Skip the content
            videoPlayer.enablePlaybackControls();
            adsPlayerCallback?.onAdsPlayerDiscardAdBreak()
            isAdDisplayed = false
        }
    }

    companion object {
        private val GENERATION = AtomicInteger()
    }

    init {
        videoPlayer.addPlayerListener(minervaPlayerCallback)
    }
}
