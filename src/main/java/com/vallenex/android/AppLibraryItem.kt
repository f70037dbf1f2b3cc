package com.vallenex.android

import android.content.Context
import com.vallenex.android.backoffice.ItvEdgeManager
import com.vallenex.android.backoffice.vod.ItvVodAssetObject
import androidx.core.util.Pair
import com.vallenex.android.interfaces.CommonInfo
import com.vallenex.android.interfaces.EpgProgram
import com.vallenex.android.interfaces.TvChannelUnit
import com.vallenex.android.utils.SharedUtils
import com.vallenex.android.utils.async.Promise
import org.json.JSONObject

/**
 * An application of the operator's app library (edge-cache.getExternalAppConfig: {id, name, packageName, image,
 * universalLink, trickplayImage, events [{source, channelId, contentId, assetId, autoLaunch, link}], prompt {offerDelay,
 * retryTimeout, notificationTimeout, offeredTime, maxRetries, unlockTimeout}, regions, deviceTypes, services}).
 */
open class AppLibraryItem(json: JSONObject) : ItvCommonObject() {
    val id: String = json.optString("id")
    val name: String = json.optString("name")
    val packageName: String = json.optString("packageName")
    val image: Image = Image(json.optString("image"))

    /** The app's own link: its deep link, else its package name. */
    val universalLink: String = json.optString("universalLink").ifEmpty { packageName }

    /** The icon of the app's button in the player's controls. */
    val trickplayImage: String = json.optString("trickplayImage")

    /** Where the app is offered or opened, and for which channel, program or asset. */
    val events: List<AppEvents> = json.optJSONArray("events")
        ?.let { a -> (0 until a.length()).mapNotNull { a.optJSONObject(it) }.map { AppEvents(it) } } ?: emptyList()

    /** The timing of the offer over the full-screen playback (seconds). */
    val prompt: PromptData = PromptData(json.optJSONObject("prompt") ?: JSONObject())

    /** The regions (localization ids), device platforms and service ids that the app is for; empty for all. */
    val regions: List<String> = strings(json, "regions")
    val deviceTypes: List<String> = strings(json, "deviceTypes")
    val services: List<String> = strings(json, "services")

    /** The app's picture. */
    class Image(val url: String)

    /** An event of the app: on a screen (source), for a channel, program or asset; it opens the app by itself or is offered. */
    class AppEvents(json: JSONObject) {
        enum class Source { FullScreen, EPG, AppStripe, NavPanelItem }

        val source: Source? = Source.values().firstOrNull { it.name.equals(json.optString("source"), ignoreCase = true) }
        val channelId: String = json.optString("channelId")
        val contentId: String = json.optString("contentId")
        val assetId: String = json.optString("assetId")
        val isAutoLaunch: Boolean = json.optBoolean("autoLaunch")

        /** The event's deep link, with {channelId}, {contentId} and {assetId} for the content's; empty for the app's own. */
        val link: String = json.optString("link")

        fun matches(channelId: String?, contentId: String?, assetId: String?): Boolean =
            (this.channelId.isNotEmpty() && this.channelId == channelId) ||
                (this.contentId.isNotEmpty() && this.contentId == contentId) ||
                (this.assetId.isNotEmpty() && this.assetId == assetId)
    }

    /** When the offer shows (after offerDelay, again after retryTimeout, at most maxRetries times), for how long, and how long a dismissal keeps it away. */
    class PromptData(json: JSONObject) {
        val offerDelay: Long = json.optLong("offerDelay")
        val retryTimeout: Long = json.optLong("retryTimeout")
        val notificationTimeout: Long = json.optLong("notificationTimeout")
        /** The time the program must still run for the offer to show. */
        val offeredTime: Long = json.optLong("offeredTime")
        val maxRetries: Int = json.optInt("maxRetries")
        val unlockTimeout: Long = json.optLong("unlockTimeout")
    }

    override fun getContentId(): String = id

    override fun getTitle(): String = name

    /** The app library as a category: for a stripe, for the on-demand storefront, or all of it. */
    class AppLibraryRoot(context: Context, val isStripe: Boolean, val isVod: Boolean) : ItvParentObject() {
        override fun makePagerFactory(): PagerPromise.PageFactory<List<CommonInfo>> =
            ItvSession.getInstance().makePagerFactory<CommonInfo, AppLibraryRoot> { start, pageSize ->
                ItvSession.getInstance().sessionData!!.getApplicationLibraryItems().then { apps ->
                    apps!!.drop(start).take(pageSize)
                }
            }
    }

    companion object {
        /** The app and its event of the screen for the channel, program or asset; null when no app has one. */
        @JvmStatic
        fun needLaunch(source: AppEvents.Source, apps: List<CommonInfo>?, channelId: String?, contentId: String?,
                       assetId: String?): Pair<AppLibraryItem, AppEvents>? {
            for (app in apps.orEmpty().filterIsInstance<AppLibraryItem>()) {
                val event = app.events.firstOrNull { it.source == source && it.matches(channelId, contentId, assetId) }
                if (event != null) {
                    return Pair(app, event)
                }
            }
            return null
        }

        /** The app is for the customer's region. */
        @JvmStatic
        fun hasRegionMatch(item: AppLibraryItem): Boolean =
            item.regions.isEmpty() || item.regions.contains(ItvSession.getInstance().sessionData?.regionId)

        /** The app is for this device's platform. */
        @JvmStatic
        fun hasDeviceTypeMatch(item: AppLibraryItem): Boolean =
            item.deviceTypes.isEmpty() || item.deviceTypes.any { it.equals(SharedUtils.getDevicePlatform(ItvSession.getInstance()), ignoreCase = true) }

        /** The customer has one of the app's services. */
        @JvmStatic
        fun hasServiceMatch(item: AppLibraryItem): Boolean {
            val subscribed = ItvSession.getInstance().sessionData?.subscribedSurvices?.split(",").orEmpty()
            return item.services.isEmpty() || item.services.any { it in subscribed }
        }

        private fun strings(json: JSONObject, key: String): List<String> =
            json.optJSONArray(key)?.let { a -> (0 until a.length()).map { a.optString(it) } } ?: emptyList()

        /** The app's event of the screen, null when it has none. */
        @JvmStatic
        fun findEventByAppItem(source: AppEvents.Source, item: AppLibraryItem): AppEvents? =
            item.events.firstOrNull { it.source == source }

        /** The link that opens the app: the event's, for the content's channel, program and asset; else the app's own. */
        @JvmStatic
        fun constructLinkWithParams(content: CommonInfo?, item: AppLibraryItem, event: AppEvents?): String {
            val link = event?.link?.ifEmpty { null } ?: return item.universalLink
            val channelId = (content as? TvChannelUnit)?.channelId ?: (content as? EpgProgram)?.channelId
            val assetId = (content as? ItvVodAssetObject)?.contentId
            return link.replace("{channelId}", channelId ?: "")
                .replace("{contentId}", content?.contentId ?: "")
                .replace("{assetId}", assetId ?: "")
        }

        @JvmStatic
        fun constructLinkWithParams(item: AppLibraryItem, event: AppEvents?): String = constructLinkWithParams(null, item, event)

        /** The operator's app library. */
        @JvmStatic
        suspend fun getApplicationLibrary(edge: ItvEdgeManager): List<AppLibraryItem> {
            val apps = edge.suspendRequestM11Array("edge-cache", "getExternalAppConfig", null)
            return (0 until apps.length()).mapNotNull { apps.optJSONObject(it) }.map { AppLibraryItem(it) }
        }
    }
}
