/*
 * A horizontally paged onboarding overlay. On construction it inflates its layout, builds three
 * fixed steps from resources, hands them to the adapter and sets the indicator's count to match.
 * Grid selection changes set the indicator's current index. A step's button click either scrolls
 * to the next step or, on the last step, invokes the launch callback given through setCallbacks.
 */
package com.vallenex.itvfusion.tv.yourtv.aicompanion.onboarding

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.FrameLayout

import androidx.core.content.ContextCompat
import androidx.core.content.res.ResourcesCompat
import androidx.leanback.widget.GridLayoutManager
import androidx.leanback.widget.HorizontalGridView
import androidx.leanback.widget.OnChildViewHolderSelectedListener
import androidx.recyclerview.widget.RecyclerView

import com.vallenex.android.utils.ItvLog
import com.vallenex.itvfusion.tv.yourtv.R

class AiOnboardingView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : FrameLayout(context, attrs, defStyleAttr), AiOnboardingClickListener {

    companion object {
        private const val TAG = "AiOnboardingView"
    }

    private val gridView: HorizontalGridView
    private val steps: MutableList<AiOnboardingStep> = mutableListOf()
    /**
     * Property initializers and init run in declaration order, so the adapter exists before init
     * assigns it to the grid.
     */
    private val stepsAdapter: AiOnboardingStepsAdapter =
        AiOnboardingStepsAdapter(steps, this)
    private val stepIndicator: AiOnboardingCurrentStepView
    private var aiOnboardingCallbacks: AiOnboardingCallbacks? = null

    init {
        val view = inflate(context, R.layout.ai_onboarding_view, this)
        setBackgroundColor(ContextCompat.getColor(context, R.color.common_background))
        gridView = view.findViewById(R.id.ai_onboarding_gridview)
        stepIndicator = view.findViewById(R.id.ai_onboarding_step_indicator)

        gridView.setHasFixedSize(true)

        (gridView.layoutManager as GridLayoutManager).setFocusOutAllowed(false, false)

        stepsAdapter.setItems(
            generateData()
        )
        gridView.adapter = stepsAdapter
        // This is set after setItems so the indicator gets the real step count.
        stepIndicator.count = stepsAdapter.itemCount

        gridView.setOnChildViewHolderSelectedListener(object : OnChildViewHolderSelectedListener() {
            override fun onChildViewHolderSelected(
                parent: RecyclerView,
                child: RecyclerView.ViewHolder?,
                position: Int,
                subposition: Int
            ) {
                // Keeps the highlighted pill matched to whichever slide the grid has selected,
                // including selections caused by the scroll on click.
                stepIndicator.currentIndex = position
            }
        })
    }

    override fun onOnboardingStepViewClick(item: AiOnboardingStep, view: View) {
        // The lookup relies on data-class equality; an item not in the list gives -1 and the click
        // is ignored.
        val index = stepsAdapter.getItems().indexOf(item)

        if (index >= 0) {
            // With three steps, clicks on indexes 0 and 1 scroll to 1 and 2, while a click on
            // index 2 launches.
            if (index == stepsAdapter.getItems().size - 1) {
                ItvLog.d(TAG, "Clicked on last item")
                aiOnboardingCallbacks?.onLaunchCompanionClick()
            } else {
                gridView.smoothScrollToPosition(index + 1)
            }
        }
    }

    /**
     * Null clears the callback, after which a last-step click only logs.
     */
    fun setCallbacks(aiOnboardingCallbacks: AiOnboardingCallbacks?) {
        this.aiOnboardingCallbacks = aiOnboardingCallbacks
    }

    private fun generateData(): List<AiOnboardingStep> {
        val list = mutableListOf<AiOnboardingStep>()

        with(list) {
            add(
                AiOnboardingStep(
                    ResourcesCompat.getDrawable(resources, R.drawable.ai_onboarding_bg_01, null),
                    resources.getString(R.string.ai_onboarding_slide1_title),
                    resources.getString(R.string.ai_onboarding_slide1_description),
                    resources.getString(R.string.ai_onboarding_button_next),
                    null
                )
            )
            add(
                AiOnboardingStep(
                    ResourcesCompat.getDrawable(resources, R.drawable.ai_onboarding_bg_02, null),
                    resources.getString(R.string.ai_onboarding_slide2_title),
                    resources.getString(R.string.ai_onboarding_slide2_description),
                    resources.getString(R.string.ai_onboarding_button_next),
                    null
                )
            )
            // Only the final step uses the launch label and carries an icon glyph.
            add(
                AiOnboardingStep(
                    ResourcesCompat.getDrawable(resources, R.drawable.ai_onboarding_bg_03, null),
                    resources.getString(R.string.ai_onboarding_slide3_title),
                    resources.getString(R.string.ai_onboarding_slide3_description),
                    resources.getString(R.string.ai_onboarding_button_launch),
                    "\ue9b4"
                )
            )
        }

        return list
    }
}
