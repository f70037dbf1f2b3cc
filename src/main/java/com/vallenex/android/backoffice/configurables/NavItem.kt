/*
 * Turns one navigation-menu JSON entry into a NavItem, then decides for each session whether that
 * item should be shown. parseNavItem reads the flags and localized names and attaches a
 * NavigationPage. The page is either taken from the shared pages map, parsed, or built around a
 * single stripe. After that, itemType and an English "Top 10" name can override the content type.
 * When the item is displayed, title and isValid take their answers from the page, the names and
 * SystemNavItem. Static helpers pick an item from a list by home flag, VOD flag or content type.
 */
package com.vallenex.android.backoffice.configurables

import android.text.TextUtils
import androidx.collection.ArrayMap
import com.vallenex.android.ItvFusionApp
import com.vallenex.android.ItvSession
import com.vallenex.android.PurchasePageItem
import com.vallenex.android.R
import com.vallenex.android.utils.Functions
import com.vallenex.android.utils.ItvLog
import com.vallenex.android.utils.UIUtils
import org.json.JSONException
import org.json.JSONObject

/**
 * Apart from subclasses, instances come from parseNavItemExceptional because the constructor is
 * protected; page is the only constructor field left out of equals and hashCode.
 */
open class NavItem protected constructor(
  @JvmField val id: String,
  @JvmField val contentType: Stripe.ContentType,
  @JvmField val isHome: Boolean,
  @JvmField val isVod: Boolean,
  private val names: ArrayMap<String, String>,
  private val titleResourceId: Int,
  val type: Type,
  @JvmField val svgId: Char,
  val page: NavigationPage?,
  val isGOP: Boolean,
  val isAdvertisement: Boolean,
  @JvmField val appId: String
) {
  // Built-in navigation items with their default titles, content types and icons
  enum class SystemNavItem(val id: String, val title: Int, val contentType: Stripe.ContentType, val svgId: String) {
    HOME("1", R.string.default_ui_btn_nav_item_title_home, Stripe.ContentType.UNKNOWN, "e932"),
    LIVE_TV("2", R.string.default_ui_lbl_nav_item_name_livetv, Stripe.ContentType.EPG, "e924"),
    VOD("3", R.string.default_ui_lbl_nav_item_name_on_demand, Stripe.ContentType.VOD, "e977"),
    RECORDINGS("4", R.string.default_ui_lbl_nav_item_name_recordings, Stripe.ContentType.RECORDINGS, "e954"),
    /**
     * APPS_MENU and CUSTOM_APP share the same title resource and icon; only their id and content
     * type differ.
     */
    APPS_MENU(APPS_MENU_ID, R.string.generic_btn_open_device_apps, Stripe.ContentType.APPS_MENU, "e902"),
    CUSTOM_APP(CUSTOM_APP_ID, R.string.generic_btn_open_device_apps, Stripe.ContentType.CUSTOM_APP, "e902"),
    SEARCH(SEARCH_ID, R.string.search_lbl_search_page_title, Stripe.ContentType.SEARCH, "e961"),
    FULLSCREEN(FULLSCREEN_ID, R.string.empty_message, Stripe.ContentType.FULLSCREEN, "e97f"),
    PARENTAL(PARENTAL_ID, R.string.empty_message, Stripe.ContentType.PARENTAL, "e980"),
    SETTINGS(SETTINGS_ID, R.string.set_lbl_settings, Stripe.ContentType.SETTINGS, "e966"),
    DIVIDER(DIVIDER_ID, R.string.empty_message, Stripe.ContentType.DIVIDER, ""),
    DOWNLOADS(DOWNLOADS_ID, R.string.default_ui_lbl_nav_item_name_downloads, Stripe.ContentType.DOWNLOADS, "e9b8");

    companion object {
      /**
       * isHome takes precedence over contentType, so a home item resolves to HOME whatever its
       * content type.
       */
      fun getByNavItem(isHome: Boolean, contentType: Stripe.ContentType): SystemNavItem? {
        return if (isHome) HOME else getByContentType(contentType)
      }

      /**
       * Scans in declaration order and returns the first match, so UNKNOWN resolves to HOME; any
       * content type not declared here, such as TOP10, gives null.
       */
      fun getByContentType(contentType: Stripe.ContentType): SystemNavItem? {
        values().forEach {
          if (it.contentType == contentType) {
            return it
          }
        }
        return null
      }
    }
  }

  enum class Type(var type: String) {
    SYSTEM("System"),
    CUSTOM("Custom"),
    UNKNOWN("unknown"),
    EMPTY("");

    companion object {
      /**
       * Matching is exact and case-sensitive: "System" gives SYSTEM, "system" gives UNKNOWN, and
       * an empty string gives EMPTY.
       */
      fun getType(type: String): Type {
        values().forEach {
          if (it.type == type)
            return it
        }
        return UNKNOWN
      }
    }
  }

  /**
   * Tries three sources in order: the resource string (parsing sets a positive id only for unnamed
   * System items), then the names for the current locale, then the first stripe title of the page;
   * it can still return null.
   */
  val title: String?
    get() {
      var result = if (titleResourceId > 0) ItvFusionApp.getInstance().getString(titleResourceId) else null
      if (TextUtils.isEmpty(result)) {
        result = UIUtils.getStringForCurrentLocale(names)
      }
      if (TextUtils.isEmpty(result) && page != null) {
        val stripes = page.stripes
        if (!stripes.isNullOrEmpty()) {
          result = stripes[0].title
        }
      }
      return result
    }

  val purchasePageItem: PurchasePageItem?
    get() = page?.purchasePageItem

  /**
   * An unavailable item is never valid. For an available item, a page is judged by its kind or by
   * its stripes, and an item without a page must be a supported system item.
   */
  suspend fun isValid(session: ItvSession): Boolean {
    if (!isAvailable(session)) {
      return false
    }

    if (page != null) {
      // Purchase, Top 10 and search pages depend only on whether their content type is supported,
      // not on having stripes.
      return if (page.purchasePageItem != null || contentType == Stripe.ContentType.TOP10 || contentType == Stripe.ContentType.SEARCH) {
        contentType.isSupported(session)
      } else {
        // Any other page needs at least one stripe, so an empty "gop-" page built during parsing
        // makes the item invalid.
        !page.stripes.isNullOrEmpty()
      }
    } else {
      // An item without a page is valid only if its content type maps to a SystemNavItem; for
      // example, an UNKNOWN content type maps to HOME and then needs HOME's content type to be
      // supported.
      val systemNavItem = SystemNavItem.getByContentType(contentType)
      return systemNavItem != null && systemNavItem.contentType.isSupported(session)
    }
  }

  private suspend fun isAvailable(session: ItvSession): Boolean {
    when (contentType) {
      Stripe.ContentType.APPLICATION -> {
        // APPLICATION items can be switched off by a boolean resource, so this check is fixed when
        // the app is built rather than configured at runtime.
        if (!session.context.resources.getBoolean(R.bool.session_enable_apps_nav_item)) {
          // Logs the first configured name, or an empty string when there are none, to identify
          // the item.
          ItvLog.i(TAG, "Disable 'apps' nav item build time: %s", if (names.isEmpty()) "" else names.values.iterator().next())
          return false
        }
      }
      Stripe.ContentType.CUSTOM_APP -> {
        return try {
          // CUSTOM_APP items are shown only when appId matches an app in the session data; any
          // exception, including a null sessionData hitting !!, hides the item.
          val found = session.sessionData!!.getAppById(appId) != null
          if (!found) {
            ItvLog.i(TAG, "Disable 'application' nav item because there is no matching app id in external apps: $appId")
          }
          found
        } catch (e: Exception) {
          ItvLog.i(TAG, "Disable 'application' nav item for appId '$appId' because loading the list of external apps fails!", e)
          false
        }
      }
      else -> {}
    }
    return true
  }

  override fun toString(): String {
    return super.toString()
  }

  /**
   * Compares every constructor field except page, so two items that differ only in their page are
   * equal.
   */
  open override fun equals(other: Any?): Boolean {
    if (other === this)
      return true

    return if (other is NavItem) {
      Functions.equals(other.id, id) &&
        Functions.equals(other.contentType, contentType) &&
        Functions.equals(other.isHome, isHome) &&
        Functions.equals(other.isVod, isVod) &&
        Functions.equals(other.names, names) &&
        Functions.equals(other.titleResourceId, titleResourceId) &&
        Functions.equals(other.type, type) &&
        Functions.equals(other.svgId, svgId) &&
        Functions.equals(other.isGOP, isGOP) &&
        Functions.equals(other.isAdvertisement, isAdvertisement) &&
        Functions.equals(other.appId, appId)
    } else {
      false
    }
  }

  /**
   * Uses the same fields as equals, again leaving out page, combined with the usual multiply-by-31
   * accumulation.
   */
  override fun hashCode(): Int {
    var result = id.hashCode()
    result = 31 * result + contentType.hashCode()
    result = 31 * result + isHome.hashCode()
    result = 31 * result + isVod.hashCode()
    result = 31 * result + names.hashCode()
    result = 31 * result + titleResourceId
    result = 31 * result + type.hashCode()
    result = 31 * result + svgId.hashCode()
    result = 31 * result + isGOP.hashCode()
    result = 31 * result + isAdvertisement.hashCode()
    result = 31 * result + appId.hashCode()
    return result
  }

  companion object {
    const val TOP_10_NAME = "Top 10"

    const val DEFAULT_SVG_ID = "e97f"

    private const val TAG = "NavItem"
    private const val HOME_ID = "1"
    private const val LIVE_TV_ID = "2"
    private const val ON_DEMAND_ID = "3"
    private const val RECORDINGS_ID = "4"
    /**
     * The negative ids belong to built-in entries that SystemNavItem refers to; the positive ones
     * match the literals used there.
     */
    private const val APPS_MENU_ID = "-1"
    private const val CUSTOM_APP_ID = "-2"
    private const val SEARCH_ID = "-3"
    private const val DIVIDER_ID = "-4"
    private const val SETTINGS_ID = "-5"
    private const val PARENTAL_ID = "-6"
    private const val FULLSCREEN_ID = "-7"
    private const val DOWNLOADS_ID = "-8"

    // icon char of the default svg id
    val DEFAULT_SVG_ID_CHAR = parseSvgId(DEFAULT_SVG_ID)

    /**
     * Only a JSONException is caught, logged and turned into null; any other exception from
     * parsing or session calls reaches the caller.
     */
    suspend fun parseNavItem(jsonObject: JSONObject, pages: Map<String, NavigationPage>, session: ItvSession): NavItem? {
      return try {
        parseNavItemExceptional(jsonObject, pages, session)
      } catch (e: JSONException) {
        ItvLog.w(TAG, "Throw away NavItem $jsonObject", e)
        null
      }
    }

    /**
     * "id", "type" and "itemType" are required and throw when missing. "page.id" and
     * "stripe.contentType" are required only when their objects are present.
     */
    private suspend fun parseNavItemExceptional(jsonObject: JSONObject, pages: Map<String, NavigationPage>, session: ItvSession): NavItem {
      val id = jsonObject.getString("id")
      val type = Type.getType(jsonObject.getString("type"))
      val isHome = jsonObject.optBoolean("isHome")
      val isVod = jsonObject.optBoolean("isVod")
      val names = ConfigurationManager.getStringsForLocales(jsonObject.optJSONArray("name"))
      val isGOP = jsonObject.optBoolean("gridOfPosters")
      var contentType = Stripe.ContentType.UNKNOWN
      var titleResourceId = -1

      var page: NavigationPage? = null
      val pageObject = jsonObject.optJSONObject("page")
      if (pageObject != null) {
        val pageId = pageObject.getString("id")
        // A page already in the map is reused, and this item's names are applied to that shared
        // instance.
        if (pages.containsKey(pageId)) {
          page = pages[pageId]
          page!!.setNames(names)
        } else {
          page = NavigationPage.parse(pageObject, names, session)
        }
      }

      var stripe: Stripe? = null
      var isProcessed = false
      val stripeObject = jsonObject.optJSONObject("stripe")
      if (stripeObject != null) {
        // an item named "Top 10" in English gets the Top 10 content type when supported
        if (TOP_10_NAME == UIUtils.getStringForLanguageCode(names, "en") && Stripe.ContentType.TOP10.isSupported(session)) {
          // Writes into the caller's JSON so that the getContentType call below resolves to the
          // Top 10 type.
          stripeObject.put("contentType", TOP_10_NAME)
        }

        contentType = Stripe.ContentType.getContentType(stripeObject.getString("contentType"))
        // A standalone stripe is parsed only when there is no page and its content type is in the
        // list below; any other stripe only contributes its content type.
        if (page == null) {
          when (contentType) {
            Stripe.ContentType.VOD,
            Stripe.ContentType.LIVE_TV,
            Stripe.ContentType.CONTINUE_WATCHING,
            Stripe.ContentType.CHANNELS,
            Stripe.ContentType.APPLICATION,
            Stripe.ContentType.PURCHASE_PAGE,
            Stripe.ContentType.TOP10 -> {
              stripe = Stripe.parseStripe(stripeObject, session, null)
              isProcessed = true
            }
            else -> {}
          }
        }
      }
      if (isProcessed) {
        stripe?.setFromNavigation(true)
        val stripes = if (stripe != null) {
          if (isGOP) {
            stripe.setTitles(names)
          }
          // expandDynamic can turn one stripe into several, and all of them go into the synthetic
          // page.
          ArrayList(Stripe.expandDynamic(stripe))
        } else {
          null
        }
        // Replaces the page with a synthetic one whose id is based on the item id; for example, id
        // "7" gives page "gop-7", with an empty stripe list if no stripe was produced.
        page = NavigationPage("gop-$id", names, -1, stripes ?: emptyList(), null)
      }

      val appJson = jsonObject.optJSONObject("app")
      // Without an "app" object, appId is empty, which the CUSTOM_APP lookup in isAvailable then
      // has to match.
      val appId = if (appJson != null) appJson.optString("id") else ""

      val itemType = jsonObject.getString("itemType")
      // itemType overrides the content type taken from the stripe; values not listed here keep it.
      when (itemType) {
        "apps_menu" -> contentType = Stripe.ContentType.APPS_MENU
        "app" -> contentType = Stripe.ContentType.CUSTOM_APP
        "epg" -> contentType = Stripe.ContentType.EPG
        "downloads" -> contentType = Stripe.ContentType.DOWNLOADS
        "settings" -> contentType = Stripe.ContentType.SETTINGS
        "divider" -> contentType = Stripe.ContentType.DIVIDER
        "parental_builtin" -> contentType = Stripe.ContentType.PARENTAL
        "fullscreen" -> contentType = Stripe.ContentType.FULLSCREEN
        "page" -> if (pageObject != null && pageObject.has("enableBuy")) {
          contentType = Stripe.ContentType.PURCHASE_PAGE
          page = NavigationPage.parse(pageObject, null, session)
        }
      }
      // This second Top 10 check also covers items with no stripe object, as long as the English
      // name is exactly "Top 10" and the type is supported.
      if (contentType != Stripe.ContentType.TOP10) {
        val enLanguageName = UIUtils.getStringForLanguageCode(names, "en")
        if (enLanguageName == TOP_10_NAME && Stripe.ContentType.TOP10.isSupported(session)) {
          contentType = Stripe.ContentType.TOP10
        }
      }

      // system items without configured names use the built-in title
      val systemNavItem = SystemNavItem.getByNavItem(isHome, contentType)
      // A missing svgId uses the default; one that is present but not valid hex falls back inside
      // parseSvgId.
      val svgIdString = jsonObject.optString("svgId", DEFAULT_SVG_ID)
      val svgId = parseSvgId(svgIdString)

      // For example, a System home item with no names gets HOME's title resource. Custom items,
      // and items that have names, keep -1 and take their title from names or stripes.
      if (type == Type.SYSTEM && names.isEmpty() && systemNavItem != null) {
        titleResourceId = systemNavItem.title
      }

      val isAdvertisement = jsonObject.optBoolean("isAdvertisement")

      return NavItem(
        id = id,
        contentType = contentType,
        isHome = isHome,
        isVod = isVod,
        names = names,
        titleResourceId = titleResourceId,
        type = type,
        svgId = svgId,
        page = page,
        isGOP = isGOP,
        isAdvertisement = isAdvertisement,
        appId = appId)
    }

    // Falls back to the default svg id if the hex string can't be parsed
    fun parseSvgId(hexWoPrefix: String): Char {
      // A NumberFormatException makes it retry with DEFAULT_SVG_ID; other exceptions propagate.
      return try {
        UIUtils.getCharFromHex(hexWoPrefix)
      } catch (e: NumberFormatException) {
        parseSvgId(DEFAULT_SVG_ID)
      }
    }

    @JvmStatic
    fun getByContentType(items: List<NavItem>, isHome: Boolean, isVod: Boolean, contentType: Stripe.ContentType): NavItem? {
      // The priority is the home flag, then the VOD flag, then content type, always taking the
      // first match in list order. With isHome false and isVod true, the first VOD-flagged item
      // wins even if a later item has a matching contentType.
      if (isHome) {
        for (item in items)
          if (item.isHome)
            return item
      }

      if (isVod) {
        for (item in items)
          if (item.isVod)
            return item
      }

      for (item in items) {
        if (item.contentType == contentType) {
          return item
        }
      }

      return null
    }

    /**
     * Returns the first item in list order with the VOD flag set, ignoring content type.
     */
    fun getIsVodNavItem(items: List<NavItem>): NavItem? {
      items.forEach { item -> if (item.isVod) { return item } }
      return null
    }
  }
}
