/*
 * Inflates a layout of sample buttons, places the same text-drawn icon into three image views,
 * disables one button and logs clicks on another. A focus search that finds no next view keeps
 * focus where it is, and the root view asks for focus on each resume. newInstance gives the
 * fragment an empty argument bundle.
 */
package com.vallenex.itvfusion.tv.yourtv.settings.uicomponents

import android.os.Bundle
import android.view.FocusFinder
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView

import androidx.core.content.ContextCompat
import androidx.leanback.app.BrandedSupportFragment
import androidx.leanback.widget.BrowseFrameLayout

import com.vallenex.android.utils.ItvLog
import com.vallenex.android.utils.UIUtils
import com.vallenex.android.widget.TextDrawable
import com.vallenex.itvfusion.tv.yourtv.R

class UIButtons : BrandedSupportFragment() {


    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val view = inflater.inflate(R.layout.ui_components_buttons, container, false)
        if (view is BrowseFrameLayout) {
            // FocusFinder returns null when there is no next view in that direction; falling back
            // to the focused view keeps focus inside this layout.
            view.onFocusSearchListener = BrowseFrameLayout.OnFocusSearchListener { focused, direction ->
                FocusFinder.getInstance().findNextFocus(view, focused, direction) ?: focused
            }
        }
        val context = view.context

        //Load icons
        val iconColors = ContextCompat.getColorStateList(context, R.color.minerva_button_icon_text_selector)
        // Every icon is a 16 dp square, and bounds must be in pixels, so the size is converted for
        // the current density.
        val iconSize = UIUtils.convertDpToPx(16, context)
        // Each image view gets its own drawable instance, while all three are tinted by the same
        // color state list.
        val icon = TextDrawable(this.context, "\ue90f", iconColors)
        icon.setBounds(0, 0, iconSize, iconSize)
        (view.findViewById(R.id.icon) as ImageView).setImageDrawable(icon)

        val icon22 = TextDrawable(this.context, "\ue90f", iconColors)
        icon22.setBounds(0, 0, iconSize, iconSize)
        (view.findViewById(R.id.icon22) as ImageView).setImageDrawable(icon22)
        view.findViewById<ViewGroup>(R.id.button22).isEnabled = false

        val icon33 = TextDrawable(this.context, "\ue90f", iconColors)
        icon33.setBounds(0, 0, iconSize, iconSize)
        (view.findViewById(R.id.icon33) as ImageView).setImageDrawable(icon33)

        view.findViewById<View>(R.id.button_inactive_test).setOnClickListener {
            ItvLog.d(TAG, "Click on inactive button, will not work(will not log)")
        }

        return view
    }

    override fun onResume() {
        super.onResume()
        view?.requestFocus()
    }
    companion object {
        const val TAG: String = "UIButtons"


        fun newInstance() : UIButtons {
            val args = Bundle()

            val fragment = UIButtons()
            fragment.arguments = args
            return fragment
        }
    }
}
