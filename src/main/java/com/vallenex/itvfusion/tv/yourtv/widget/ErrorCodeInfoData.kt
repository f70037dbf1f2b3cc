/*
 * Builds the title, description, icon and button labels for an error prompt from a numeric error
 * code and optional caller text. The companion's create starts from defaults: a generic title, the
 * caller's description, a warning icon, a dismiss button and no second button. A when block then
 * overrides only the fields each listed code needs, so an unlisted code keeps every default.
 */
package com.vallenex.itvfusion.tv.yourtv.widget

import android.content.res.Resources
import android.graphics.drawable.Drawable

import androidx.core.content.res.ResourcesCompat

import com.vallenex.itvfusion.tv.yourtv.R

/**
 * Holds the resolved prompt content, where null means the field is absent; button2Text is null for
 * every code except -2.
 */
data class ErrorCodeInfoData(
    val title: CharSequence?,
    val description: CharSequence?,
    val icon: Drawable?,
    val button1Text: String?,
    val button2Text: String?
) {
    companion object {

        fun create(
            errorCode: Int, errorDescription: CharSequence?,
            resources: Resources
        ): ErrorCodeInfoData {
            var title: CharSequence? = resources.getString(R.string.playback_lbl_msg_title_fullscreen)
            var description: CharSequence? = errorDescription
            var button1Text: String? = resources.getString(R.string.generic_btn_dismiss)
            var button2Text: String? = null
            var icon: Drawable? = ResourcesCompat.getDrawable(
                resources,
                R.drawable.ic_error_warninig, null
            )
            // Fields that a branch does not assign keep their defaults; for example, code 47 or 48
            // replaces only the title, so the description stays errorDescription, the icon stays
            // the warning drawable and button1 stays the dismiss label.
            when (errorCode) {
                -2 -> {
                    button1Text = resources.getString(R.string.generic_btn_dismiss)
                    button2Text = resources.getString(R.string.playback_btn_details)
                }
                -1 -> {
                    // Code -1 is the only branch that swaps the icon, and like codes 49 and 50 it
                    // replaces errorDescription with a fixed string.
                    icon = resources.getDrawable(R.drawable.ic_error_restricted)
                    title = resources.getString(R.string.parental_lbl_restricted_content)
                    description = resources.getString(R.string.parental_press_ok_unlock)
                    button1Text = resources.getString(R.string.parental_btn_unlock_fullscreen)
                }
                35 -> {
                    title = resources.getString(R.string.playback_msg_er_device_not_in_whitelist)
                }
                47, 48 -> {
                    title = resources.getString(R.string.playback_msg_er_rooted)
                }
                49 -> {
                    title = resources.getString(R.string.generic_msg_er_no_internet_title)
                    description = resources.getString(R.string.generic_msg_er_no_internet_msgtext)
                    button1Text = resources.getString(R.string.generic_btn_try_again)
                }
                50 -> {
                    title = resources.getString(R.string.generic_msg_er_no_service_title)
                    description = resources.getString(R.string.generic_msg_er_no_service)
                    button1Text = resources.getString(R.string.generic_btn_try_again)
                }
                // Codes 99992 and 99993 change the title and the first button but keep the
                // caller's description.
                99992 -> {
                    title = resources.getString(R.string.purchase_ppv_failed)
                    button1Text = resources.getString(R.string.purchase_ppv_purchase)
                }
                99993 -> {
                    title = resources.getString(R.string.purchase_ppv_limit_exceeded)
                    button1Text = resources.getString(R.string.purchase_ppv_purchase)
                }
            }

            return ErrorCodeInfoData(title, description, icon, button1Text, button2Text)
        }
    }
}
