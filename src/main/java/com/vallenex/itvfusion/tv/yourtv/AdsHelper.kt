/*
 * Keeps the shared state around ad playback and builds the ad analytics event. setup must run
 * first, because the playback lookups and createAnalyticsBundle read the activity. getAdUrl runs
 * before an ad and stores the requested playback as nextPlayback. onPlaybackStarted later stores
 * it as lastPlayback. The binge checks compare these two snapshots to decide whether the previous
 * playback may resume. sendContentAnalytics reads the activity's ads controller and the stored
 * initiator and max ad duration, and passes one Bundle to AnalyticsEventListenerImpl.
 */
package com.vallenex.itvfusion.tv.yourtv

import android.net.Uri
import android.os.Bundle
import android.text.TextUtils
import com.vallenex.android.AppLibraryItem
import com.vallenex.android.ItvSession
import com.vallenex.android.PRMManager
import com.vallenex.android.analytics.AnalyticsEventListenerImpl
import com.vallenex.android.backoffice.ai.models.AiAction
import com.vallenex.android.interfaces.CommonInfo
import com.vallenex.android.interfaces.PlayMode
import com.vallenex.android.playback.AdsPlayerControllerBase
import com.vallenex.android.utils.ItvLog
import com.vallenex.itvfusion.tv.yourtv.player.PlayRequestData
import com.vallenex.itvfusion.tv.yourtv.player.PlaybackOrigin
import kotlin.jvm.JvmStatic

object AdsHelper {
    private const val TAG = "AdsHelper"

    /**
     * Setting true clears isDiscardedByUser and needToSyncVodEpisode, so each ad starts with fresh
     * flags; setting false leaves them as they were.
     */
    @JvmStatic
    var isPlaying: Boolean = false
        set(value) {
            field = value
            if (value) {
                ItvLog.d(TAG, "isPlaying = true ")
                isDiscardedByUser = false
                needToSyncVodEpisode = false
            }
        }

    /**
     * Null until setup is called; while null, getAskedPlayback returns null.
     */
    private var activity: SingleActivity? = null
    /**
     * Request captured in getAdUrl, before the ad plays.
     */
    private var nextPlayback: PlayRequestData? = null
    /**
     * Request captured in onPlaybackStarted; updateLastPosition updates its position as content
     * plays.
     */
    private var lastPlayback: PlayRequestData? = null
    @JvmStatic
    var isDiscardedByUser = false
    /**
     * Taken from the "mabd" query parameter of the last VAST URL, and 0 when that parameter is
     * missing or not an integer.
     */
    private var maxAdDurationSeconds = 0
    @JvmStatic
    var needToSyncVodEpisode = false
    private const val DISABLE_PREVIOUS_PLAYBACK = false
    /**
     * Set by setAdInitiator and sent once: createAnalyticsBundle puts it in the bundle and then
     * empties it.
     */
    private var advertisementInitiator: String = ""

    @JvmStatic
    fun setup(activity: SingleActivity) {
        this.activity = activity
    }

    @JvmStatic
    fun getAdUrl(vastUrl: String?, contentInfo: CommonInfo?, playbackOrigin: PlaybackOrigin?): String {
        // The flag is reset even when no ad URL is returned.
        isDiscardedByUser = false
        // An empty result means no ad should play, either because there is no VAST URL or because
        // the origin is ZAPPING.
        if (vastUrl.isNullOrEmpty() || !canPlayAd(contentInfo, playbackOrigin)) return ""
        ItvLog.d(TAG, "getAdUrl, origin: $playbackOrigin, contentInfo: $contentInfo, vastUrl: $vastUrl")
        nextPlayback = getAskedPlayback()
        ItvLog.d(TAG, "getAdUrl, nextPlayback: $nextPlayback")
        // For example, a URL ending in "?mabd=30" gives 30.
        maxAdDurationSeconds = getMaxAdDuration(vastUrl)
        return PRMManager.addAdvertisingPlaceholderParams(vastUrl, ItvSession.getInstance(), contentInfo)
    }

    @JvmStatic
    fun updateLastPosition(position: Int, content: CommonInfo?) {
        if (content == null) return
        lastPlayback?.let {
            // Live playback keeps no resume position, and a position for different content is
            // ignored.
            if (it.info.uri == content.uri && it.mode != PlayMode.LIVE) {
                ItvLog.d(TAG, "updateLastPosition: $position")
                it.position = position
            }
        }
    }

    private fun isCutvOrRestartFromBinge(): Boolean {
        // True only for a CUTV → CUTV or CUTV → RESTART_TV move whose next request came from
        // binge.
        if (lastPlayback?.mode == PlayMode.CUTV) {
            if (nextPlayback?.mode == PlayMode.CUTV || nextPlayback?.mode == PlayMode.RESTART_TV) {
                if (nextPlayback?.playbackOrigin == PlaybackOrigin.FROM_BINGE) return true
            }
        }
        return false
    }

    private fun isVodFromBinge(): Boolean {
        if (lastPlayback?.mode == PlayMode.VOD) {
            if (nextPlayback?.mode == PlayMode.VOD) {
                if (nextPlayback?.playbackOrigin == PlaybackOrigin.FROM_BINGE) return true
            }
        }
        return false
    }

    @JvmStatic
    fun canPlayPrevious(): Boolean {
        val cutvBinge = isCutvOrRestartFromBinge()
        val vodBinge = isVodFromBinge()
        ItvLog.d(TAG, "canPlayPrevious, cutvBinge: $cutvBinge, vodBinge: $vodBinge")
        // Each call overwrites this flag, so it reflects the latest check.
        needToSyncVodEpisode = vodBinge
        return !cutvBinge && !vodBinge
    }

    @JvmStatic
    fun shouldGoback(): Boolean {
        // True only when a VideoDetailsFragment is on top, the CUTV binge case applies, and the
        // previous playback came from STRIPE or FROM_BINGE.
        val should = activity?.getTopFragment() is VideoDetailsFragment && isCutvOrRestartFromBinge() && (lastPlayback?.playbackOrigin == PlaybackOrigin.STRIPE || lastPlayback?.playbackOrigin == PlaybackOrigin.FROM_BINGE)
        ItvLog.d(TAG, "shouldGoback: $should")
        return should
    }

    @JvmStatic
    fun nextIsEpgItem(): Boolean {
        return nextPlayback?.mode == PlayMode.CUTV || nextPlayback?.mode == PlayMode.RESTART_TV
    }

    @JvmStatic
    fun getNextContentInfo(): CommonInfo? {
        return nextPlayback?.info
    }

    @JvmStatic
    fun getPreviousPlayback(): PlayRequestData? {
        return lastPlayback
    }

    @JvmStatic
    fun onDestroyAdController(byUser: Boolean) {
        // Only a user-initiated destroy during an active ad counts as a discard.
        if (isPlaying && byUser) {
            ItvLog.d(TAG, "discardedByUser = true ")
            isDiscardedByUser = true
        }
    }

    @JvmStatic
    fun onPlaybackStarted() {
        // Runs after getAdUrl, so nextPlayback and lastPlayback hold two separate requests to
        // compare.
        lastPlayback = getAskedPlayback()
        ItvLog.d(TAG, "onPlaybackStarted: $lastPlayback")
    }

    private fun getAskedPlayback(): PlayRequestData? {
        return activity?.fullScreenInfoFragment?.lastPlayRequestData?.let { PlayRequestData(it) }
    }

    @JvmStatic
    fun onAdDiscarded() {
        lastPlayback?.let {
            ItvLog.d(TAG, "onAdDiscarded: $it")
        }
    }

    private fun canPlayAd(contentInfo: CommonInfo?, playbackOrigin: PlaybackOrigin?): Boolean {
        // ZAPPING is the only origin that blocks ads.
        if (playbackOrigin == PlaybackOrigin.ZAPPING) return false
        ItvLog.d(TAG, "canPlayAd, contentInfo: $contentInfo, playbackOrigin: $playbackOrigin")
        return true
    }

    private fun getMaxAdDuration(vastUrl: String): Int {
        val uri = Uri.parse(vastUrl)
        val value = uri.getQueryParameter("mabd")
        if (!TextUtils.isEmpty(value)) {
            try {
                // TextUtils.isEmpty returned false, so value is not null here; a non-numeric value
                // such as "abc" falls through to 0.
                return Integer.parseInt(value!!)
            } catch (ex: NumberFormatException) {
                ItvLog.w(TAG, "Invalid parameter 'mabd'")
            }
        }
        return 0
    }
    @JvmStatic
    fun sendContentAnalytics(finishStatus: AdsPlayerControllerBase.AdsFinishStatus,
                             action: AiAction?,
                             actionTrackId: String?,
                             contentInfo: CommonInfo?
    ) {

        // With neither an action nor content, no event is sent and the initiator is kept for the
        // next event.
        if (action == null && contentInfo == null)
            return

        val bundle = createAnalyticsBundle(finishStatus)
        val contentType: String
        val contentName: String
        val actionTarget: String?
        if (action != null) {
            contentType = ""
            contentName = ""
            // A PLAY action targets its content; any other type targets its uri. A null target
            // throws.
            actionTarget = (if (action.type == AiAction.ActionType.PLAY) action.content else action.uri)!!
        } else {
            contentType = AnalyticsEventListenerImpl.getContentType(contentInfo)
            // A null title or contentInfo becomes the text "null".
            contentName = contentInfo?.title.toString()
            if (contentInfo is AppLibraryItem) {
                actionTarget = contentInfo.universalLink
            } else
                actionTarget = contentInfo?.title.toString()
        }

        // An action track id takes precedence over the content's id.
        bundle.putString("content_id", actionTrackId ?: contentInfo?.contentId.toString())
        bundle.putString("content_type", contentType)
        bundle.putString("content_name", contentName)
        bundle.putString("action_target", actionTarget)
        AnalyticsEventListenerImpl.advertisementSelection(bundle)
    }

    private fun createAnalyticsBundle(finishStatus: AdsPlayerControllerBase.AdsFinishStatus): Bundle {
        // Throws if setup was never called.
        val adsPlayerController = activity!!.adsPlayerController
        val bundle = Bundle()

        bundle.putString("container_content_title", advertisementInitiator)
        // Cleared so the initiator is attached to only one event.
        advertisementInitiator = ""

        val adId = adsPlayerController?.adId ?: ""
        bundle.putString("id", adId)

        val duration = adsPlayerController?.duration ?: 0L
        // Milliseconds are cut down to whole seconds, so 15500 becomes "15".
        bundle.putString("duration", (duration / 1000).toString())
        bundle.putString("action", getUserAction(finishStatus))

        // A position is reported only for skipped or discarded ads, and it is empty otherwise.
        val contentPosition = if (isAdSkipped(finishStatus)) {
            ((adsPlayerController?.skipPosition ?: 0L) / 1000).toString()
        } else if (isAdDiscarded(finishStatus)) {
            ((adsPlayerController?.discardPosition ?: 0L) / 1000).toString()
        } else ""

        bundle.putString("content_position", contentPosition)

        val adUrl = adsPlayerController?.getAdVideoUrl() ?: ""
        bundle.putString("url", getTrimmedAdUrl(adUrl))

        bundle.putString("items_in_the_container", (adsPlayerController?.totalAds ?: 0).toString())
        bundle.putString("index_in_the_container", maxAdDurationSeconds.toString())

        // An error code of 0 or a missing controller gives an empty string.
        val errorText =  ((if ((adsPlayerController?.errorCode ?: 0) != 0) adsPlayerController?.errorCode.toString() else "")) ?: ""
        bundle.putString("error_code", errorText)

        return bundle
    }

    private fun isAdDiscarded(adsFinishStatus: AdsPlayerControllerBase.AdsFinishStatus) =
        adsFinishStatus == AdsPlayerControllerBase.AdsFinishStatus.DISCARDED

    private fun isAdSkipped(adsFinishStatus: AdsPlayerControllerBase.AdsFinishStatus) =
        adsFinishStatus == AdsPlayerControllerBase.AdsFinishStatus.SKIPPED

    private fun getUserAction(adsFinishStatus: AdsPlayerControllerBase.AdsFinishStatus): String {
        return when {
            adsFinishStatus == AdsPlayerControllerBase.AdsFinishStatus.COMPLETED -> "ad_played"
            adsFinishStatus == AdsPlayerControllerBase.AdsFinishStatus.SKIPPED -> "ad_skipped"
            adsFinishStatus == AdsPlayerControllerBase.AdsFinishStatus.DISCARDED -> "ad_back"
            else -> ""
        }
    }

    // Analytics only keeps the first 100 characters of the ad URL
    private fun getTrimmedAdUrl(url: String): String {
        return if (url.length > 100) url.substring(0,100) else url
    }

    @JvmStatic
    fun setAdInitiator(initiator: String) {
        advertisementInitiator = initiator
    }
}
