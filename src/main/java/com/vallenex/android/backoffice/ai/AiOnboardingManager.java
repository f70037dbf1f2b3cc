package com.vallenex.android.backoffice.ai;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Remembers, on this device, how far the AI companion's introduction went: the onboarding steps are shown once, then
 * once the tooltip that points at the player's AI button.
 */
public class AiOnboardingManager {
    private static final String PREFS = "ai_onboarding";
    private static final String ONBOARDING_SHOWN = "onboarding_shown";
    private static final String TRICKPLAY_TOOLTIP_SHOWN = "trickplay_tooltip_shown";

    private final SharedPreferences prefs;

    public AiOnboardingManager(Context context) {
        prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    public boolean shouldShowOnboarding() {
        return !prefs.getBoolean(ONBOARDING_SHOWN, false);
    }

    public void setOnboardingShown() {
        prefs.edit().putBoolean(ONBOARDING_SHOWN, true).apply();
    }

    /** After the onboarding, until the tooltip has been shown. */
    public boolean shouldShowTrickplayTooltip() {
        return !shouldShowOnboarding() && !prefs.getBoolean(TRICKPLAY_TOOLTIP_SHOWN, false);
    }

    public void setTrickplayTooltipShown() {
        prefs.edit().putBoolean(TRICKPLAY_TOOLTIP_SHOWN, true).apply();
    }
}
