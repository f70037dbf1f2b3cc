package com.vallenex.android.backoffice.vod

import com.vallenex.android.ItvParentObject
import java.net.URLDecoder

/**
 * A filter of the on-demand catalogue (a genre, a kind, a year): its id is the tag that the filter request
 * takes, its name what the chip shows, groupIndex the position of its group among the filter groups. Two items
 * of one id are the same filter.
 */
class VodFilterItem(val id: String, val name: String, val groupIndex: Int) {
    override fun equals(other: Any?) = other is VodFilterItem && other.id == id

    override fun hashCode() = id.hashCode()

    override fun toString() = "VodFilterItem($id, $name)"

    companion object {
        /** The filters a filter stripe starts with: the tags of its collection (`...?tags=a,b`), or null for none. */
        @JvmStatic
        fun forStripe(category: ItvParentObject?): List<VodFilterItem>? {
            val uri = category?.uri ?: return null
            val tags = uri.substringAfter('?', "").split('&').firstOrNull { it.startsWith("tags=") }
                ?.let { URLDecoder.decode(it.substringAfter('='), "UTF-8") } ?: return null
            return tags.split(',').filter { it.isNotBlank() }.map { VodFilterItem(it.trim(), it.trim(), 0) }
                .takeIf { it.isNotEmpty() }?.toMutableList()
        }
    }
}
