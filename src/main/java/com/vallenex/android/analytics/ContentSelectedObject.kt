package com.vallenex.android.analytics

/**
 * Where a selected content stood, for analytics: its row (position, 1-based) and place in the row (index), the page's
 * name and view (type), and how many items the row holds; null where it has none.
 */
class ContentSelectedObject(
    private val position: Int?,
    private val index: Int?,
    private val name: String?,
    private val view: String?,
    private val carouselSize: Int?
) {
    fun getRowPosition(): Int? = position

    fun getSelectedItemPosition(): Int? = index

    fun getPageTitle(): String? = name

    fun getPageType(): String? = view

    fun getItemsCount(): Int? = carouselSize
}
