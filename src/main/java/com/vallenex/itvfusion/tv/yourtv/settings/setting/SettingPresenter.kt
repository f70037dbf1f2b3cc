/*
 * Inflates setting_card and fills its icon and text views from the resource pair that iconAndText
 * gives. Subclasses change only that method, for their own item type.
 */
package com.vallenex.itvfusion.tv.yourtv.settings.setting

import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.leanback.widget.Presenter
import com.vallenex.itvfusion.tv.yourtv.R

/**
 * A settings card: the setting's icon over its name.
 */
open class SettingPresenter : Presenter() {
    override fun onCreateViewHolder(parent: ViewGroup): ViewHolder =
        ViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.setting_card, parent, false))

    override fun onBindViewHolder(viewHolder: ViewHolder, item: Any?) {
        // A null item throws, and an item of another type than the one iconAndText casts to fails
        // with ClassCastException.
        val (icon, text) = iconAndText(item!!)
        viewHolder.view.findViewById<ImageView>(R.id.setting_icon).setImageResource(icon)
        viewHolder.view.findViewById<TextView>(R.id.setting_text).setText(text)
    }

    /**
     * Nothing to release, as a bind sets both views each time.
     */
    override fun onUnbindViewHolder(viewHolder: ViewHolder) {}

    /** The icon and name resources of the item. */
    protected open fun iconAndText(item: Any): Pair<Int, Int> = (item as Setting).let { it.iconRes to it.textRes }
}
