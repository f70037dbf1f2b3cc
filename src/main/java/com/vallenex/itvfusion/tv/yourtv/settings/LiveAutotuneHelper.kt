/*
 * Keeps the live autotune flag in memory, read once from the stored preference; setEnabled changes
 * only this in-memory copy.
 */
package com.vallenex.itvfusion.tv.yourtv.settings

import android.content.Context
import com.vallenex.android.PreferenceSetting
import com.vallenex.itvfusion.tv.yourtv.AndroidTvApp

class LiveAutotuneHelper {
    companion object {
        private var liveAutoTuneEnabled: Boolean = PreferenceSetting.AUTOTUNE_TO_LIVE.getValueAsBoolean(AndroidTvApp.getInstance())

        fun enabled(): Boolean = liveAutoTuneEnabled

        /**
         * Assigns the field only, so the stored preference keeps its old value.
         */
        fun setEnabled(value: Boolean) {
            liveAutoTuneEnabled = value
        }
    }
}
