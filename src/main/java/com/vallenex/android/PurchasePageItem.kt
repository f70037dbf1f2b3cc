package com.vallenex.android

import com.vallenex.android.interfaces.Purchasable
import com.vallenex.android.utils.UIUtils
import org.json.JSONObject

/**
 * A page that sells a package (a subscription page, or a page with a buy button): the package (packageId, else the
 * page's or slot's id), its price, the button's text, the page's images and whether buying is on (enableBuy). It is
 * to be bought while buying is on and the customer's packages do not hold it.
 */
class PurchasePageItem private constructor(
    private val id: String, private val names: Map<String, String?>?, fields: JSONObject
) : ItvCommonObject(), Purchasable {
    private val amount: Double = fields.optDouble("price", 0.0)
    val buttonText: String = fields.optString("buttonText")
    val backgroundImageId: String = fields.optString("backgroundImage")
    val fullscreenHorizontalImageId: String = fields.optString("fullscreenHorizontalImage")
    val fullscreenVerticalImageId: String = fields.optString("fullscreenVerticalImage")
    val isEnableBuy: Boolean = fields.optBoolean("enableBuy")

    /** The page is laid out full screen (FullscreenPurchasePageFragment) when it has the full-screen pictures. */
    val isFullscreenTemplate: Boolean
        get() = fullscreenHorizontalImageId.isNotEmpty() || fullscreenVerticalImageId.isNotEmpty()

    override fun getContentId(): String = id

    override fun getPrice(): Double = amount

    override fun isFree(): Boolean = !isEnableBuy

    override fun isPurchased(): Boolean =
        ItvSession.getInstance().sessionData?.customerResult?.svodPackageList.orEmpty().any { it.id == id }

    override fun isExpiredRent(): Boolean = false

    override fun getRentHours(): Int = 0

    override fun getDueDate(): Long = 0

    override fun getPlayableId(): String = id

    override fun getPurchaseProofToken(): String = ""

    override fun getTitle(): String = UIUtils.getStringForCurrentLocale(names) ?: ""

    companion object {
        /** The purchase item of a local page, whose keys stand on the page itself. */
        @JvmStatic
        fun parse(page: JSONObject, names: Map<String, String>?, session: ItvSession?): PurchasePageItem =
            PurchasePageItem(page.optString("packageId", page.optString("id")), names, page)

        /** The purchase item of an m11 page's slot, whose keys stand in its fields. */
        @JvmStatic
        fun parseM11(slot: JSONObject, names: Map<String, String?>?): PurchasePageItem {
            val fields = slot.optJSONObject("fields") ?: JSONObject()
            return PurchasePageItem(fields.optString("packageId", slot.optString("id")), names, fields)
        }
    }
}
