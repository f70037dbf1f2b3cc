/*
 * Holds and fills the views of one onboarding slide. It sizes the background to the full screen
 * and forwards button clicks together with the bound step.
 */
package com.vallenex.itvfusion.tv.yourtv.aicompanion.onboarding

import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.vallenex.android.utils.LayoutUtils
import com.vallenex.itvfusion.tv.yourtv.R
import com.vallenex.itvfusion.tv.yourtv.widget.MinervaButton

class AiOnboardingStepViewHolder(
    itemView: View
) : RecyclerView.ViewHolder(itemView) {

    val bgImage: ImageView = itemView.findViewById(R.id.ai_onboarding_item_bg)
    val title: TextView = itemView.findViewById(R.id.ai_onboarding_item_title)
    val description: TextView = itemView.findViewById(R.id.ai_onboarding_item_description)
    val button: MinervaButton = itemView.findViewById(R.id.ai_onboarding_item_button)

    init {
        // The size is set once per holder, so every slide's background fills the screen.
        bgImage.layoutParams = FrameLayout.LayoutParams(
            LayoutUtils.getScreenWidth(),
            LayoutUtils.getScreenHeight()
        )
    }

    fun bind(item: AiOnboardingStep, callbacks: AiOnboardingClickListener?) {
        bgImage.setImageDrawable(item.bgImage)
        title.text = item.title
        description.text = item.description
        button.text = item.buttonText
        button.setIcoFont(item.buttonIconFont)

        // A new listener replaces the old one on each bind, so a reused holder reports its current
        // step; with null callbacks the click does nothing.
        button.setOnClickListener {
            callbacks?.onOnboardingStepViewClick(item, button)
        }
    }
}
