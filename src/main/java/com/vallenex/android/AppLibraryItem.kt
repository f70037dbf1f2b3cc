package com.vallenex.android

import android.content.Context
import android.net.Uri
import androidx.core.util.Pair
import com.vallenex.android.backoffice.ItvEdgeManager
import com.vallenex.android.interfaces.CommonInfo
import com.vallenex.android.utils.async.Promise
import org.json.JSONObject

/**
 * An application of the operator's app library (edge-cache.getExternalAppConfig: {id, name, packageName, image,
 * universalLink, trickplayImage, regions[], deviceTypes[], services[], prompt{...}, events[{source, autoLaunch,
 * channels[], contents[], assets[]}]}). An empty region, device type or service list matches all; an event without
 * channels, contents or assets matches every item of its source.
 */
open class AppLibraryItem(json: JSONObject) : ItvCommonObject() {
    val id: String = json.optString("id")
    val name: String = json.optString("name")
    val packageName: String = json.optString("packageName")
    val image: Image = Image(json.optString("image"))
    /** The link that opens the app: an intent URI, or its package name. */
    val universalLink: String = json.optString("universalLink", packageName)
    /** The app's icon on the player's third-party button. */
    val trickplayImage: String? = json.optString("trickplayImage").ifEmpty { null }
    val prompt: PromptData = PromptData(json.optJSONObject("prompt") ?: JSONObject())
    private val regions = strings(json, "regions")
    private val deviceTypes = strings(json, "deviceTypes")
    private val services = strings(json, "services")
    private val events = json.optJSONArray("events").let { a ->
        (0 until (a?.length() ?: 0)).mapNotNull { a!!.optJSONObject(it) }.map { AppEvents(it) }
    }

    /** When and how long the player offers the app (times in seconds). */
    class PromptData(json: JSONObject) {
        val offerDelay: Long = json.optLong("offerDelay", 10)
        val retryTimeout: Long = json.optLong("retryTimeout", 300)
        val notificationTimeout: Long = json.optLong("notificationTimeout", 10)
        val unlockTimeout: Long = json.optLong("unlockTimeout", 1800)
        /** The programme time that must be left for the offer. */
        val offeredTime: Int = json.optInt("offeredTime", 0)
        val maxRetries: Int = json.optInt("maxRetries", 3)
    }

    /** Where the app is offered (a source) and for which channels, programmes or assets. */
    class AppEvents(json: JSONObject) {
        enum class Source { AppStripe, NavPanelItem, EPG, FullScreen }

        val source: Source? = Source.entries.firstOrNull { it.name.equals(json.optString("source"), true) }
        /** The app opens by itself instead of playing the item. */
        val isAutoLaunch: Boolean = json.optBoolean("autoLaunch")
        val channels = strings(json, "channels")
        val contents = strings(json, "contents")
        val assets = strings(json, "assets")

        fun matches(channelId: String?, contentId: String?, assetId: String?): Boolean =
            (channels.isEmpty() && contents.isEmpty() && assets.isEmpty()) || channelId in channels
                    || contentId in contents || assetId in assets
    }

    /** The app's picture. */
    class Image(val url: String)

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
        private fun strings(json: JSONObject, key: String): List<String> = json.optJSONArray(key).let { a ->
            (0 until (a?.length() ?: 0)).map { a!!.optString(it) }
        }

        /** The app's event for this source, or null when the app is not offered there. */
        @JvmStatic
        fun findEventByAppItem(source: AppEvents.Source, app: AppLibraryItem): AppEvents? =
            app.events.firstOrNull { it.source == source }

        /** The first app with an event of this source for the channel, programme or asset, with that event. */
        @JvmStatic
        fun needLaunch(source: AppEvents.Source, apps: List<CommonInfo>?, channelId: String?, contentId: String?,
                       assetId: String?): Pair<AppLibraryItem, AppEvents>? {
            for (app in apps.orEmpty().filterIsInstance<AppLibraryItem>()) {
                if (!hasRegionMatch(app) || !hasDeviceTypeMatch(app) || !hasServiceMatch(app)) continue
                val event = app.events.firstOrNull { it.source == source && it.matches(channelId, contentId, assetId) }
                if (event != null) return Pair(app, event)
            }
            return null
        }

        /** The app's link with the source and, for a programme, channel or asset, its ids as query parameters. */
        @JvmStatic
        fun constructLinkWithParams(content: CommonInfo?, app: AppLibraryItem, event: AppEvents?): String {
            val link = app.universalLink
            if (!link.contains(":") || link.startsWith("intent:")) return link
            val uri = Uri.parse(link).buildUpon()
            event?.source?.let { uri.appendQueryParameter("source", it.name) }
            if (content is com.vallenex.android.interfaces.TvProgram) {
                uri.appendQueryParameter("channelId", content.getChannelId().toString())
            }
            content?.contentId?.let { uri.appendQueryParameter("contentId", it) }
            return uri.build().toString()
        }

        @JvmStatic
        fun constructLinkWithParams(app: AppLibraryItem, event: AppEvents?): String =
            constructLinkWithParams(null, app, event)

        @JvmStatic
        fun hasRegionMatch(app: AppLibraryItem): Boolean =
            app.regions.isEmpty() || ItvSession.getInstance().sessionData?.regionId in app.regions

        @JvmStatic
        fun hasDeviceTypeMatch(app: AppLibraryItem): Boolean =
            app.deviceTypes.isEmpty() || app.deviceTypes.any {
                it.equals(ItvSession.getInstance().serviceDeviceType, true)
            }

        @JvmStatic
        fun hasServiceMatch(app: AppLibraryItem): Boolean {
            val subscribed = ItvSession.getInstance().sessionData?.subscribedSurvices.orEmpty().split(",")
            return app.services.isEmpty() || app.services.any { it in subscribed }
        }

        /** The operator's app library. */
        @JvmStatic
        suspend fun getApplicationLibrary(edge: ItvEdgeManager): List<AppLibraryItem> {
            val apps = edge.suspendRequestM11Array("edge-cache", "getExternalAppConfig", null)
            return (0 until apps.length()).mapNotNull { apps.optJSONObject(it) }.map { AppLibraryItem(it) }
        }
    }
}
