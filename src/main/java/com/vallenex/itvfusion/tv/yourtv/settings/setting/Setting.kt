/*
 * Defines the settings entries, each with an icon, a label and an enabled flag that
 * SettingFragment uses to decide which entries to show.
 */
package com.vallenex.itvfusion.tv.yourtv.settings.setting

import com.vallenex.itvfusion.tv.yourtv.R
import com.vallenex.itvfusion.tv.yourtv.settings.DebugSettingsFragment

enum class Setting(val iconRes: Int, val textRes: Int, val enabled: Boolean) {
    DEVICE_SETTINGS(R.drawable.ic_device_settings, R.string.set_lbl_device_settings, true),
    NETWORK_SETTINGS(R.drawable.ic_settings_network, R.string.network_settings, true),
    ABOUT(R.drawable.ic_about_page, R.string.set_lbl_section_title, true),
    /**
     * This flag is read once, when the enum class is first initialized, so a later change in
     * DebugSettingsFragment.isEnabled() does not add or remove the entry.
     */
    DEBUG_SETTINGS(R.drawable.ic_debug, R.string.debug_settings, DebugSettingsFragment.isEnabled());
}
