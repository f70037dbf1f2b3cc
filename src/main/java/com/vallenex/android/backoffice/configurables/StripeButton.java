package com.vallenex.android.backoffice.configurables;

import com.vallenex.android.utils.Functions;
import com.vallenex.android.utils.UIUtils;
import com.vallenex.android.utils.async.Promise;

import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * The "see all" button of a stripe: when it shows (always, never, or only when the stripe has more items than it
 * shows), and where it leads: targetType (-1 none, 3 a page, 5 the guide, 6 an app; anything else the full stripe)
 * the target's id, and its text ({locale: text}; none: the default). A page target (3) is deduced from the page: see
 * deduceTargetObject.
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
    final Map<String, String> titles;

    StripeButton(Visibility visibility, int targetType, String targetObjectId) {
        this(visibility, targetType, targetObjectId, Collections.emptyMap());
    }

    StripeButton(Visibility visibility, int targetType, String targetObjectId, Map<String, String> titles) {
        this.visibility = visibility;
        this.targetType = targetType;
        this.targetObjectId = targetObjectId;
        this.titles = titles;
    }

    /** The button's text in the current locale, or null. */
    public String getTitle() {
        return UIUtils.getStringForCurrentLocale(titles);
    }

    /** What a page target leads to: targetType as a button's, targetObject the page or its stripe. */
    public static class DeducedTarget {
        public final int targetType;
        public final Object targetObject;

        DeducedTarget(int targetType, Object targetObject) {
            this.targetType = targetType;
            this.targetObject = targetObject;
        }

        @Override
        public String toString() {
            return "DeducedTarget(" + targetType + ", " + targetObject + ")";
        }
    }

    /**
     * What the stripe's target page leads to: a page of several stripes is a page (3); a page of one stripe is
     * the guide (5) when that stripe is the guide's, its single item (8 details, 9 play, as its on-click says)
     * when it shows one, else that stripe (1).
     */
    public static Functions.F1<Promise<DeducedTarget>, NavigationPage> deduceTargetObject(Stripe stripe) {
        return page -> {
            List<Stripe> stripes = page.getStripes();
            if (stripes.size() != 1) {
                return Promise.forValue(new DeducedTarget(3, page));
            }
            Stripe only = stripes.get(0);
            if (only.contentType == Stripe.ContentType.EPG || "epg".equals(only.slotType)) {
                return Promise.forValue(new DeducedTarget(5, only));
            }
            if (only.maxItems == 1) {
                return Promise.forValue(new DeducedTarget(only.style.onClick == StripeStyle.OnClick.PLAY ? 9 : 8, only));
            }
            return Promise.forValue(new DeducedTarget(1, only));
        };
    }
}
