package com.vallenex.android.backoffice.configurables;

/**
 * The "see all" button of a stripe: when it shows (always, never, or only when the stripe has more items than it
 * shows), and where it leads: targetType (-1 none, 3 a page, 5 the guide, 6 an app; anything else the full stripe)
 * and the target's id.
 */
public class StripeButton {
    public enum Visibility {
        SHOWN, HIDDEN, CONDITIONAL;

        /** The configured "showAll" value: "On", "Off", anything else conditional. */
        static Visibility fromConfig(String value) {
            if ("On".equalsIgnoreCase(value)) {
                return SHOWN;
            }
            return "Off".equalsIgnoreCase(value) ? HIDDEN : CONDITIONAL;
        }
    }

    static final StripeButton NONE = new StripeButton(Visibility.HIDDEN, -1, null);

    public final Visibility visibility;
    public final int targetType;
    public final String targetObjectId;

    StripeButton(Visibility visibility, int targetType, String targetObjectId) {
        this.visibility = visibility;
        this.targetType = targetType;
        this.targetObjectId = targetObjectId;
    }
}
