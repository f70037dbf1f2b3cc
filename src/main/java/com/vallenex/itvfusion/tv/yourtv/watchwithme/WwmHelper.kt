/*
 * Builds a shareable watch-together URL from the last playback details it was given. setWwmInfo
 * stores the session, player state and video info in singleton fields. createUrl then calls
 * createMetacast to assemble a JSON description of the room, video source, program identifiers and
 * session endpoint hosts, which it deflates, Base64 encodes, URL encodes and appends to a host
 * string from app resources. isEnabled gates the feature on a fully populated session, the
 * session's feature flag and a non-empty host. Because state is shared, setWwmInfo must run before
 * createUrl, or createUrl returns an empty string.
 */
package com.vallenex.itvfusion.tv.yourtv.watchwithme

import android.util.Base64
import com.vallenex.android.backoffice.EndPoint
import com.vallenex.android.backoffice.SessionResult
import com.vallenex.android.backoffice.session.SessionDataManager
import com.vallenex.android.backoffice.tv.ItvTvAssetObject
import com.vallenex.android.interfaces.CommonInfo
import com.vallenex.android.interfaces.PlayMode
import com.vallenex.android.interfaces.Playable
import com.vallenex.android.utils.ItvLog
import com.vallenex.itvfusion.tv.yourtv.AndroidTvApp
import com.vallenex.itvfusion.tv.yourtv.R
import java.net.URLEncoder
import java.nio.charset.Charset
import java.util.zip.DataFormatException
import java.util.zip.Deflater
import org.json.JSONException
import org.json.JSONObject

object WwmHelper {
    /**
     * Read from resources on first use and cached for the life of the process; an empty value
     * makes isEnabled return false.
     */
    private val wwmHost: String by lazy {
        val application = AndroidTvApp.getInstance()
        application.resources.getString(R.string.watch_with_me_host)
    }

    /**
     * createMetacast does nothing while this is null, so createUrl then returns an empty string.
     */
    private var wwmInfo: WwmInfo? = null
    private var videoSrc = ""
    private var initialPosition = 0
    private var playMode: PlayMode? = null
    /**
     * Holds the result of the most recent createMetacast call and is read by createUrl straight
     * afterwards.
     */
    private var metacast: JSONObject? = null

    @JvmStatic
    fun isEnabled(dataManager: SessionDataManager?): Boolean {
        // A null manager or missing edge manager gives a null session, which fails validation
        // below.
        val sessionInfo = dataManager?.edgeManager?.sessionResult

        if (!isSessionInfoValid(sessionInfo)) {
            return false
        }

        return dataManager?.hasWatchWithMe() == true && wwmHost.isNotEmpty()
    }

    /**
     * Requires the edge, prmv4, prm, rs, imagesvc and widevine endpoints, and imagesvc must also
     * have a non-empty HTTPS base URL; the other endpoints written into userProps are optional.
     */
    private fun isSessionInfoValid(session: SessionResult?): Boolean {
        if (session == null) {
            return false
        }
        if (session.getEndPoint(EndPoint.Id.edge) == null) {
            return false
        }
        if (session.getEndPoint(EndPoint.Id.prmv4) == null) {
            return false
        }
        if (session.getEndPoint(EndPoint.Id.prm) == null) {
            return false
        }
        if (session.getEndPoint(EndPoint.Id.rs) == null) {
            return false
        }
        if (session.getEndPoint(EndPoint.Id.imagesvc)?.baseHttpsUrl.isNullOrEmpty()) {
            return false
        }
        if (session.getEndPoint(EndPoint.Id.imagesvc) == null) {
            return false
        }
        if (session.getEndPoint(EndPoint.Id.widevine) == null) {
            return false
        }
        return true
    }

    @JvmStatic
    fun setWwmInfo(wwmInfo: WwmInfo) {
        this.wwmInfo = wwmInfo
        videoSrc = wwmInfo.playerInfo.videoUrlForReporting
        playMode = wwmInfo.playerInfo.mode
        // TV asset objects always start at 0; other content starts where the player is, e.g. a
        // player position of 125 seconds gives an initialPosition of 125.
        initialPosition = if (wwmInfo.videoInfo is ItvTvAssetObject) 0
            else wwmInfo.playerInfo.positionSeconds
    }

    @JvmStatic
    fun createUrl(): String {
        // The metacast is rebuilt on every call, so the URL always reflects the latest setWwmInfo.
        createMetacast()

        return if (metacast != null) {
            // Removing backslashes undoes the escaping that JSONObject adds before forward
            // slashes, so URLs inside the JSON stay readable.
            val unzipped = metacast.toString().replace("\\", "")
            // Base64 output can contain '+', '/', '=' and line breaks, so it is URL encoded before
            // being appended directly after the host.
            val zipped = URLEncoder.encode(deflate(unzipped), Charset.defaultCharset().name())
            "$wwmHost$zipped"
        } else
            ""
    }

    @JvmStatic
    @Throws(JSONException::class)
    fun createMetacast() {
        // Cleared first so any early return below leaves createUrl with an empty result rather
        // than a stale one.
        metacast = null

        wwmInfo?.let {
            var hostToken = wwmInfo!!.sessionInfo.authorizationHeader.get("Authorization")
            if (hostToken != null) {
                // Drops the first seven characters of the header value and keeps the rest as the
                // host token.
                hostToken = hostToken.substring(7)
            }

            // Only sources ending in .m3u8 or .mpd are accepted; any other source, or a missing
            // token, leaves metacast null.
            if (videoSrc.isEmpty() || hostToken.isNullOrEmpty() || getVideoType(videoSrc).isEmpty()) {
                return
            }

            // The API path is joined directly to the edge URL, so the result is well formed only
            // when that URL ends with a slash.
            val baseApiSsl = "${wwmInfo!!.sessionInfo.getEndPointUrl(EndPoint.Id.edge)}xtv-ws-client/api/"

            val jsonObj = JSONObject()
            jsonObj.put("is2D", true)
            jsonObj.put("roomType", "2D")
            jsonObj.put("hostToken", hostToken)
            jsonObj.put("provider", "minerva")
            jsonObj.put("version", 10)

            val videoSrcObj = JSONObject()
            // Keyed by stream type, e.g. a source ending in .mpd becomes {"dash": source}.
            videoSrcObj.put(getVideoType(videoSrc), videoSrc)
            jsonObj.put("videoSrc", videoSrcObj)

            val programMetadata = JSONObject()
            programMetadata.put("provider", "minerva")
            // Non-TV content gets an explicit JSON null here instead of a missing key.
            programMetadata.put("channel", getChannelId(wwmInfo!!.videoInfo))

            val payload = JSONObject()
            payload.put("baseApiSsl", baseApiSsl)
            payload.put("channelId", getChannelId(wwmInfo!!.videoInfo))
            payload.put("channelNumber", getChannelNumber(wwmInfo!!.videoInfo))
            payload.put("contentType", getContentType(wwmInfo!!.videoInfo))
            payload.put("contentId", getContentId(wwmInfo!!.videoInfo))
            payload.put("resourceId", getResourceId(wwmInfo!!.videoInfo))

            programMetadata.put("payload", payload)
            jsonObj.put("programMetadata", programMetadata)

            // Each endpoint is added only when the session has it, and every value is cut down to
            // scheme and host by stripPath.
            val userProps = JSONObject()
            wwmInfo!!.sessionInfo.getEndPoint(EndPoint.Id.edge)?.let { userProps.put("edge", stripPath(it.baseHttpsUrl)) }
            wwmInfo!!.sessionInfo.getEndPoint(EndPoint.Id.prmv4)?.let { userProps.put("prmv4", stripPath(it.baseHttpsUrl)) }
            wwmInfo!!.sessionInfo.getEndPoint(EndPoint.Id.edge)?.let { userProps.put("multirights", stripPath(it.baseHttpsUrl)) }
            wwmInfo!!.sessionInfo.getEndPoint(EndPoint.Id.mscs)?.let { userProps.put("mscs", stripPath(it.baseHttpsUrl)) }
            wwmInfo!!.sessionInfo.getEndPoint(EndPoint.Id.prm)?.let { userProps.put("prm", stripPath(it.baseHttpsUrl)) }
            wwmInfo!!.sessionInfo.getEndPoint(EndPoint.Id.rs)?.let { userProps.put("rs", stripPath(it.baseHttpsUrl)) }
            wwmInfo!!.sessionInfo.getEndPoint(EndPoint.Id.analytics)?.let { userProps.put("analytics", stripPath(it.baseHttpsUrl)) }
            wwmInfo!!.sessionInfo.getEndPoint(EndPoint.Id.imagesvc)?.let { userProps.put("imagesvc", stripPath(it.baseHttpsUrl)) }
            wwmInfo!!.sessionInfo.getEndPoint(EndPoint.Id.imagesvc)?.let { userProps.put("imagesvcHttp", stripPath(it.baseHttpsUrl)) }
            wwmInfo!!.sessionInfo.getEndPoint(EndPoint.Id.epgCache)?.let { userProps.put("epgCache", stripPath(it.baseHttpsUrl)) }
            wwmInfo!!.sessionInfo.getEndPoint(EndPoint.Id.recommendations)?.let { userProps.put("recommendations", stripPath(it.baseHttpsUrl)) }
            wwmInfo!!.sessionInfo.getEndPoint(EndPoint.Id.widevine)?.let { userProps.put("widevine", stripPath(it.baseHttpsUrl)) }
            jsonObj.put("userProps", userProps)

            jsonObj.put("initialPosition", initialPosition)

            metacast = jsonObj
        }
    }

    // Keeps only the scheme and host part of the url
    private fun stripPath(url: String): String {
        val start = url.indexOf("//")
        // Covers both "//" not being found and a URL that starts with it; such input is returned
        // unchanged.
        if (start < 1) {
            return url
        }
        val end = url.indexOf("/", start + 3)
        // A URL with no path after the host is returned unchanged.
        if (end < 1) {
            return url
        }
        return url.substring(0, end)
    }

    private fun getVideoType(src: String) =
        when {
            src.endsWith(".m3u8") -> "hls"
            src.endsWith(".mpd") ->"dash"
            else -> ""
        }

    /**
     * Live, restart and NPLT modes count as running streams; a null play mode counts as not
     * running.
     */
    private fun isNonTerminatedStream(): Boolean = playMode?.let {
        it == PlayMode.LIVE || it == PlayMode.RESTART_TV || it == PlayMode.NPLT
    } ?: false

    private fun isLiveProgram(videoInfo: CommonInfo?): Boolean =
        videoInfo is ItvTvAssetObject && isNonTerminatedStream()

    private fun isCatchupProgram(videoInfo: CommonInfo?): Boolean =
        videoInfo is ItvTvAssetObject && !isNonTerminatedStream()

    /**
     * A TV asset in a running mode is TV_CHANNEL, any other TV asset is TV_SCHEDULE, and all other
     * content is ASSET.
     */
    private fun getContentType(videoInfo: CommonInfo?) =
        when {
            isLiveProgram(videoInfo) -> "TV_CHANNEL"
            isCatchupProgram(videoInfo) -> "TV_SCHEDULE"
            else -> "ASSET"
        }

    /**
     * Live programs are identified by channel id and everything else by content id; a null id
     * throws.
     */
    private fun getContentId(videoInfo: CommonInfo?) =
        if (isLiveProgram(videoInfo)) {
            (videoInfo as ItvTvAssetObject).channelId!!
        } else {
            videoInfo!!.contentId!!
        }

    /**
     * Returns JSONObject.NULL for non-TV content so the JSON gets an explicit null.
     */
    private fun getChannelId(videoInfo: CommonInfo?): Any {
        return if (videoInfo is ItvTvAssetObject) {
            videoInfo.channelId!!
        } else {
            JSONObject.NULL
        }
    }

    private fun getChannelNumber(videoInfo: CommonInfo?): Any {
        return if (videoInfo is ItvTvAssetObject) {
            videoInfo.channel.channelIntNumber!!
        } else {
            JSONObject.NULL
        }
    }

    /**
     * Follows the same live and catchup split as getContentType, then falls back to the analytics
     * object id for other playable content and to an empty string for anything else.
     */
    private fun getResourceId(videoInfo: CommonInfo?) =
        if (isLiveProgram(videoInfo)) {
            (videoInfo as ItvTvAssetObject).channelId!!
        } else if (isCatchupProgram(videoInfo)) {
            videoInfo!!.contentId!!
        } else if (videoInfo is Playable) {
            (videoInfo as Playable).analyticsObjectId!!
        } else {
            ""
        }

    /**
     * Compresses the string's UTF-8 bytes in a single deflate call into a 32 KB output buffer and
     * returns the compressed bytes as Base64 text; if either caught exception occurs, it logs a
     * warning and returns an empty string.
     */
    private fun deflate(unzippedString: String): String {
        try {
            val buffer = unzippedString.toByteArray()
            val output = ByteArray(32 * 1024)
            val compresser = Deflater().apply {
                setInput(buffer)
                finish()
            }
            val numberOfZippedBytes = compresser.deflate(output)
            // Releases the native memory held by the Deflater; it must come after deflate has
            // filled the buffer.
            compresser.end()
            return String(
                Base64.encode(output, 0, numberOfZippedBytes, Base64.DEFAULT),
                Charset.defaultCharset()
            )
        } catch (ex: DataFormatException) {
            ItvLog.w("WwmHelper", "deflate DataFormatException: ${ex.message}")
        } catch (ex: IllegalArgumentException) {
            ItvLog.w("WwmHelper", "deflate IllegalArgumentException: ${ex.message}")
        }
        return ""
    }

}
