package com.vallenex.android.backoffice.vod

import com.vallenex.android.ItvJSONParser
import com.vallenex.android.interfaces.CommonInfo
import org.json.JSONObject
import java.util.Locale

/**
 * A page of the filtered catalogue (edge.filters: {filters[{id, name{locale}, items[{id, name{locale}}]}],
 * items[content], total}): the titles that match, how many match in all, the filters applied and the groups of
 * filters there are to choose from.
 */
class VodFilterResult(
    val filteredVodList: List<CommonInfo>,
    val matchingVodCount: Int,
    val activeVodFilters: List<VodFilterItem>,
    val filterGroups: List<Group>
) {
    /** A group of filters (genre, type, ...) as the filter screen lists it. */
    class Group(val id: String, val name: String, val items: List<VodFilterItem>)

    companion object {
        /** The result of the answer to a request with these tags; the groups are read only when asked for. */
        @JvmStatic
        fun parse(json: JSONObject, tags: List<String>, withGroups: Boolean): VodFilterResult {
            val groups = ArrayList<Group>()
            val known = HashMap<String, VodFilterItem>()
            val filters = json.optJSONArray("filters")
            for (g in 0 until (filters?.length() ?: 0)) {
                val group = filters!!.optJSONObject(g) ?: continue
                val items = group.optJSONArray("items")
                val list = (0 until (items?.length() ?: 0)).mapNotNull { items!!.optJSONObject(it) }
                    .map { VodFilterItem(it.optString("id"), localName(it.optJSONObject("name"), it.optString("id")), groups.size) }
                list.forEach { known[it.id] = it }
                groups.add(Group(group.optString("id"), localName(group.optJSONObject("name"), group.optString("id")), list))
            }
            val items = json.optJSONArray("items")
            val vods = (0 until (items?.length() ?: 0)).mapNotNull { items!!.optJSONObject(it) }
                .mapNotNull { ItvJSONParser.parse(it, false) as? CommonInfo }
            return VodFilterResult(vods, json.optInt("total", vods.size),
                tags.map { known[it] ?: VodFilterItem(it, it, 0) }, if (withGroups) groups else emptyList())
        }

        private fun localName(names: JSONObject?, fallback: String): String =
            names?.optString(Locale.getDefault().language)?.takeIf { it.isNotEmpty() }
                ?: names?.optString("en")?.takeIf { it.isNotEmpty() } ?: fallback
    }
}
