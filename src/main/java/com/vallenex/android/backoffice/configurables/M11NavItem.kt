/*
 * Turns one slot of the m11 nav panel into a NavItem. parseM11NavItem runs parse and turns a
 * JSONException into a logged warning and a null, so an unreadable slot drops only its own item.
 * parse reads the slot's flags and names and loads the linked page through the session's
 * configuration manager. It then picks a content type from itemType or, when itemType is not a
 * listed one, from the page itself. A TOP10 check can still override that choice.
 */
package com.vallenex.android.backoffice.configurables

import androidx.collection.ArrayMap
import com.vallenex.android.ItvSession
import com.vallenex.android.optBoolean
import com.vallenex.android.optM11Object
import com.vallenex.android.optString
import com.vallenex.android.utils.ItvLog
import com.vallenex.android.utils.UIUtils
import org.json.JSONException

/**
 * A navigation item of the m11 nav panel: a slot {id, type (System/Custom), itemType (page, epg, settings, app, …),
 * isHome, isVod, isAdvertisement, name{locale: text}, svgId, page{id}, app{id}}; a page item shows the configured
 * page of that id, the nav panel's search page (fields.pageSearch) as the search item.
 */
class M11NavItem private constructor(
    id: String, contentType: Stripe.ContentType, isHome: Boolean, isVod: Boolean, names: ArrayMap<String, String>,
    titleResourceId: Int, type: Type, svgId: Char, page: NavigationPage?, isAdvertisement: Boolean, appId: String
) : NavItem(id, contentType, isHome, isVod, names, titleResourceId, type, svgId, page, false, isAdvertisement, appId) {

    companion object {
        private const val TAG = "M11NavItem"

        /** The item of the slot, or null when the slot can't be read. */
        suspend fun parseM11NavItem(slot: M11JsonObject, navPanel: M11JsonObject, session: ItvSession): NavItem? = try {
            parse(slot, navPanel, session)
        } catch (e: JSONException) {
            ItvLog.w(TAG, "Throw away nav item $slot", e)
            null
        }

        private suspend fun parse(slot: M11JsonObject, navPanel: M11JsonObject, session: ItvSession): NavItem {
            val id = slot.optString("id")
            val type = Type.getType(slot.optString("type"))
            val isHome = slot.optBoolean("isHome")
            val isVod = slot.optBoolean("isVod")
            @Suppress("UNCHECKED_CAST")
            val names = ConfigurationManager.getM11StringsForLocales(slot.optM11Object("name")) as ArrayMap<String, String>
            val pageId = slot.optM11Object("page")?.optString("id")
            // An absent or empty page id gives no page, so an unlisted itemType then resolves to
            // UNKNOWN.
            val page = if (pageId.isNullOrEmpty()) null else session.configurationsManager!!.getPage(pageId)
            var contentType = when (slot.optString("itemType")) {
                "apps_menu" -> Stripe.ContentType.APPS_MENU
                "app" -> Stripe.ContentType.CUSTOM_APP
                "epg" -> Stripe.ContentType.EPG
                "downloads" -> Stripe.ContentType.DOWNLOADS
                "settings" -> Stripe.ContentType.SETTINGS
                "divider" -> Stripe.ContentType.DIVIDER
                "parental_builtin" -> Stripe.ContentType.PARENTAL
                "fullscreen" -> Stripe.ContentType.FULLSCREEN
                else -> when {
                    // Order matters here: a home item is UNKNOWN even when its page is the search
                    // page. For example, pageId "p7" with fields.pageSearch "p7" gives SEARCH only
                    // when isHome is false.
                    page == null || isHome -> Stripe.ContentType.UNKNOWN
                    pageId == navPanel.optM11Object("fields")?.optString("pageSearch") -> Stripe.ContentType.SEARCH
                    page.purchasePageItem != null -> Stripe.ContentType.PURCHASE_PAGE
                    isVod -> Stripe.ContentType.VOD
                    else -> page.stripes.firstOrNull()?.contentType ?: Stripe.ContentType.UNKNOWN
                }
            }
            // This check runs after the when, so an item whose English name equals TOP_10_NAME
            // becomes TOP10 even when its itemType was a listed one, but only if the session
            // supports TOP10.
            if (UIUtils.getStringForLanguageCode(names, "en") == TOP_10_NAME && Stripe.ContentType.TOP10.isSupported(session)) {
                contentType = Stripe.ContentType.TOP10
            }
            val systemNavItem = SystemNavItem.getByNavItem(isHome, contentType)
            // A System item with no configured names falls back to the built-in item's title
            // resource; any other item gets -1.
            val titleResourceId = if (type == Type.SYSTEM && names.isEmpty() && systemNavItem != null) systemNavItem.title else -1
            // A slot without svgId gets DEFAULT_SVG_ID, and a slot without an app object gets an
            // empty app id.
            return M11NavItem(id, contentType, isHome, isVod, names, titleResourceId, type,
                parseSvgId(slot.optString("svgId", DEFAULT_SVG_ID)), page, slot.optBoolean("isAdvertisement"),
                slot.optM11Object("app")?.optString("id") ?: "")
        }
    }
}
