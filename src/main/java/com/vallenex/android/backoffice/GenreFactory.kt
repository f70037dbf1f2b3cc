package com.vallenex.android.backoffice

import com.vallenex.android.ItvJSONParser
import com.vallenex.android.interfaces.GenreUnit
import com.vallenex.android.interfaces.impl.GenreImpl
import org.json.JSONObject

/** Makes a content's genres from its JSON: the `genres` array of names, most relevant first. */
object GenreFactory {
    @JvmStatic
    fun newUnit(parser: ItvJSONParser<*>?, json: JSONObject): GenreUnit {
        val array = json.optJSONArray("genres")
        val genres = (0 until (array?.length() ?: 0)).map { array!!.optString(it) }.filter { it.isNotEmpty() }
        return GenreImpl { genres }
    }
}
