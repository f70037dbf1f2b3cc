/*
 * Models a navigation page: an id, localized names, a list of stripes and an optional purchase
 * item. A page is built either by the public constructor or by the companion parse from JSON. The
 * companion parse runs the private constructor for the scalar fields and then the private parse
 * for the stripes, and that order is required because the constructor never sets the lateinit
 * stripes. getTitle picks the name for the current locale, while invalidateChildren and
 * isRecordingsPage walk the stripes.
 */
package com.vallenex.android.backoffice.configurables

import androidx.collection.ArrayMap
import com.vallenex.android.ItvSession
import com.vallenex.android.PurchasePageItem
import com.vallenex.android.backoffice.vod.VodStorefrontManager
import com.vallenex.android.remotescheduler.NdvrQuotaParent
import com.vallenex.android.utils.ItvLog
import com.vallenex.android.utils.UIUtils
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

class NavigationPage {
    /**
     * Set by the public constructor or by parse, which leaves it empty when the JSON has no
     * "stripes" array.
     */
    lateinit var stripes: List<Stripe>
    var names: Map<String, String>?
        private set
    @JvmField
    val id: String
    @JvmField
    val purchasePageItem: PurchasePageItem?
    val isActive: Boolean
    private val titleRes: Int

    constructor(
        id: String,
        navItemName: ArrayMap<String, String>?,
        titleRes: Int,
        stripes: List<Stripe>,
        purchasePageItem: PurchasePageItem?
    ) {
        this.id = id
        // Pages built directly are always active; only a JSON "active" flag set to false turns a
        // page off.
        isActive = true
        this.names = navItemName
        this.titleRes = titleRes
        this.stripes = stripes
        this.purchasePageItem = purchasePageItem
    }

    private constructor(data: JSONObject, defaultNames: Map<String, String>?, session: ItvSession?) {
        // A "titles" array replaces the caller's default names, and names must be set before
        // purchasePageItem because PurchasePageItem.parse receives them.
        names = if (data.optJSONArray("titles") != null) {
            ConfigurationManager.getStringsForLocales(data.getJSONArray("titles"))
        } else {
            defaultNames
        }
        id = data.getString("id")
        isActive = data.optBoolean("active", true)
        // JSON-built pages carry no title resource, the same -1 that the M11 parser passes.
        titleRes = -1
        // Only the presence of the "enableBuy" key matters here, not its value.
        purchasePageItem = if (data.has("enableBuy")) {
            PurchasePageItem.parse(data, names, session)
        } else {
            null
        }
    }

    fun getTitle(): String {
        return UIUtils.getStringForCurrentLocale(names)
    }

    fun setNames(names: ArrayMap<String, String>?) {
        this.names = names
    }

    fun invalidateChildren() {
        for (stripe in stripes) {
            stripe.category.invalidateChildren()
        }
    }

    val isRecordingsPage: Boolean
        get() {
            for (stripe in stripes) {
                // One stripe whose category is an NdvrQuotaParent marks the whole page; a page
                // with no stripes gives false.
                if (stripe.category is NdvrQuotaParent) {
                    return true
                }
            }
            return false
        }

    @Throws(JSONException::class)
    private suspend fun parse(data: JSONObject, session: ItvSession?) {
        // A missing "stripes" array gives an empty list, so stripes still ends up assigned.
        val stripesJson = data.optJSONArray("stripes") ?: JSONArray()
        val stripes: MutableList<Stripe> = ArrayList()
        val ns = stripesJson.length()
        for (i in 0 until ns) {
            // Entries without a "stripe" object, and stripes that parseStripe rejects with null,
            // are skipped.
            val stripeData = stripesJson.getJSONObject(i).optJSONObject("stripe")
            if (stripeData != null) {
                val stripe = Stripe.parseStripe(stripeData, session, null)
                if (stripe != null) {
                    // Smart-highlight live stripes are added unexpanded, and the check uses the
                    // singleton session instead of the session argument.
                    if (VodStorefrontManager.isSmartHighlightLiveStripe(stripe)) {
                        // Add stripe only if account level smart-highlight features is supported
                        val sessionData = ItvSession.getInstance().sessionData!!
                        if (sessionData.hasSmartHighlights()) {
                            stripes.add(stripe)
                            ItvLog.i(TAG, "SmartHighlight Live: Add stripe ->" + stripe.title)
                        } else {
                            ItvLog.i(
                                TAG,
                                "SmartHighlight Live: Remove stripe ->" + stripe.title + " since smart highlight feature not added in account level"
                            )
                        }
                    } else {
                        // expandDynamic can turn one configured stripe into several entries.
                        stripes.addAll(Stripe.expandDynamic(stripe))
                    }
                }
            }
        }
        // Assigned only after the loop, so a JSONException partway through leaves stripes unset.
        this.stripes = stripes
    }

    companion object {
        private const val TAG = "NavigationPage"
        @Throws(JSONException::class)
        suspend fun parse(data: JSONObject, navItemName: Map<String, String>?, session: ItvSession?): NavigationPage {
            // Any use of the page before this second step would hit the uninitialized stripes.
            val page = NavigationPage(data, navItemName, session)
            page.parse(data, session)
            return page
        }
    }
}
