package com.vallenex.android

import com.vallenex.android.backoffice.configurables.Stripe
import com.vallenex.android.constants.ItvObjectType
import org.json.JSONObject

/**
 * A root of the backend's content (an item of content.root: LIVE_TV, VOD, RECORDINGS, whose children are the
 * collection of its content), or a root that search reaches: a stripe of the configured search page, whose
 * category's collection takes the query; a fallback root shows only when the searchable ones find nothing.
 */
open class ItvRootObject : ItvParentObject {
    private var rootChildren: String? = null
    private var rootStripe: Stripe? = null

    /** Whether the search takes its results from this root. */
    val isSearchable: Boolean

    /** Shown only when the searchable roots find nothing. */
    var isFallback: Boolean = false

    constructor(parser: ItvJSONParser<*>?, json: JSONObject?) : super(parser, json) {
        isSearchable = false
    }

    constructor(type: ItvObjectType?, stripe: Stripe?, children: String?, searchable: Boolean, fallback: Boolean) : super(type) {
        rootStripe = stripe
        rootChildren = children?.takeIf { it.isNotEmpty() }
        if (rootChildren != null) uri = rootChildren
        isSearchable = searchable
        isFallback = fallback
    }

    fun getStripe(): Stripe? = rootStripe

    fun setStripe(stripe: Stripe?) {
        rootStripe = stripe
    }

    override fun getChildren(): String? = rootChildren ?: super.getChildren()

    override val root: ItvRootObject?
        get() = this
}
