/*
 * Shows the enabled Setting entries as a single Leanback row and sends each click to the matching
 * action on the hosting SingleActivity. onCreate attaches an empty outer adapter; each onResume
 * fills it only if it is still empty, then tells the fragment host that the data is ready.
 * Requests to collapse the row are passed on only when the row_scaling_enabled resource is true.
 */
package com.vallenex.itvfusion.tv.yourtv.settings.setting

import android.os.Bundle
import androidx.leanback.app.RowsSupportFragment
import androidx.leanback.widget.ArrayObjectAdapter
import androidx.leanback.widget.FocusHighlight
import androidx.leanback.widget.ListRow
import androidx.leanback.widget.OnItemViewClickedListener
import androidx.leanback.widget.Presenter
import androidx.leanback.widget.Row
import androidx.leanback.widget.RowPresenter

import com.vallenex.android.utils.Functions
import com.vallenex.itvfusion.tv.yourtv.R
import com.vallenex.itvfusion.tv.yourtv.SingleActivity
import com.vallenex.itvfusion.tv.yourtv.settings.DebugSettingsFragment
import com.vallenex.itvfusion.tv.yourtv.utils.TvUtils
import com.vallenex.itvfusion.tv.yourtv.widget.CustomListRowPresenter

class SettingFragment : RowsSupportFragment(), OnItemViewClickedListener {

    private var settings: ArrayObjectAdapter? = null


    private var rowScalingEnabled = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setupComponents()
    }

    private fun setupComponents() {
        rowScalingEnabled = resources.getBoolean(R.bool.row_scaling_enabled)

        val presenter = CustomListRowPresenter(activity, FocusHighlight.ZOOM_FACTOR_LARGE, false)

        settings = ArrayObjectAdapter(presenter)
        adapter = settings
    }

    override fun onResume() {
        super.onResume()
        loadData()
    }

    private fun loadData() {
        if (!isAdded) return
        // Filling happens only while the outer adapter is empty, so coming back to the fragment
        // does not add a second row; a null adapter also compares as not zero and returns.
        if (settings?.size() != 0) return

        fillAdapter()

        // The host is notified only after the row has been added, so it sees the filled adapter.
        mainFragmentAdapter.fragmentHost.notifyDataReady(mainFragmentAdapter)
    }

    private fun fillAdapter() {
        val settingsRowAdapter = ArrayObjectAdapter(SettingPresenter())
        // The predicate given to Functions.filter tests each entry's enabled flag.
        settingsRowAdapter.addAll(0, Functions.filter(Functions.F1<Boolean, Setting> { setting -> setting.enabled }, listOf(*Setting.values())))
        settings?.add(ListRow(null, settingsRowAdapter))

        // The click listener is set only on the first fill, after the row exists.
        onItemViewClickedListener = this
    }

    override fun onItemClicked(itemViewHolder: Presenter.ViewHolder?,
                               item: Any?,
                               rowViewHolder: RowPresenter.ViewHolder?,
                               row: Row?) {
        // The row holds only Setting values, so this cast matches the adapter built in
        // fillAdapter.
        val setting = item as Setting
        when (setting) {
            Setting.DEVICE_SETTINGS -> (activity as SingleActivity?)!!.openDeviceSettings()
            Setting.NETWORK_SETTINGS -> openNetworkSettings()
            Setting.ABOUT -> (activity as SingleActivity?)?.showAboutPage()
            Setting.DEBUG_SETTINGS -> (activity as SingleActivity?)!!.addGuidedStepFragmentInContainer(DebugSettingsFragment())
        }
    }

    override fun setExpand(expand: Boolean) {
        // When scaling is off, a collapse request is dropped and the row stays expanded; an expand
        // request always reaches the base class.
        if (rowScalingEnabled || expand) {
            super.setExpand(expand)
        }
    }

    private fun openNetworkSettings() {
        val activity = activity
        // Only when TvUtils.openWiFiSettings returns true is resize on the user-leave hint turned
        // off on the activity's inappPipHelper.
        if (activity != null && TvUtils.openWiFiSettings(activity)) {
            val singleActivity = activity as? SingleActivity
            singleActivity?.inappPipHelper?.setResizeOnUserLeaveHint(false)
        }
    }
}
