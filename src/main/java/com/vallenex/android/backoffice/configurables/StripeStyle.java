/*
 * Turns back-office configuration strings into integer style codes for a content stripe and
 * bundles them into a StripeStyle. The static parsers each map one configuration string to one of
 * the single-bit constants, and each falls back to a default on unknown input. These parsers are
 * getStripeType, getM11StripeType, getItemStyle, getPosterScaling and the visibility parsers. A
 * StripeStyle holds those codes and its predicates test them; getStripeMask ORs several of them
 * into one int whose bits the static helpers can test later. getNumColumns and getItemScale then
 * derive a column count and a focus scale from item style and poster scaling.
 */
package com.vallenex.android.backoffice.configurables;

import androidx.annotation.IntDef;
import androidx.annotation.StringDef;

import com.vallenex.android.ItvSession;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

public class StripeStyle {
    /**
     * Every constant below except UNKNOWN and SHOW_EXPANDED_METADATA_OFF is a distinct single bit,
     * spread over bits 0 to 24. OR-ing one value from each group into a mask therefore loses
     * nothing, and each value can be tested with &. Declaration order does not follow bit order:
     * REGULAR is bit 9 and HERO is bit 10.
     */
    public static final int UNKNOWN                         = 0;	
    public static final int HORIZONTAL 				        = 0x1                               << 0;
    public static final int VERTICAL  					    = 0x1                               << 1; // default
    public static final int SQUARE    					    = 0x1                               << 2;
    public static final int SUPERHERO_16_9 				    = 0x1                               << 3;
    public static final int SUPERHERO_CUSTOM				= 0x1                               << 4;
    public static final int SMALL                           = 0x1                               << 5;
    public static final int MEDIUM                          = 0x1                               << 6;  // default
    public static final int LARGE                           = 0x1                               << 7;
    public static final int BANNER 					        = 0x1                               << 8;
    static final int HERO 					                = 0x1                               << 10;
    public static final int REGULAR 					    = 0x1                               << 9; // default
    public static final int SUPERHERO 					    = 0x1                               << 11;
    public static final int PAGEAD      					= 0x1                               << 12;
    public static final int CONTENT_TITLE_VISIBLE_ALWAYS 	= 0x1 					            << 18;
    public static final int CONTENT_TITLE_VISIBLE_ON_FOCUS 	= 0x1 					            << 19;
    public static final int CONTENT_TITLE_VISIBLE_NEVER 	= 0x1 					            << 20;
    public static final int GOP 							= 0x1 					            << 22;
    public static final int PLAYBACK_CONTROL                = 0x1                               << 24;
    public static final int CONTENT_DETAILS                 = 0x1                               << 23;
    public static final int PROGRESS_BAR_SHOWN              = 0x1                               << 16;
    public static final int PROGRESS_BAR_HIDDEN             = 0x1                               << 17;  // default
    public static final int METADATA_VISIBLE_ALWAYS         = 0x1                               << 13;
    public static final int METADATA_VISIBLE_ON_FOCUS       = 0x1                               << 14;
    public static final int METADATA_VISIBLE_NEVER          = 0x1                               << 15;
    public static final int SHOW_EXPANDED_METADATA_ON       = 0x1                               << 21;
    /**
     * Zero, so an "off" flag adds no bit to a mask; off is expressed by bit 21 being absent.
     */
    public static final int SHOW_EXPANDED_METADATA_OFF      = 0;

    /**
     * One stripe-type constant such as REGULAR, SUPERHERO or GOP, or UNKNOWN (0); some predicates
     * compare it by equality and others by bit test.
     */
    public final int stripeType;
    /**
     * Not final, because setMetadataVisible changes it after construction; onClick can likewise be
     * reassigned.
     */
    public int metadataVisibility;
    public final int progressBarVisibility;
    public final int itemStyle;
    public final int posterScaling;
    public final boolean wrap;
    public final int rotationFrequency;
    /**
     * The main constructor stores these exactly as passed; only the copy constructor makes fresh
     * HashSet copies.
     */
    public final Collection<String> imageTagsMandatory;
    public final Collection<String> imageTagsOptional;
    public final int showExpandedMetadataFlag;
    public final int contentTitleVisibility;
    public final boolean autoAdvance;
    public final Effects effects;
    public OnClick onClick;

    private static final String ITEM_ON = "On";
    public static final String ITEM_ON_FOCUS = "On Selected";

    /**
     * Shared fallback instance: REGULAR stripe, metadata on focus, progress bar hidden, VERTICAL
     * items, medium posters, title always shown, no wrap, no auto-advance, zero rotation, empty
     * tag sets, expanded metadata off, no effects, and clicks opening the detailed page. Its
     * non-final fields can still be changed through this shared reference.
     */
    public static final StripeStyle DEFUALT_STYLE = new StripeStyle(REGULAR, METADATA_VISIBLE_ON_FOCUS, PROGRESS_BAR_HIDDEN,
            VERTICAL, MEDIUM, CONTENT_TITLE_VISIBLE_ALWAYS, false, false, 0,
            Collections.<String> emptySet(), Collections.<String> emptySet(), SHOW_EXPANDED_METADATA_OFF,
            Effects.None, OnClick.DETAILED_PAGE);

    /**
     * Takes already-parsed constant values and does no validation, so any int is accepted for each
     * style field.
     */
    StripeStyle(int stripeType, int metadataVisibility, int progressBarVisibility, int itemStyle, int posterScaling,
                int contentTitleVisibility, boolean wrap, boolean autoAdvance,
                int rotationFrequency, Set<String> imageTagsMandatory, Set<String> imageTagsOptional,
                int showExpandedMetadataFlag, Effects effects, OnClick onClick) {
        this.stripeType = stripeType;
        this.metadataVisibility = metadataVisibility;
        this.progressBarVisibility = progressBarVisibility;
        this.itemStyle = itemStyle;
        this.posterScaling = posterScaling;
        this.contentTitleVisibility = contentTitleVisibility;
        this.wrap = wrap;
        this.autoAdvance = autoAdvance;
        this.rotationFrequency = rotationFrequency;
        this.imageTagsMandatory = imageTagsMandatory;
        this.imageTagsOptional = imageTagsOptional;
        this.showExpandedMetadataFlag = showExpandedMetadataFlag;
        this.effects = effects;
        this.onClick = onClick;
    }

    /**
     * Builds a style with a different stripe type and every other setting taken from other. The
     * tag sets are copied into new HashSets, so later changes to either instance's sets do not
     * reach the other. other's sets must be non-null for the copy.
     */
    StripeStyle(int stripeType, StripeStyle other) {
        this(stripeType,
                other.metadataVisibility,
                other.progressBarVisibility,
                other.itemStyle,
                other.posterScaling,
                other.contentTitleVisibility,
                other.wrap,
                other.autoAdvance,
                other.rotationFrequency,
                new HashSet<String>(other.imageTagsMandatory),
                new HashSet<String>(other.imageTagsOptional),
                other.showExpandedMetadataFlag,
                other.effects,
                other.onClick);
    }

    /**
     * An equality check, not a bit test: the field holds exactly one visibility constant, so
     * ALWAYS and ON_FOCUS are separate states.
     */
    public boolean isMetadataVisible() {
        return metadataVisibility == METADATA_VISIBLE_ALWAYS;
    }

    public void setMetadataVisible() {
        this.metadataVisibility = METADATA_VISIBLE_ALWAYS;
    }

    public boolean isMetadataVisibleOnFocus() {
        return metadataVisibility == METADATA_VISIBLE_ON_FOCUS;
    }

    public boolean isMetadataVisibleNever() {
        return metadataVisibility == METADATA_VISIBLE_NEVER;
    }

    public boolean isContentTitleVisible() {
        return contentTitleVisibility == CONTENT_TITLE_VISIBLE_ALWAYS;
    }

    public boolean isContentTitleVisibleOnFocus() {
        return contentTitleVisibility == CONTENT_TITLE_VISIBLE_ON_FOCUS;
    }

    public boolean isContentTitleVisibleNever() {
        return contentTitleVisibility == CONTENT_TITLE_VISIBLE_NEVER;
    }

    /**
     * Only HORIZONTAL counts; VERTICAL, SQUARE and both superhero styles give false.
     */
    public boolean isHorizontal() {
        return itemStyle == HORIZONTAL;
    }

    public boolean isProgressBarVisible() {
        return (progressBarVisibility == PROGRESS_BAR_SHOWN);
    }

    public boolean isSuperhero() {
        return isSuperhero(stripeType);
    }

    /**
     * A bit test rather than equality, so it also holds for a combined mask that contains the
     * SUPERHERO bit.
     */
    public static boolean isSuperhero(int stripeType) {
        return ((stripeType & SUPERHERO) != 0);
    }

    public boolean isWidescreen() {
        return isWidescreen(itemStyle);
    }

    public static boolean isWidescreen(int itemStyle) {
        return ((itemStyle & SUPERHERO_16_9) != 0);
    }

    public static boolean isPageAd(int stripeType) {
        return ((stripeType & PAGEAD) != 0);
    }

    public static boolean isBanner(int stripeType) {
        return ((stripeType & BANNER) != 0);
    }

    public boolean isPageAd() {
        return isPageAd(stripeType);
    }

    public boolean isBanner() {
        return isBanner(stripeType);
    }

    /**
     * All four conditions are read from this instance's fields. stripeType must equal REGULAR or
     * GOP exactly, so GOP qualifies here but fails the mask version below.
     */
    public boolean shouldShowExpandedMetadata() {
        return showExpandedMetadataFlag == SHOW_EXPANDED_METADATA_ON &&
                isMetadataVisible() &&
                isHorizontal() &&
                (stripeType == REGULAR || stripeType == GOP);
    }
    /**
     * Tests the bits of a mask built by getStripeMask. For example, REGULAR |
     * METADATA_VISIBLE_ALWAYS | PROGRESS_BAR_HIDDEN | HORIZONTAL | SHOW_EXPANDED_METADATA_ON gives
     * 0x222201, which passes all four checks. A GOP mask lacks bit 9 and fails.
     */
    public static boolean shouldShowExpandedMetadata(int mask) {
        return (mask & SHOW_EXPANDED_METADATA_ON) != 0 && // expanded metadata enabled AND
                (mask & METADATA_VISIBLE_ALWAYS) != 0 && // stripe has metadata visibility "All On" AND
                (mask & HORIZONTAL) != 0 && // stripe is horizontal AND
                (mask & REGULAR) != 0;
    }

    /**
     * ORs five fields into one int. posterScaling, contentTitleVisibility, effects and the
     * remaining settings are left out, so two styles that differ only in those give the same mask.
     */
    public int getStripeMask() {
        return stripeType | metadataVisibility | progressBarVisibility |
                itemStyle | showExpandedMetadataFlag;
    }

    public int getItemMask() {
        return getStripeMask() | itemStyle;
    }

    /**
     * Case-insensitive, so "on" and "ON" both match; null gives false.
     */
    static boolean isOn(String value) {
        return ITEM_ON.equalsIgnoreCase(value);
    }

    /**
     * Compares the exact value, so a combined mask or UNKNOWN reaches default and returns false;
     * only HERO depends on the session.
     */
    static boolean isStripeStyleSupported(int stripeType, ItvSession session) {
        switch (stripeType) {
            case BANNER:
            case REGULAR:
            case SUPERHERO:
            case PAGEAD:
            case GOP:
            case CONTENT_DETAILS:
            case PLAYBACK_CONTROL:
                return true;
            case HERO:
                return session.isHeroStripeSupported();
            default:
                return false;
        }
    }

    /**
     * Superhero stripes only tell "16:9" apart from everything else, which becomes
     * SUPERHERO_CUSTOM. Other stripes map "Square" and "Landscape" and default to VERTICAL.
     * itemStyleStr must be non-null, since a switch on a null String throws NullPointerException.
     */
    static int getItemStyle(String itemStyleStr, boolean superhero, Stripe.ContentType type)
    {
        if (superhero) {
            switch(itemStyleStr) {
                case "16:9":
                    return SUPERHERO_16_9;
                case "Custom": //$FALL-THROUGH$
                default:
                    return SUPERHERO_CUSTOM;
            }
        }

        switch(itemStyleStr) {
            case "Square":
                return SQUARE;
            case "Landscape":
                return HORIZONTAL;
            case "Portrait": //$FALL-THROUGH$
            default:
                return VERTICAL;
        }
    }

    /**
     * Lower-case keys are matched exactly, so "Banner" yields UNKNOWN (0), which
     * isStripeStyleSupported rejects. A null argument throws NullPointerException in the switch.
     */
    static int getStripeType(String itemStyleStr) {
        switch (itemStyleStr) {
            case "banner":
                return BANNER;
            case "hero":
                return HERO;
            case "superhero":
                return SUPERHERO;
            case "default":
                return REGULAR;
            case "pagead":
                return PAGEAD;
            default:
                return UNKNOWN;
        }
    }

    /**
     * Maps a layout name to a stripe type. Many screen layouts, such as "settings", "epg" or
     * "search", share REGULAR, and unrecognised names give UNKNOWN.
     */
    static int getM11StripeType(String layoutType) {
        switch(layoutType) {
            case "superhero-stripe":
                return SUPERHERO;
            case "banner-stripe":
                return BANNER;
            case "default-stripe":
            case "storefront-fullscreen":
            case "app-launcher":
            case "storefront-details":
            case "settings":
            case "epg":
            case "recordings":
            case "downloads":
            case "stripe-item":
            case "search":
                return REGULAR;
            case "content-details":
                return CONTENT_DETAILS;
            case "grid-posters":
                return GOP;
            case "playback-control":
                return PLAYBACK_CONTROL;
            case "page-ad":
                return PAGEAD;
            default:
                return UNKNOWN;
        }
    }

    /**
     * Matching is case-sensitive; unknown names fall back to MEDIUM, the same as "Medium".
     */
    static int getPosterScaling(String scaling) {
        switch (scaling) {
            case "Large":
                return LARGE;
            case "Medium":
                return MEDIUM;
            case "Small":
                return SMALL;
            default:
                return MEDIUM;
        }
    }

    /**
     * Anything that is not "On" in some letter case, null included, is treated as hidden.
     */
    static int getProgressBarVisibility(String visible) {
        if (isOn(visible)) {
            return PROGRESS_BAR_SHOWN;
        }
        return PROGRESS_BAR_HIDDEN;
    }

    /**
     * "All On" must match exactly, letter case included; null or any other text, such as "all on",
     * means never visible.
     */
    static int getMetadataVisibility(String visibility) {
        if ("All On".equals(visibility)) {
            return METADATA_VISIBLE_ALWAYS;
        }
        else if (ITEM_ON_FOCUS.equals(visibility)) {
            return METADATA_VISIBLE_ON_FOCUS;
        }
        else {
            return METADATA_VISIBLE_NEVER;
        }
    }

    /**
     * Unlike metadata, "On" is matched here ignoring case, while "On Selected" must be exact;
     * everything else, null included, means never.
     */
    static int getContentTitleVisibility(String visibility) {
        if (isOn(visibility)) {
            return CONTENT_TITLE_VISIBLE_ALWAYS;
        }
        else if (ITEM_ON_FOCUS.equals(visibility)) {
            return CONTENT_TITLE_VISIBLE_ON_FOCUS;
        }
        else {
            return CONTENT_TITLE_VISIBLE_NEVER;
        }
    }

    /**
     * Off maps to 0, so it contributes nothing when OR-ed into getStripeMask.
     */
    static int getShowExpandedMetadataFlag(boolean showExpandedMetadata) {
        return showExpandedMetadata ? SHOW_EXPANDED_METADATA_ON : SHOW_EXPANDED_METADATA_OFF;
    }

    @StringDef({Stripe.GRID_POSTERS, Stripe.REGULAR, Stripe.HERO, Stripe.SUPERHERO, Stripe.PAGEAD, Stripe.CONTENT_DETAILS, Stripe.BANNER,
    Stripe.PLAYBACK_CONTROL})
    @Retention(RetentionPolicy.SOURCE)
    public @interface StripeType {}

    @IntDef({VERTICAL, HORIZONTAL, SQUARE})
    @Retention(RetentionPolicy.SOURCE)
    public @interface ItemStyle {}

    @IntDef({SMALL, MEDIUM, LARGE})
    @Retention(RetentionPolicy.SOURCE)
    public @interface PosterScaling {}

    @IntDef({PROGRESS_BAR_SHOWN, PROGRESS_BAR_HIDDEN})
    @Retention(RetentionPolicy.SOURCE)
    public @interface ProgressBarVisibility {}

    @IntDef({ METADATA_VISIBLE_ALWAYS, METADATA_VISIBLE_NEVER, METADATA_VISIBLE_ON_FOCUS})
    @Retention(RetentionPolicy.SOURCE)
    @interface MetadataVisibility {}

    @IntDef({ CONTENT_TITLE_VISIBLE_ALWAYS, CONTENT_TITLE_VISIBLE_NEVER, CONTENT_TITLE_VISIBLE_ON_FOCUS})
    @Retention(RetentionPolicy.SOURCE)
    @interface ContentTitleVisibility {}

    @IntDef({SHOW_EXPANDED_METADATA_OFF, SHOW_EXPANDED_METADATA_ON})
    @Retention(RetentionPolicy.SOURCE)
    @interface ShowExpandedMetadataFlag {}

    public enum Effects {
        None,
        Rounded;
        /**
         * Matches the constant name exactly, so "Rounded" works but "rounded" does not; null or
         * unknown text gives None.
         */
        public static StripeStyle.Effects fromString(String value) {
            Effects[] values = values();
            for (StripeStyle.Effects e : values) {
                if (e.name().equals(value)) {
                    return e;
                }
            }
            return None;
        }
    }

    /**
     * Optional action on Carousel Item click
     */
    public enum OnClick {
        PLAY("Play"),
        DETAILED_PAGE("Detailed Page"),
        NONE("None");
        /**
         * The display text used in configuration, which differs from the constant name.
         */
        private final String action;

        OnClick(String action) {
            this.action = action;
        }

        /**
         * Looks up by that display text, such as "Detailed Page"; unknown or null input falls back
         * to DETAILED_PAGE, which is also the default style's action.
         */
        public static OnClick getAction(String value) {
            for (OnClick clickAction : values()) {
                if (clickAction.action.equals(value)) {
                    return clickAction;
                }
            }
            return DETAILED_PAGE;
        }
    }

    /**
     * Spacing between items (horizontally); the same for every item style.
     */
    public static int getHorizontalSpacing(int itemStyle) {
        return getHorizontalItemSpacing();
    }

    /**
     * getNumColumns always returns a value from 3 to 9, so this never reaches the 0 fallback. For
     * example, VERTICAL at MEDIUM gives 7 columns and a scale of 1.28.
     */
    public static float getItemScale(int itemStyle, int posterScaling) {
        return getItemScale(getNumColumns(itemStyle, posterScaling));
    }

    public boolean hasRoundedEffect() {
        return effects == Effects.Rounded;
    }


    public static int getHorizontalItemSpacing() {
        return 8;
    }

    /**
     * Scale applied to items of a selected stripe, depending on the number of columns.
     * Unsupported column counts give 0.
     */
    public static float getItemScale(int numberOfColumns) {
        // The scale rises by about 0.04 per extra column, from 1.04 at one column to 1.36 at nine.
        switch (numberOfColumns) {
            case 1:
                return 1.04F;
            case 2:
                return 1.08F;
            case 3:
                return 1.11F;
            case 4:
                return 1.15F;
            case 5:
                return 1.19F;
            case 6:
                return 1.24F;
            case 7:
                return 1.28F;
            case 8:
                return 1.32F;
            case 9:
                return 1.36F;
            default:
                return 0.0F;
        }
    }

    /**
     * Smaller posters and narrower items give more columns; for example, SMALL gives 6 for
     * landscape, 8 for square and 9 for any other style. Any itemStyle that is neither HORIZONTAL
     * nor SQUARE, the superhero styles included, takes the third value.
     */
    public static int getNumColumns(int itemStyle, int posterScaling) {

        switch (posterScaling) {
            case LARGE:
                return itemStyle == HORIZONTAL ? 3 : itemStyle == SQUARE ? 4 : 5;
            case MEDIUM:
                return itemStyle == HORIZONTAL ? 4 : itemStyle == SQUARE ? 6 : 7;
            case SMALL:
                return itemStyle == HORIZONTAL ? 6 : itemStyle == SQUARE ? 8 : 9;
            // A posterScaling outside the three sizes, such as 0, gets 7 columns, the same as
            // MEDIUM with a portrait item.
            default:
                return 7;
        }
    }
}
