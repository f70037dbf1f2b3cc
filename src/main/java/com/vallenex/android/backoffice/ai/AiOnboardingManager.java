package com.vallenex.android.backoffice.ai;

import android.content.Context;
import android.content.SharedPreferences;

import com.vallenex.android.backoffice.session.SessionDataManager;

/**
 * Whether the AI companion's onboarding, and after it the tooltip on the player's AI button, were shown to the
 * account the session acts for; kept on the device, per customer and account.
 */
public class AiOnboardingManager {
    private static final String PREFS = "ai_onboarding";

    private final SharedPreferences preferences;
    private final SessionDataManager sessionData;

    public AiOnboardingManager(Context context, SessionDataManager sessionData) {
        this.preferences = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        this.sessionData = sessionData;
    }

    private String key(String what) {
        return sessionData.getCustomerId() + "/" + sessionData.getAccountId() + "/" + what;
    }

    public boolean shouldShowOnboarding() {
        return !preferences.getBoolean(key("onboarding"), false);
    }

    public void setOnboardingShown() {
        preferences.edit().putBoolean(key("onboarding"), true).apply();
    }

    /** The tooltip follows the onboarding, once. */
    public boolean shouldShowTrickplayTooltip() {
        return !shouldShowOnboarding() && !preferences.getBoolean(key("trickplay_tooltip"), false);
    }

    public void setTrickplayTooltipShown() {
        preferences.edit().putBoolean(key("trickplay_tooltip"), true).apply();
    }
}
