/*
 * A content category that adds nothing of its own: each constructor hands its argument straight to
 * ItvParentObject, and CREATOR rebuilds one from a parcel through the Parcel constructor.
 */
package com.vallenex.android

import android.os.Parcel
import android.os.Parcelable
import com.vallenex.android.constants.ItvObjectType
import org.json.JSONObject

/** A category of content (contentType CATEGORY): a parent whose children are its items. */
open class ItvCategoryObject : ItvParentObject {
    constructor() : super()

    constructor(type: ItvObjectType?) : super(type)

    constructor(parcel: Parcel?) : super(parcel)

    constructor(parser: ItvJSONParser<*>?, json: JSONObject?) : super(parser, json)

    companion object {
        // JvmField exposes CREATOR as a plain static field, the form the Parcelable lookup reads.
        @JvmField
        val CREATOR: Parcelable.Creator<ItvCategoryObject> = object : Parcelable.Creator<ItvCategoryObject> {
            override fun createFromParcel(parcel: Parcel) = ItvCategoryObject(parcel)
            override fun newArray(size: Int): Array<ItvCategoryObject?> = arrayOfNulls(size)
        }
    }
}
