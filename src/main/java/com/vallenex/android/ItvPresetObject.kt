/*
 * Builds a category locally from a children string and an optional string-resource title rather
 * than from JSON, and uses the children string as the uri too. When parcelled, it writes the
 * superclass fields, then children, then titleResId. The Parcel constructor reads them back in
 * that same order, so both must change together.
 */
package com.vallenex.android

import android.os.Parcel
import android.os.Parcelable

import com.vallenex.android.constants.ItvObjectType

open class ItvPresetObject : ItvParentObject, Parcelable {
    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<ItvPresetObject> = object : Parcelable.Creator<ItvPresetObject> {
            override fun createFromParcel(`in`: Parcel): ItvPresetObject = ItvPresetObject(`in`)
            override fun newArray(size: Int): Array<ItvPresetObject?> = arrayOfNulls(size)
        }
    }

    private val children: String
    val titleResId : Int

    public override fun clone(): Any = super.clone()

    constructor(
        children: String,
        titleResId : Int
    ) : super(ItvObjectType.CATEGORY) {
        this.children = children
        this.titleResId = titleResId
        uri = children
    }

    /**
     * A titleResId of -1 means no resource, so the inherited title is used.
     */
    override fun getTitle(): String = if (titleResId != -1) ItvFusionApp.getInstance().getString(titleResId)!! else super.getTitle()

    override fun getChildren() = children

    constructor(parcel: Parcel) : super(parcel) {
        // Fails if the parcel holds no string at this position.
        children = parcel.readString()!!
        titleResId = parcel.readInt()
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        super.writeToParcel(parcel, flags)
        parcel.writeString(children)
        parcel.writeInt(titleResId)
    }

    override fun describeContents() = 0
}
