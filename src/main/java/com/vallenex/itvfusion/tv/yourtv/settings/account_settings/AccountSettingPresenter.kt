package com.vallenex.itvfusion.tv.yourtv.settings.account_settings

import com.vallenex.itvfusion.tv.yourtv.settings.setting.SettingPresenter

/**
 * The card of an account setting (profile, users, log out).
 */
class AccountSettingPresenter : SettingPresenter() {
    override fun iconAndText(item: Any): Pair<Int, Int> = (item as AccountSetting).let { it.iconRes to it.textRes }
}
