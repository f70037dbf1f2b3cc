package com.vallenex.android

import org.json.JSONObject

abstract class ItvObject protected constructor() {

    /** [String] that uniquely identifies this object; [equals] and [hashCode] are based on it. */
    protected abstract val uniqueId: String

    /**
     * Both arguments are ignored; subclasses read the JSON themselves.
     */
    constructor(parser: ItvJSONParser<*>, jsonObject: JSONObject) : this()

    open suspend fun suspendInit() { }

    /**
     * An empty uniqueId makes an object unequal to everything, itself included.
     */
    override fun equals(other: Any?): Boolean {
        return other is ItvObject
                && uniqueId.isNotEmpty()
                && uniqueId == other.uniqueId
    }

    override fun hashCode(): Int {
        return uniqueId.hashCode()
    }

    override fun toString(): String {
        return super.toString()
    }

    companion object {
        /** Converts a [JSONObject] into a map. */
        @JvmStatic
        fun jsonToMap(jsonObject: JSONObject) = jsonObject.toM11Object()
    }
}
