package com.vallenex.android.backoffice.configurables

import com.vallenex.android.ItvCommonObject
import com.vallenex.android.ItvJSONParser
import com.vallenex.android.ItvParentObject
import com.vallenex.android.ItvSession
import com.vallenex.android.backoffice.ItvEdgeManager
import com.vallenex.android.interfaces.ResponseDataMapper
import com.vallenex.android.toM11Object
import com.vallenex.android.utils.async.Promise
import com.vallenex.android.utils.async.SuspendCallable
import org.json.JSONException
import org.json.JSONObject

/**
 * A tile of a mixed stripe: the common keys, its own image (an image id, "image") and where it leads
 * ("targetType" as a stripe button's, "targetId").
 */
class StripeItem(parser: ItvJSONParser<*>?, json: JSONObject?) : ItvCommonObject(parser, json) {
    private var image = ""
    private var targetType = -1
    private var targetId = ""

    override fun parse(parser: ItvJSONParser<*>?, json: JSONObject, mapper: ResponseDataMapper) {
        super.parse(parser, json, mapper)
        image = json.optString("image")
        targetType = json.optInt("targetType", -1)
        targetId = json.optString("targetId")
    }

    fun getImageUrl(width: Int, height: Int): String = ItvSession.getInstance().edgeManager
        ?.makeNewImageResizerUrl(width, height, null, image, emptyList(), emptyList(), "png") ?: ""

    /**
     * What a click on the tile opens: a stripe (4, by its id) or a stripe whose "see all" leads to the target
     * (a page 3, the guide 5, an app 6), else the content of the id.
     */
    fun promiseTarget(): Promise<Any> {
        val session = ItvSession.getInstance()
        val edge = session.edgeManager ?: return Promise.forError(IllegalStateException("Not logged in"))
        return when (targetType) {
            3, 5, 6 -> Promise.forValue(Stripe.Builder(targetId, ItvParentObject.DUMMY)
                .button(StripeButton(StripeButton.Visibility.HIDDEN, targetType, targetId)).build())
            4 -> session.makePromise("StripeItem '$title'", SuspendCallable.create<Any> {
                Promise.forValue(M11StripeUtils.parseM11Stripe(edge.getStripe(targetId).toM11Object(), session)
                    ?: throw JSONException("Stripe $targetId can't be shown"))
            })
            else -> edge.getDetailsPromiseByUri(ItvEdgeManager.PROGRAM_INFO_URL + targetId).then { it as Any }
        }
    }
}
