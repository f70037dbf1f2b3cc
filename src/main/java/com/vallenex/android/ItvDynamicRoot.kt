/*
 * Represents a dynamic root whose child stripes are filled from a list fetched over the network.
 * The root owns a fixed set of `ChildSlot`s, one per stripe, up to `maxStripes`. Each slot's
 * stripe is built beneath the root `stripe`. `promiseTarget` fetches the list through
 * `resolveTarget` once and keeps the resulting promise. Expiry for the root and its slots is
 * measured against `expireTimeThreshold`.
 */
package com.vallenex.android

import com.vallenex.android.backoffice.configurables.M11ParentObject
import com.vallenex.android.backoffice.configurables.Stripe
import com.vallenex.android.interfaces.CommonInfo
import com.vallenex.android.utils.ItvLog
import com.vallenex.android.utils.async.Promise
import com.vallenex.android.utils.async.SuspendCallable
import org.json.JSONArray

class ItvDynamicRoot
constructor(private val session: ItvSession, children: String, title: String, private val expireTimeThreshold: Long, private val maxStripes: Int, private val input: Map<String, Any> = emptyMap()) : ItvPresetObject(children, 0), Stripe.Holder {

    override var stripe: Stripe = Stripe.Builder(this, "").build()
    private val childSlots = mutableListOf<ChildSlot>()
    private var dynamicPromise: Promise<JSONArray>? = null

    // The property is lazy, so the slots and their stripes are built once, on first access. Slot
    // stripe ids come from the root stripe id as it is at that moment.
    val childStripes by lazy {
        getChildSlots().map { it.childStripe }
    }

    private fun getChildSlots(): List<ChildSlot> {
        // The loop adds indices 0 until `maxStripes`. For example, `maxStripes` 3 gives slots 0, 1
        // and 2, and `maxStripes` 0 leaves the list empty.
        if (childSlots.size < maxStripes) {
            for (i in 0 until maxStripes) {
                childSlots.add(ChildSlot(this, i))
            }
        }
        return childSlots
    }

    private val rootTitle = title
    override fun getTitle(): String = rootTitle
    val targetPageId get() = "page-$uri"

    internal fun promiseTarget(): Promise<JSONArray> {
        // The promise is stored and never cleared here. Later calls therefore return the first
        // promise, whatever its outcome.
        dynamicPromise?.let { return it }

        return session.makePromise("ItvDynamicRoot:'$title'",
                SuspendCallable.create {
                    Promise.forValue(resolveTarget())
                }
        ).also {
            dynamicPromise = it
        }
    }

    @Throws(Exception::class)
    suspend fun resolveTarget(): JSONArray {
        ItvLog.d(TAG, "BEGIN resolveTarget() (maxStripes: %d) (root: %s)", maxStripes, title)

        // A fresh map is built so that `input` is left unchanged. `restricted` is always forced to
        // false, overriding any entry of the same key in `input`.
        val map = HashMap<String, Any?>().apply {
            putAll(input)
            this["restricted"] = (false)
        }

        // The `!!` throws if the session has no edge manager.
        return session.edgeManager!!.suspendListByUrlContent(children, map)
    }

    override fun isExpired(responseTime: Long): Boolean {
        // For example, with `responseTime` 1000 and threshold 500, the result turns true once the
        // clock passes 1500.
        return System.currentTimeMillis() > responseTime + expireTimeThreshold
    }

    override fun showContentInRecommendations(): Boolean {
        return false
    }

    class ChildSlot constructor (val dynamicRoot: ItvDynamicRoot, val index: Int) : ItvParentObject(), M11ParentObject {
        /**
         * For example, a root stripe id "r" and index 2 give "r_2".
         */
        private val newStripeId = "${dynamicRoot.stripe.id}_$index"
        val childStripe: Stripe = Stripe.Builder(dynamicRoot.stripe, newStripeId)
                .category(this)
                .build()
        override var input: Map<String, @JvmSuppressWildcards Any> = mapOf()
        override val dataSourceType: String
            get() = "vod_dynamic_list"

        override fun isExpired(responseTime: Long): Boolean {
            // A slot marked invalid never expires.
            if (this.isInvalid) {
                return false
            }

            return dynamicRoot.isExpired(responseTime)
        }

        override fun makePagerFactory(): PagerPromise.PageFactory<List<CommonInfo>> {
            return (dynamicRoot.session.makePagerFactory<CommonInfo, ChildSlot> { start, pageSize -> promisePage(start, pageSize) })
        }

        /**
         * A slot is invalid when its `uri` is exactly this marker string.
         */
        val isInvalid: Boolean get() = uri == "INDEX_OUT_OF_BOUNDS"

    }

    companion object {
        private const val TAG = "ItvDynamicRoot"
    }
}
