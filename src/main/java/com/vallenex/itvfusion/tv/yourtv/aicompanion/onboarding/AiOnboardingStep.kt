/*
 * Content for one onboarding slide; the button text and icon glyph may be null.
 */
package com.vallenex.itvfusion.tv.yourtv.aicompanion.onboarding

import android.graphics.drawable.Drawable

data class AiOnboardingStep(
    val bgImage: Drawable?,
    val title: String,
    val description: String,
    val buttonText: String?,
    val buttonIconFont: String?
)
