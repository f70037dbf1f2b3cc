/*
 * Remembers the audio and subtitle tracks a user picked so that later playback of related content
 * can reuse them, keeping one choice per broad content kind (VOD, TV, recording) in two
 * process-wide maps. The addRetained methods store a TrackChoice together with a tag taken from
 * the item: its series or channel id where there is one, else its content id. The getRetained
 * methods return the saved track only when the new item's tag matches. For TV they also check
 * play-mode compatibility against the item last passed to userPlayback, so userPlayback should be
 * called before lookups. A rejected entry is dropped on lookup, and clearRetainedTracks empties
 * both maps.
 */
package com.vallenex.android.playback

import android.text.TextUtils
import com.vallenex.android.backoffice.tv.ItvSmartHighlightObject
import com.vallenex.android.backoffice.tv.ItvTvAssetObject
import com.vallenex.android.constants.ItvObjectType
import com.vallenex.android.interfaces.CommonInfo
import com.vallenex.android.interfaces.PlayMode
import com.vallenex.android.interfaces.TvChannel
import com.vallenex.android.interfaces.TvProgram
import com.vallenex.android.interfaces.VodAsset
import com.vallenex.android.remotescheduler.SingleRecordingDetails
import java.util.HashMap

object TrackSelectionHelper {

    private const val LOCAL_DEBUG = false
    private val TAG = TrackSelectionHelper::class.java.simpleName

    /**
     * Keyed by content kind, so adding a choice for a kind replaces the previous choice for that
     * kind.
     */
    private val retainedAudioList = HashMap<TrackContentType, TrackChoice>()
    private val retainedSubtitlesList = HashMap<TrackContentType, TrackChoice>()

    /**
     * Set by userPlayback and read by isGoodChoice to tell whether the item being looked up is the
     * same channel the user asked to play.
     */
    private var askedPlayable: CommonInfo? = null
    private var askedMode = PlayMode.UNKNOWN

    @JvmStatic
    fun userPlayback(playable: CommonInfo?) {
        // The mode is derived from the item, e.g. a TV_SCHEDULE program that is not currently
        // running gives CUTV.
        userPlayback(playable, getPlayMode(playable))
    }

    @JvmStatic
    fun userPlayback(playable: CommonInfo?, mode: PlayMode) {
        askedPlayable = playable
        askedMode = mode
    }

    @JvmStatic
    fun getRetainedAudioTrack(playable: CommonInfo?, mode: PlayMode?): Track? {
        return if (playable == null || mode == null) {
            null
        } else {
            getTrack(retainedAudioList, playable, mode)
        }
    }

    @JvmStatic
    fun getRetainedSubtitlesTrack(playable: CommonInfo?, mode: PlayMode?): Track? {
        return if (playable == null || mode == null) {
            null
        } else getTrack(retainedSubtitlesList, playable, mode)
    }

    /**
     * If the kind, the saved entry or the tag is missing, this returns null and leaves the map
     * unchanged. A tag mismatch or a rejected TV choice removes the entry so it is not offered
     * again. For example, a track saved for one series' tag is discarded when an episode of
     * another series is looked up.
     */
    private fun getTrack(trackList: HashMap<TrackContentType, TrackChoice>, playable: CommonInfo, mode: PlayMode): Track? {
        val type = getContentType(playable) ?: return null
        val savedTrack = trackList[type] ?: return null
        val contentTag = getContentTag(playable) ?: return null
        if (savedTrack.contentTag == contentTag) {
            if (isGoodChoice(type, playable, mode, savedTrack)) return savedTrack.track
        }
        trackList.remove(type)
        return null
    }

    /**
     * VOD and recording entries always pass. For TV, a track chosen in LIVE or RESTART_TV is
     * refused for CUTV, and a CUTV choice is refused for LIVE.
     */
    private fun isGoodChoice(type: TrackContentType, playable: CommonInfo, mode: PlayMode, savedTrack: TrackChoice): Boolean {
        if (type != TrackContentType.TV_TYPE) {
            return true
        }
        val isTheSameChannel = playable.contentId == askedPlayable?.contentId

        // We should not play that audio
        if (mode == PlayMode.CUTV &&
            setOf(PlayMode.LIVE, PlayMode.RESTART_TV).contains(savedTrack.mode)) {
            return false
        }
        // We should not play that audio
        if (mode == PlayMode.LIVE && savedTrack.mode == PlayMode.CUTV) {
            return false
        }

        // We should not play that audio unless is the same program
        if (isTheSameChannel && mode == PlayMode.CUTV) {
            val isTheSameProgram = playable.contentId == savedTrack.playable.contentId
            return isTheSameProgram
        }
        // Otherwise the retained track is used
        return true
    }

    @JvmStatic
    fun addRetainedAudioLanguage(playable: CommonInfo?, mode: PlayMode?, track: Track?) {
        if (playable == null || mode == null || track == null) return
        val type = getContentType(playable)
        val contentTag = getContentTag(playable)
        // Items with no known kind or tag are silently not stored.
        if (type != null && contentTag != null) retainedAudioList[type] = TrackChoice(playable, mode, contentTag, track)
    }

    @JvmStatic
    fun addRetainedSubtitleLanguage(playable: CommonInfo?, mode: PlayMode?, track: Track?) {
        if (playable == null || mode == null || track == null) return
        val type = getContentType(playable)
        val contentTag = getContentTag(playable)
        if (type != null && contentTag != null) retainedSubtitlesList[type] = TrackChoice(playable, mode, contentTag, track)
    }

    /**
     * Channels and schedule entries share one bucket, so a choice made on a channel can carry over
     * to its programs.
     */
    private fun getContentType(playable: CommonInfo): TrackContentType? {
        return when (playable.type) {
            ItvObjectType.ASSET -> TrackContentType.VOD_TYPE
            ItvObjectType.TV_CHANNEL, ItvObjectType.TV_SCHEDULE -> TrackContentType.TV_TYPE
            ItvObjectType.SINGLE_RECORDING -> TrackContentType.RECORDING_TYPE
            else -> null
        }
    }

    private fun getContentTag(playable: CommonInfo): String? {
        playable.type
        return when (playable.type) {
            ItvObjectType.ASSET -> getVodTag(playable)
            ItvObjectType.TV_CHANNEL, ItvObjectType.TV_SCHEDULE -> getTvProgramTag(playable)
            ItvObjectType.SINGLE_RECORDING -> getRecordingTag(playable)
            else -> null
        }
    }

    /**
     * A VodAsset with a non-empty series URI uses that URI, so every episode of a series shares
     * one choice. Otherwise the content id is used.
     */
    private fun getVodTag(playable: CommonInfo): String {
        return if (playable is VodAsset) if (!TextUtils.isEmpty(playable.seriesUri)) playable.seriesUri!! else playable.contentId!! else playable.contentId
    }

    private fun getRecordingTag(playable: CommonInfo): String? {
        // A recording with a parent season that has a series id uses that id, so recordings of one
        // series share a choice. Otherwise the content id is used.
        return if (playable is SingleRecordingDetails) if (playable.parentSeason != null && !TextUtils.isEmpty(playable.parentSeason.seriesId)) playable.parentSeason.seriesId else playable.contentId else playable.contentId
    }

    /**
     * Channels and programs are tagged by channel id, so any program on the same channel matches.
     */
    private fun getTvProgramTag(playable: CommonInfo): String {
        return when (playable) {
            is TvChannel -> playable.channelId!!
            is TvProgram -> playable.channelId!!
            else -> playable.contentId!!
        }
    }

    private fun getSeriesId(playable: CommonInfo): String? {
        return if (playable is ItvTvAssetObject) playable.seriesId else null
    }

    @JvmStatic
    fun clearRetainedTracks() {
        retainedAudioList.clear()
        retainedSubtitlesList.clear()
    }

    private fun getPlayMode(playable: CommonInfo?): PlayMode {
        val type = playable?.type
        return when (type) {
            ItvObjectType.ASSET -> PlayMode.VOD
            // A smart highlight arrives typed as a channel but is played as VOD.
            ItvObjectType.TV_CHANNEL -> if (playable is ItvSmartHighlightObject) PlayMode.VOD else PlayMode.LIVE
            ItvObjectType.TV_SCHEDULE -> if ((playable as TvProgram).isCurrentlyRunning) PlayMode.LIVE else PlayMode.CUTV
            ItvObjectType.SINGLE_RECORDING -> PlayMode.RECORDING
            else -> PlayMode.UNKNOWN
        }
    }

    /**
     * Keeps the item and mode from the moment of choice, which isGoodChoice compares against the
     * current request.
     */
    private class TrackChoice(var playable: CommonInfo, var mode: PlayMode, var contentTag: String, var track: Track)
    private enum class TrackContentType {
        VOD_TYPE, TV_TYPE, RECORDING_TYPE;
    }
}
