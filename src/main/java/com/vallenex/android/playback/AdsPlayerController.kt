/*
 * Runs an IMA ad break around content playback. It builds an AdsLoader bound to the AdsPlayer's UI
 * container and video player, requests ads for a VAST tag, and on load attaches listeners to the
 * returned AdsManager. Ad events switch content between paused and resumed through pauseContent
 * and resumeContent, and finish outcomes reach listeners as an AdsFinishStatus, which
 * requestAndPlayAd turns into a Promise. The flags isAdPlaying, isDestroyed and isSkipped are
 * shared by the SDK callbacks, the AdsPlayer callback and the public pause, resume and destroy
 * methods. The companion create hands the controller's callback back to the AdsPlayer.
 */
package com.vallenex.android.playback

import android.content.Context
import android.text.TextUtils
import android.view.ViewGroup
import com.google.ads.interactivemedia.v3.api.AdEvent
import com.google.ads.interactivemedia.v3.api.AdsLoader
import com.google.ads.interactivemedia.v3.api.AdsManager
import com.google.ads.interactivemedia.v3.api.AdsManagerLoadedEvent
import com.google.ads.interactivemedia.v3.api.ImaSdkFactory
import com.vallenex.android.utils.ItvLog
import com.vallenex.android.utils.UIUtils
import com.vallenex.android.utils.async.Promise

/**
 * The context must be non-null, because init dereferences it with !! when it creates the
 * AdsLoader.
 */
class AdsPlayerController(
        context: Context?,
        private val adsPlayer: AdsPlayer,
        language: String)
    : AdsPlayerControllerBase() {

    /**
     * Created once in init and released on ALL_ADS_COMPLETED.
     */
    private val adsLoader: AdsLoader
    private val sdkFactory = ImaSdkFactory.getInstance()
    var adTagUrl: String? = null

    /**
     * Set true by pauseContent and RESUMED, and false by PAUSED and resumeContent. It gates the
     * callback's pause and resume, so each only reaches the manager in the matching state.
     */
    private var isAdPlaying: Boolean = false
    /**
     * Once true, LOADED tears the manager down instead of starting it, CONTENT_PAUSE_REQUESTED is
     * ignored, and resumeContent stops notifying listeners.
     */
    private var isDestroyed: Boolean = false
    private var videoStarted: Boolean = false
    private var isAdSkippable: Boolean = false
    /**
     * Set by SKIPPED and not reset in this class; it decides whether CONTENT_RESUME_REQUESTED
     * reports SKIPPED or COMPLETED.
     */
    private var isSkipped: Boolean = false

    private var adsManager: AdsManager? = null
    /**
     * Stays -1 until the first STARTED event, then holds the current ad's duration as reported by
     * adsPlayer.
     */
    var duration: Long = -1
    /**
     * Grows by each started ad's duration, so ads of 15000 and 30000 give 45000.
     */
    var totalDuration: Long = 0
    var skipPosition: Long = -1
    /**
     * The content position captured when an ad starts.
     */
    var savedPosition: Long = -1
    var discardPosition: Long = -1
    var totalAds: Int = 0
    var errorCode: Int = 0
    var adId = ""
    val adsPlayerCallback: AdsPlayer.AdsPlayerCallback

    private fun log(message: String) {
        ItvLog.d(TAG, message)
    }

    private inner class AdsLoadedListener : AdsLoader.AdsLoadedListener {
        override fun onAdsManagerLoaded(adsManagerLoadedEvent: AdsManagerLoadedEvent) {
            val adsManager = adsManagerLoadedEvent.adsManager
            // Stored so that pause, resume, focusAd and discardAdBreak can reach the live manager.
            this@AdsPlayerController.adsManager = adsManager

            // Attach event and error event listeners.
            adsManager.addAdErrorListener { adErrorEvent ->
                ItvLog.w(TAG, "AdsManager Error: " + adErrorEvent.error.message)
                // Manager errors end the break with ERROR, the same as loader errors, but they do
                // not set errorCode.
                resumeContent(AdsPlayerControllerBase.AdsFinishStatus.ERROR)
            }
            adsManager.addAdEventListener { adEvent ->
                if (adEvent.type != AdEvent.AdEventType.AD_PROGRESS) {
                    log("AdEvent: " + adEvent.type)
                }

                when (adEvent.type) {
                    AdEvent.AdEventType.LOADED -> {
                        totalAds = adEvent.ad.adPodInfo.totalAds

                        // If destroy() ran while ads were loading, the manager is torn down here
                        // instead of being started.
                        if (isDestroyed) {
                            destroyAdsManager()
                        } else {
                            adId = adsManager.currentAd.creativeId
                            adsManager.start()
                        }
                    }

                    AdEvent.AdEventType.STARTED -> {
                        duration = adsPlayer.getDuration()
                        totalDuration = totalDuration + adsPlayer.getDuration()
                        savedPosition = adsPlayer.getCurrentContentTime()

                        // Listeners are asked to move focus to the ad UI as soon as playback
                        // begins.
                        notifyOnAdsFocusRequested()
                    }
                    AdEvent.AdEventType.PAUSED -> isAdPlaying = false
                    AdEvent.AdEventType.RESUMED -> {
                        isAdPlaying = true
                        adsPlayer.disableControls()
                    }
                    AdEvent.AdEventType.CLICKED -> {
                        // Both calls go through the callback, so each one is gated by isAdPlaying
                        // and isAdDisplayed rather than hitting the manager directly.
                        run {
                            adsPlayerCallback.onAdsPlayerPause()
                            adsPlayerCallback.onAdsPlayerResume()
                        }
                    }
                    AdEvent.AdEventType.ICON_FALLBACK_IMAGE_CLOSED -> {
                        adsPlayerCallback.onAdsPlayerResume()
                    }
                    AdEvent.AdEventType.AD_BREAK_FETCH_ERROR -> {
                        log("Ad Fetch Error. Resuming content.")
                    }
                    // After destroy the content is not paused again for an ad.
                    AdEvent.AdEventType.CONTENT_PAUSE_REQUESTED -> if (!isDestroyed) {
                        pauseContent()
                    }
                    AdEvent.AdEventType.CONTENT_RESUME_REQUESTED -> {
                        if (isSkipped) {
                            resumeContent(AdsPlayerControllerBase.AdsFinishStatus.SKIPPED)
                        } else {
                            resumeContent(AdsPlayerControllerBase.AdsFinishStatus.COMPLETED)
                        }
                    }
                    AdEvent.AdEventType.ALL_ADS_COMPLETED -> {
                        // isDestroyed is read before teardown. When it is true, resumeContent
                        // still restores content, but its finish notification is skipped.
                        val destroyed = isDestroyed
                        destroyAdsManager()
                        adsLoader.release()
                        if (destroyed) {
                            ItvLog.d(TAG, "Call resumeContent()  manually because the user discarded the ad before it was loaded.")
                            resumeContent(AdsPlayerControllerBase.AdsFinishStatus.DISCARDED)
                        }
                    }
                    AdEvent.AdEventType.SKIPPED -> {
                        isSkipped = true
                        // Records the ad position at the moment of the skip.
                        skipPosition = adsPlayer.getAdCurrentPosition()
                    }
                    AdEvent.AdEventType.SKIPPABLE_STATE_CHANGED -> {
                        // Stays true until destroyAdsManager clears it; focus is requested again
                        // so the UI can offer skipping.
                        isAdSkippable = true
                        notifyOnAdsFocusRequested()
                    }
                    else -> {
                    }
                }
            }

            val adsRenderingSettings = ImaSdkFactory.getInstance().createAdsRenderingSettings()
            // The skip button is not auto-focused; focus is moved only through focusAd.
            adsRenderingSettings.setFocusSkipButtonWhenAvailable(false)
            adsManager.init(adsRenderingSettings)

            // Marks that a manager was initialized, not that ad video has actually played.
            videoStarted = true
        }
    }

    init {
        adsPlayerCallback = object : AdsPlayer.AdsPlayerCallback {
            override fun onAdsPlayerPause() {
                // Pauses only when an ad is playing and visible, so a pause while content shows is
                // a no-op.
                if (isAdPlaying && adsPlayer.isAdDisplayed) adsManager?.pause()
            }

            override fun onAdsPlayerResume() {
                if (!isAdPlaying && adsPlayer.isAdDisplayed) adsManager?.resume()
            }

            override fun onAdsPlayerDiscardAdBreak() {
                discardAdBreak()
            }
        }

        // IMA renders into the AdsPlayer's container and drives its video player through this
        // container.
        val adDisplayContainer = ImaSdkFactory.createAdDisplayContainer(adsPlayer.adUiContainer, adsPlayer.videoAdPlayer)
        val settings = sdkFactory.createImaSdkSettings()
        settings.language = language
        adsLoader = sdkFactory.createAdsLoader(context!!, settings, adDisplayContainer)
        // Add listeners for when ads are loaded and for errors.
        adsLoader.addAdErrorListener { adErrorEvent ->
            ItvLog.w(TAG, "AdsLoader Error: " + adErrorEvent.error.message)
            // Only loader errors record a numeric code here.
            errorCode = adErrorEvent.error.errorCodeNumber
            resumeContent(AdsPlayerControllerBase.AdsFinishStatus.ERROR)
        }
        adsLoader.addAdsLoadedListener(AdsLoadedListener())
    }
    override fun isAdSkippable(): Boolean = isAdSkippable

    fun getAdVideoUrl(): String = adsPlayer.adVideoUrl

    /**
     * The one-shot listener removes itself on the first finish. DISCARDED is turned into an error
     * carrying AdsFinishStatusError, and every other status is passed on as a value. The caller's
     * listener is told afterwards.
     */
    override fun requestAndPlayAd(adTagUrl: String, adsListener: AdsPlayerControllerBase.Listener?): Promise<AdsPlayerControllerBase.AdsFinishStatus> {
        val promise = Promise.forLater<AdsPlayerControllerBase.AdsFinishStatus>()
        this.adTagUrl = adTagUrl

        addAdsPlayerListener(object : AdsPlayerControllerBase.Listener {
            override fun onAdsFinished(finishStatus: AdsPlayerControllerBase.AdsFinishStatus) {
                removeAdsPlayerListener(this)
                adsPlayer.enableControls()
                promise.resolve(
                        when(finishStatus) {
                            AdsPlayerControllerBase.AdsFinishStatus.DISCARDED -> Promise.forError(AdsPlayerControllerBase.AdsFinishStatusError(finishStatus))
                            else -> Promise.forValue(finishStatus)
                        }
                )

                adsListener?.onAdsFinished(finishStatus)
            }

            override fun onAdsFocusRequested() {
                adsListener?.onAdsFocusRequested()
            }
        })
        requestAndPlayAds()

        return promise
    }
    private fun pauseContent() {
        // The guard keeps pauseContentForAdPlayback to one call until resumeContent clears the
        // flag.
        if (!isAdPlaying) {
            adsPlayer.pauseContentForAdPlayback()
            isAdPlaying = true
        }
    }

    private fun resumeContent(reason: AdsPlayerControllerBase.AdsFinishStatus) {
        // Content is restored even after destroy; only the listener notification depends on
        // isDestroyed.
        isAdPlaying = false
        adsPlayer.resumeContentAfterAdPlayback()
        if (!isDestroyed) {
            notifyOnAdsFinished(reason)
        }
    }

    fun requestAndPlayAds() {
        // A null or empty tag ends at once with ERROR, and no request is made.
        if (TextUtils.isEmpty(adTagUrl)) {
            // No VAST ad tag URL specified.
            log("No VAST ad tag URL specified")
            resumeContent(AdsPlayerControllerBase.AdsFinishStatus.ERROR)
            return
        }

        // Any manager left from an earlier break is destroyed before the new request.
        destroyAdsManager()

        adsPlayer.disableControls()

        ItvLog.d(TAG,"requestAndPlayAds at VAST URL: " + adTagUrl)
        val request = sdkFactory.createAdsRequest()
        request.setAdTagUrl(adTagUrl!!)
        request.contentProgressProvider = adsPlayer.contentProgressProvider
        // Content is paused before the request, so it is already stopped when ads arrive.
        pauseContent()
        adsLoader.requestAds(request)
    }

    override fun focusAd(): Boolean {
        // Returns true only when a manager exists to take focus.
        adsManager?.let {
            it.focus()
            return true
        }
        return false
    }

    private fun destroyAdsManager() {
        adsManager?.let {
            it.destroy()
            adsManager = null
            // The skippable state belongs to the destroyed manager, so it is cleared along with
            // it.
            isAdSkippable = false
        }
    }

    private fun discardAdBreak() {
        adsManager?.let {
            log("AdsManager.discardAdBreak()")
            // The ad position is read before discarding, while the ad is still in place.
            discardPosition = adsPlayer.getAdCurrentPosition()
            ItvLog.d(TAG,"discardAdBreak: $discardPosition")
            it.discardAdBreak()

            // Listeners are notified of DISCARDED directly, without going through resumeContent,
            // so content is not resumed here.
            notifyOnAdsFinished(AdsPlayerControllerBase.AdsFinishStatus.DISCARDED)
        }
    }

    fun getContentVideo(): MinervaPlayer.PlaybackRequest? {
        return adsPlayer.getContentVideo()
    }

    fun setContentVideo(videoPath: MinervaPlayer.PlaybackRequest) {
        adsPlayer.setContentVideo(videoPath)
    }

    fun pause() {
        // The position is saved first, so resume can restore it whether an ad or content was
        // showing.
        adsPlayer.savePosition()
        if (adsPlayer.isAdDisplayed) {
            adsManager?.pause()
        } else {
            adsPlayer.pause()
        }
    }

    fun resume() {
        adsPlayer.restorePosition()
        if (adsPlayer.isAdDisplayed) {
            adsManager?.resume()
        } else {
            adsPlayer.play()
        }
    }

    /**
     * Safe to call more than once because of the isDestroyed flag. Clearing the AdsPlayer callback
     * stops player events from reaching this controller. The discard runs before teardown because
     * discardAdBreak needs a live manager.
     */
    override fun destroy() {
        if (!isDestroyed) {
            isDestroyed = true

            ItvLog.d(TAG, "destroy() (adsManager: $adsManager)")
            adsPlayer.adsPlayerCallback = null
            if (adsManager != null) {
                discardAdBreak()
                destroyAdsManager()
            }
            super.destroy()
        }
    }

    fun seek(time: Double) {
        // Seconds become truncated milliseconds: 2.5 gives 2500.
        adsPlayer.seek((time * 1000).toInt())
    }

    fun getCurrentContentTime(): Double {
        // Milliseconds become seconds: 2500 gives 2.5.
        return adsPlayer.getCurrentContentTime() / 1000.0
    }

    /**
     * True once onAdsManagerLoaded has finished initializing a manager.
     */
    fun hasVideoStarted(): Boolean = videoStarted

    companion object {
        private const val TAG = "AdsPlayerController"
        const val IS_ENABLED = true
        @JvmStatic
        fun create(adContainer: ViewGroup, player: MinervaPlayer): AdsPlayerController {
            val adPlayer = AdsPlayer(adContainer.context, player, adContainer)
            val controller = AdsPlayerController(adContainer.context, adPlayer, UIUtils.getCurrentLanguageCode())
            // Without this wiring, player pause, resume and discard events never reach the
            // controller.
            adPlayer.adsPlayerCallback = controller.adsPlayerCallback
            return controller
        }
    }
}
