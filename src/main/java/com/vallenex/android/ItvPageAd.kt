/*
 * An ad banner entry in a VOD storefront that carries a Stripe and an image id. Its pager factory
 * first resolves the stripe button's target through promiseTarget, then yields a one-item list
 * holding this ad. resolveTarget picks a branch from stripe.button.targetType: it returns the
 * stripe directly, checks a configured page, parses a stripe fetched from edgeManager, or takes
 * the first item of a one-item page. getImageUrl builds a PNG resizer URL from imageId.
 */
package com.vallenex.android

import com.vallenex.android.backoffice.configurables.Stripe
import com.vallenex.android.backoffice.vod.VodStorefrontManager
import com.vallenex.android.interfaces.CommonInfo
import com.vallenex.android.utils.ItvLog
import com.vallenex.android.utils.async.Promise
import com.vallenex.android.utils.async.SuspendCallable
import com.vallenex.android.utils.async.SyncAdapter
import java.util.concurrent.atomic.AtomicInteger
import org.json.JSONObject

class ItvPageAd(children: String?, private val imageId: String) :
    VodStorefrontManager.VodStorefrontCategoryStripe(children, -1, VodStorefrontManager.StripeType.AD_BANNER),
    Stripe.Holder {

    companion object {
        private const val TAG = "ItvPageAd"
    }

    /**
     * Starts as a stripe built from this holder with an empty string; resolveTarget reads
     * stripe.button, so the real stripe must be assigned before the ad is paged.
     */
    override var stripe: Stripe = Stripe.Builder(this, "").build()

    @Throws(CloneNotSupportedException::class)
    override fun clone(): Any {
        return super.clone()
    }

    override fun getUri(): String? = children

    override fun hasOwnImage(): Boolean {
        return true
    }

    override fun showContentInRecommendations(): Boolean {
        return false
    }

    override fun makePagerFactory(): PagerPromise.PageFactory<List<CommonInfo>> {
        return object : PagerPromise.PageFactory<List<CommonInfo>> {
            override fun getNextPagePromise(
                pager: PagerPromise<List<CommonInfo>>,
                page: Int,
                pageSize: Int,
                currentContent: List<CommonInfo>?,
                skippedItemsCount: AtomicInteger
            ): Promise<List<CommonInfo>> {
                // The resolved target value is dropped; the promise only gates the page, which
                // always holds just this ad.
                return promiseTarget().then {
                    ArrayList<CommonInfo>().apply { add(this@ItvPageAd) }
                }
            }

            override fun size(data: List<CommonInfo>): Int {
                return data.size
            }

            override fun accumulate(
                pageData: List<CommonInfo>,
                collected: List<CommonInfo>
            ): List<CommonInfo> {
                // pageData is not merged, so the collected list stays as it was.
                return collected
            }

            override fun getState(lastRequestedTime: Long): Any = true
        }
    }

    /**
     * Gives "" when the session has no edgeManager, and the !! throws if the resizer returns null.
     */
    fun getImageUrl(width: Int, height: Int): String =
        ItvSession.getInstance().edgeManager?.let {
            it.makeNewImageResizerUrl(
                width, height, null, imageId, emptyList(), emptyList(),
                "png"
            )!!
        } ?: ""

    fun promiseTarget(): Promise<Any> {
        val session = ItvSession.getInstance()
        // The promise is labelled with the title, and resolveTarget's result, null included,
        // becomes its value.
        return session.makePromise(
            "ItvPageAd '${title}'",
            SuspendCallable.create<Any> { Promise.forValue(resolveTarget(session)) }
        )
    }

    private suspend fun resolveTarget(session: ItvSession): Any? {
        ItvLog.d(
            TAG, "BEGIN resolveTarget() (targetType: %d) (stripe.button.targetObjectId: %s)",
            stripe.button.targetType, stripe.button.targetObjectId
        )
        return when (stripe.button.targetType) {
            -1, 1, 2, 5, 6 ->
                stripe

            // Resolves to the stripe once its target page is found; fails when the page is missing
            3 ->
                SyncAdapter.suspendValueForPromise(session.configurationsManager!!
                    .promisePage(stripe.button.targetObjectId!!)
                    .then({ page ->
                        page?.let { stripe }
                            ?: throw RuntimeException("Throw away Page Ad with missing target page: ${stripe.title}")
                    }, {
                        // The second handler turns a failed page lookup into a null value for the
                        // target.
                        Promise.forValue<Any>(null)
                    }))

            // The edge manager's stripe must be a JSONObject, or the cast throws before parsing.
            4 ->
                session.edgeManager!!.getStripe(stripe.button.targetObjectId!!)
                    .let { json ->
                        Stripe.parseStripeExceptional(json as JSONObject, session, null)
                    }

            // Type 8 and every unlisted type request page 0 with size 1 under the current parental
            // lock, and indexing [0] throws if that page is empty.
            8 ->
                PagerPromise.suspendGetPage(
                    session,
                    this,
                    session.parental!!.isLocked,
                    0,
                    1
                )[0]

            else ->
                PagerPromise.suspendGetPage(
                    session,
                    this,
                    session.parental!!.isLocked,
                    0,
                    1
                )[0]
        }
    }
}
