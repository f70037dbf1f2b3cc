/*
 * Feeds onboarding steps to a recycler, inflating one step layout per holder and binding each step
 * with the shared click listener.
 */
package com.vallenex.itvfusion.tv.yourtv.aicompanion.onboarding

import android.view.LayoutInflater
import android.view.ViewGroup

import androidx.recyclerview.widget.RecyclerView

import com.vallenex.itvfusion.tv.yourtv.R

class AiOnboardingStepsAdapter(
    val clickListener: AiOnboardingClickListener?,
) : RecyclerView.Adapter<AiOnboardingStepViewHolder>() {

    /**
     * The item list's initializer runs before this body, so setItems can fill the list here.
     */
    constructor(
        items: List<AiOnboardingStep>,
        clickListener: AiOnboardingClickListener
    ) : this(clickListener)
    {
        this.setItems(items)
    }

    private val itemList: MutableList<AiOnboardingStep> = mutableListOf()

    fun getItems(): List<AiOnboardingStep> {
        // Returns the live backing list, so it reflects later setItems calls.
        return itemList
    }

    /**
     * Copies the given items and then refreshes every row.
     */
    fun setItems(items: List<AiOnboardingStep>) {
        itemList.clear()
        itemList.addAll(items)
        notifyDataSetChanged()
    }

    override fun onCreateViewHolder(
        parent: ViewGroup,
        viewType: Int
    ): AiOnboardingStepViewHolder {
        return AiOnboardingStepViewHolder(
            LayoutInflater.from(parent.context).inflate(R.layout.ai_onboarding_step_item, parent, false)
        )
    }

    override fun getItemCount(): Int {
        return itemList.size
    }

    override fun onBindViewHolder(holder: AiOnboardingStepViewHolder, position: Int) {
        holder.bind(itemList[position], clickListener)
    }
}
