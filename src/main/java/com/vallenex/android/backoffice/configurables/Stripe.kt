package com.vallenex.android.backoffice.configurables

import android.content.Context
import androidx.collection.ArrayMap
import com.vallenex.android.ItvDynamicRoot
import com.vallenex.android.ItvParentObject
import com.vallenex.android.ItvPresetObject
import com.vallenex.android.ItvSession
import com.vallenex.android.PagerPromise
import com.vallenex.android.interfaces.CommonInfo
import com.vallenex.android.utils.ItvLog
import org.json.JSONException
import org.json.JSONObject

/**
 * One row of a page: its items are its category's children (category.pagingPromise); its style, "see all"
 * button, header and title say how the row shows them. Built by M11StripeUtils from a configured page's slot,
 * by parseStripe from a local page's stripe, or by Builder from another stripe.
 */
class Stripe private constructor(builder: Builder) {
    /** An object that is shown through a stripe of its own (a dynamic root, a page ad). */
    interface Holder {
        var stripe: Stripe
    }

    /** What a stripe (or a navigation item) shows; names are the configured "contentType" values. */
    enum class ContentType(private vararg val names: String) {
        UNKNOWN,
        VOD("VOD", "Favorites", "VOD Search Results", "Mixed"),
        LIVE_TV("LiveTV", "Live TV", "Live TV Search Results"),
        CHANNELS("Channels", "Channel Search Results"),
        CONTINUE_WATCHING("Continue Watching"),
        APPLICATION("Application"),
        PURCHASE_PAGE("Purchase Page"),
        SUBSCRIPTION("Subscription"),
        TOP10(NavItem.TOP_10_NAME),
        RECORDINGS("Recordings", "Recordings Search Results"),
        EPG("EPG"),
        APPS_MENU,
        CUSTOM_APP,
        SEARCH("Search"),
        FULLSCREEN,
        PARENTAL,
        SETTINGS,
        DIVIDER,
        DOWNLOADS,
        /** A navigation item that plays, or opens the details of, the first item of its page's first stripe. */
        PLAYBACK_CONTROL("Playback Control"),
        CONTENT_DETAILS("Content Details");

        /** The backend's name of the type (its first), else the constant's name. */
        fun getType(): String = names.firstOrNull() ?: name

        /** The content type as the configured pages name it (its first name), for analytics. */
        fun getSourceTypeString(): String = names.firstOrNull() ?: name

        /** Whether the session's services include what this content needs. */
        fun isSupported(session: ItvSession?): Boolean {
            val data = session?.sessionData ?: return this == UNKNOWN
            return when (this) {
                TOP10 -> data.hasTop10()
                VOD, CONTINUE_WATCHING -> data.hasVod()
                RECORDINGS -> data.hasRS()
                DOWNLOADS -> session.isDownloadsEnabled
                else -> true
            }
        }

        companion object {
            @JvmStatic
            fun getContentType(name: String?): ContentType =
                values().firstOrNull { type -> type.names.any { it.equals(name, true) } } ?: UNKNOWN
        }
    }

    @JvmField val id: String = builder.id
    @JvmField val category: ItvParentObject = builder.category
    @JvmField val contentType: ContentType = builder.contentType
    /** The configured slot's type ("default-stripe", "recordings", ...). */
    @JvmField val slotType: String? = builder.slotType
    @JvmField val style: StripeStyle = builder.style
    @JvmField val button: StripeButton = builder.button
    @JvmField val header: StripeHeader? = builder.header
    @JvmField val maxItems: Int = builder.maxItems
    private val stripeTitle: StripeTitle = builder.title
    val isAdult: Boolean = builder.adult
    /** Set on the stripe of a navigation item that is a grid of posters of its own. */
    var isFromNavigation = false
        private set

    val title: String?
        get() = stripeTitle.title

    val isTitleShown: Boolean
        get() = stripeTitle.isShown

    @Suppress("UNCHECKED_CAST")
    val pagingPromise: PagerPromise<List<Any>>
        get() = category.pagingPromise as PagerPromise<List<Any>>

    fun setTitles(titles: ArrayMap<String, String>) = stripeTitle.setTitles(titles)

    fun setFromNavigation(fromNavigation: Boolean) {
        isFromNavigation = fromNavigation
    }

    fun isSupported(session: ItvSession?): Boolean =
        contentType.isSupported(session) && session != null && StripeStyle.isStripeStyleSupported(style.stripeType, session)

    fun isExpired(responseTime: Long): Boolean = category.isExpired(responseTime)

    fun invalidateChildren() = category.invalidateChildren()

    override fun toString(): String = "Stripe(id=$id, title=$title, contentType=$contentType, category=${category.uri})"

    class Builder {
        internal val id: String
        internal var category: ItvParentObject
        internal var contentType: ContentType = ContentType.UNKNOWN
        internal var slotType: String? = null
        internal var style: StripeStyle = StripeStyle.DEFUALT_STYLE
        internal var button: StripeButton = StripeButton.NONE
        internal var header: StripeHeader? = null
        internal var maxItems: Int = Int.MAX_VALUE
        internal var title: StripeTitle = StripeTitle(true, ArrayMap())
        internal var adult = false

        /** A stripe of its own for the holder: the holder is its category. */
        constructor(holder: Holder, id: String) {
            this.id = id
            category = holder as? ItvParentObject ?: ItvParentObject.DUMMY
        }

        /** A stripe like parent under another id. */
        constructor(parent: Stripe, id: String) {
            this.id = id
            category = parent.category
            contentType = parent.contentType
            slotType = parent.slotType
            style = parent.style
            button = parent.button
            header = parent.header
            maxItems = parent.maxItems
            title = StripeTitle(parent.stripeTitle.isShown, parent.stripeTitle.titles)
            adult = parent.isAdult
        }

        constructor(stripe: Stripe) : this(stripe, stripe.id)

        internal constructor(id: String, category: ItvParentObject) {
            this.id = id
            this.category = category
        }

        fun category(category: ItvParentObject) = apply { this.category = category }

        fun buttonVisibility(visibility: StripeButton.Visibility) =
            apply { button = StripeButton(visibility, button.targetType, button.targetObjectId, button.titles) }

        fun showStripeHeader(show: Boolean) =
            apply { header = if (show) header ?: StripeHeader(true, title.titles, StripeHeader.NO_IMAGE) else null }

        internal fun contentType(type: ContentType) = apply { contentType = type }
        internal fun slotType(type: String?) = apply { slotType = type }
        internal fun style(style: StripeStyle) = apply { this.style = style }
        internal fun button(button: StripeButton) = apply { this.button = button }
        internal fun maxItems(max: Int) = apply { maxItems = max }
        internal fun title(shown: Boolean, titles: ArrayMap<String, String>) = apply {
            title = StripeTitle(shown, titles)
            if (header != null) header = StripeHeader(header!!.isHeaderItemPresented, titles, header!!.svgId)
        }
        internal fun adult(adult: Boolean) = apply { this.adult = adult }

        fun build() = Stripe(this)
    }

    companion object {
        private const val TAG = "Stripe"

        // The stripe types a style names (StripeStyle.StripeType).
        const val GRID_POSTERS = "grid-posters"
        const val REGULAR = "default"
        const val HERO = "hero"
        const val SUPERHERO = "superhero"
        const val PAGEAD = "pagead"
        const val CONTENT_DETAILS = "content-details"
        const val BANNER = "banner"
        const val PLAYBACK_CONTROL = "playback-control"

        /** A stripe of a local page ({id, contentType, children, style, maxItems, titles[]}), or null when it can't be read. */
        @JvmStatic
        fun parseStripe(json: JSONObject, session: ItvSession?, category: ItvParentObject?): Stripe? = try {
            parseStripeExceptional(json, session, category)
        } catch (e: JSONException) {
            ItvLog.w(TAG, "Throw away stripe $json", e)
            null
        }

        @JvmStatic
        @Throws(JSONException::class)
        fun parseStripeExceptional(json: JSONObject, session: ItvSession?, category: ItvParentObject?): Stripe {
            val titles = ConfigurationManager.getStringsForLocales(json.optJSONArray("titles"))
            @Suppress("UNCHECKED_CAST")
            return Builder(json.getString("id"), category ?: ItvPresetObject(json.getString("children"), -1))
                .contentType(ContentType.getContentType(json.optString("contentType")))
                .style(StripeStyle(StripeStyle.getStripeType(json.optString("style", "default")), StripeStyle.DEFUALT_STYLE))
                .maxItems(json.optInt("maxItems", Int.MAX_VALUE))
                .title(json.optString("showStripeTitle", "On") != "Off", titles as ArrayMap<String, String>)
                .adult(json.optBoolean("adult"))
                .build()
        }

        /** The stripes a dynamic root stands for (its child slots), else the stripe itself. */
        @JvmStatic
        fun expandDynamic(stripe: Stripe): List<Stripe> =
            (stripe.category as? ItvDynamicRoot)?.childStripes ?: listOf(stripe)

        /** One stripe per category (e.g. the recordings' categories), with a header and a "see all" button. */
        @JvmStatic
        fun buildStripes(context: Context, categories: List<ItvParentObject?>, showHeader: Boolean, showTitle: Boolean,
                         maxItems: Int, showButton: Boolean): List<Stripe> = categories.filterNotNull().map { category ->
            val titles = ArrayMap<String, String>().apply { put("en", category.title ?: "") }
            Builder(category.uri ?: category.title ?: "", category)
                .contentType(ContentType.RECORDINGS)
                .title(showTitle, titles)
                .showStripeHeader(showHeader)
                .maxItems(maxItems)
                .buttonVisibility(if (showButton) StripeButton.Visibility.CONDITIONAL else StripeButton.Visibility.HIDDEN)
                .build()
        }
    }
}
