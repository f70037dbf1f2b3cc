/*
 * Lists the account menu entries. Each has an icon, a label and an enabled flag that the settings
 * screen filters on.
 */
package com.vallenex.itvfusion.tv.yourtv.settings.account_settings

import com.vallenex.itvfusion.tv.yourtv.R

/**
 * All three entries are enabled now, so filtering by enabled alone removes none of them.
 */
enum class AccountSetting(val iconRes: Int, val textRes: Int, val enabled: Boolean) {
    MY_PROFILE(R.drawable.ic_my_profile, R.string.my_profile, true),
    USER_SETTINGS(R.drawable.ic_switch_user, R.string.account_lbl_users, true),
    LOG_OUT(R.drawable.ic_logout, R.string.account_lbl_logout_title, true)
}
