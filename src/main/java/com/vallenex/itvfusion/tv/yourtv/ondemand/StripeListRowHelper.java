/*
 * Turns a back-office stripe into a typed leanback list row and registers a presenter for each row
 * type, so a ClassPresenterSelector can pick the presenter from the row's runtime class.
 * createListRow chooses one of twenty-one empty row subclasses from the stripe's item style,
 * metadata visibility, expanded-metadata flag and poster scaling. populatePresenterSelector builds
 * one presenter per subclass through makeStripePresenter, which asks the caller's factory for a
 * presenter sized to the poster height plus a title strip. The two methods are linked only by the
 * class keys, so a row class added to createListRow needs a matching registration here, or the
 * selector has no presenter sized for it.
 */
package com.vallenex.itvfusion.tv.yourtv.ondemand;

import android.content.Context;

import androidx.leanback.widget.ArrayObjectAdapter;
import androidx.leanback.widget.ClassPresenterSelector;
import androidx.leanback.widget.HeaderItem;
import androidx.leanback.widget.ObjectAdapter;

import com.vallenex.android.backoffice.configurables.Stripe;
import com.vallenex.android.backoffice.configurables.StripeStyle;
import com.vallenex.itvfusion.tv.yourtv.R;
import com.vallenex.itvfusion.tv.yourtv.widget.AssetCardView;
import com.vallenex.itvfusion.tv.yourtv.widget.CustomListRowPresenter;

public class StripeListRowHelper {
    /**
     * Chooses the title strip height that makeStripePresenter adds under the poster: NONE adds
     * nothing, while NORMAL and EXPAND each read their own dimension resource.
     */
    public enum MetadataType {
        NONE, NORMAL, EXPAND
    }

    /**
     * Supplied by the caller, so this helper decides only sizes and not the presenter's class;
     * populatePresenterSelector calls it twenty-one times per run, passing the item scale and the
     * full row height in pixels.
     */
    public static abstract class StripeListRowPresenterFactory {
        public abstract CustomListRowPresenter makeStripListRowPresenter(float itemScale, int rowHeight);
    }

    // Item style 1 is horizontal, 4 is squared, anything else vertical.
    // Poster scaling 32 is small, 128 is large, anything else medium.
    public static StripeSourcedListRow createListRow(Stripe stripe, HeaderItem headerItem, ArrayObjectAdapter arrayObjectAdapter) {

        // Style tests run in the order horizontal, square, then everything else, and every branch
        // returns, so exactly one row is created per call; stripe and stripe.style are
        // dereferenced, so neither may be null.
        if (stripe.style.itemStyle == StripeStyle.HORIZONTAL) {
            // Metadata counts as hidden only when it is neither always visible nor visible on
            // focus, so a stripe that shows metadata only on focus still gets a metadata row whose
            // height keeps room for the title.
            if (!stripe.style.isMetadataVisible() && !stripe.style.isMetadataVisibleOnFocus()) {
                if (stripe.style.posterScaling == StripeStyle.SMALL) {
                    return new HorizontalNoMetadataSmallListRow(headerItem, arrayObjectAdapter, stripe);
                } else if (stripe.style.posterScaling == StripeStyle.LARGE) {
                    return new HorizontalNoMetadataLargeListRow(headerItem, arrayObjectAdapter, stripe);
                } else {
                    // Any scaling other than SMALL or LARGE, MEDIUM included, lands here, so an
                    // unknown value yields a medium row rather than an error.
                    return new HorizontalNoMetadataMediumListRow(headerItem, arrayObjectAdapter, stripe);
                }
            } else {
                if (stripe.style.posterScaling == StripeStyle.SMALL) {
                    // Only horizontal stripes check the expanded flag; square and vertical stripes
                    // with it set still get the normal metadata row, since no expanded classes
                    // exist for them.
                    if (stripe.style.shouldShowExpandedMetadata()) {
                        return new HorizontalExpandMetadataSmallListRow(headerItem, arrayObjectAdapter, stripe);
                    } else {
                        return new HorizontalMetadataSmallListRow(headerItem, arrayObjectAdapter, stripe);
                    }
                } else if (stripe.style.posterScaling == StripeStyle.LARGE) {
                    if (stripe.style.shouldShowExpandedMetadata()) {
                        return new HorizontalExpandMetadataLargeListRow(headerItem, arrayObjectAdapter, stripe);
                    } else {
                        return new HorizontalMetadataLargeListRow(headerItem, arrayObjectAdapter, stripe);
                    }
                } else {
                    if (stripe.style.shouldShowExpandedMetadata()) {
                        return new HorizontalExpandMetadataMediumListRow(headerItem, arrayObjectAdapter, stripe);
                    } else {
                        return new HorizontalMetadataMediumListRow(headerItem, arrayObjectAdapter, stripe);
                    }
                }

            }
        } else if (stripe.style.itemStyle == StripeStyle.SQUARE) {
            // Same hidden-metadata test as the horizontal branch, but here the visible case has
            // only one variant per scaling.
            if (!stripe.style.isMetadataVisible() && !stripe.style.isMetadataVisibleOnFocus()) {
                if (stripe.style.posterScaling == StripeStyle.SMALL) {
                    return new SquareNoMetadataSmallListRow(headerItem, arrayObjectAdapter, stripe);
                } else if (stripe.style.posterScaling == StripeStyle.LARGE) {
                    return new SquareNoMetadataLargeListRow(headerItem, arrayObjectAdapter, stripe);
                } else {
                    return new SquareNoMetadataMediumListRow(headerItem, arrayObjectAdapter, stripe);
                }
            } else {
                if (stripe.style.posterScaling == StripeStyle.SMALL) {
                    // Example: a square stripe with metadata visible on focus only and SMALL
                    // scaling reaches this branch and is later drawn by the squareCard presenter,
                    // sized with the normal title height.
                    return new SquareMetadataSmallListRow(headerItem, arrayObjectAdapter, stripe);
                } else if (stripe.style.posterScaling == StripeStyle.LARGE) {
                    return new SquareMetadataLargeListRow(headerItem, arrayObjectAdapter, stripe);
                } else {
                    return new SquareMetadataMediumListRow(headerItem, arrayObjectAdapter, stripe);
                }
            }
        } else {
            // Vertical is the fallback for every item style not matched above, so unknown styles
            // render as vertical rows.
            if (!stripe.style.isMetadataVisible() && !stripe.style.isMetadataVisibleOnFocus()) {
                if (stripe.style.posterScaling == StripeStyle.SMALL) {
                    return new VerticalNoMetadataSmallListRow(headerItem, arrayObjectAdapter, stripe);
                } else if (stripe.style.posterScaling == StripeStyle.LARGE) {
                    return new VerticalNoMetadataLargeListRow(headerItem, arrayObjectAdapter, stripe);
                } else {
                    return new VerticalNoMetadataMediumListRow(headerItem, arrayObjectAdapter, stripe);
                }
            } else {
                if (stripe.style.posterScaling == StripeStyle.SMALL) {
                    return new VerticalMetadataSmallListRow(headerItem, arrayObjectAdapter, stripe);
                } else if (stripe.style.posterScaling == StripeStyle.LARGE) {
                    return new VerticalMetadataLargeListRow(headerItem, arrayObjectAdapter, stripe);
                } else {
                    return new VerticalMetadataMediumListRow(headerItem, arrayObjectAdapter, stripe);
                }
            }
        }
    }

    private static CustomListRowPresenter makeStripePresenter(Context context, StripeListRowPresenterFactory presenterFactory, int stripeStyle, int posterScaling, MetadataType metadataType) {
        // Cell height is the height of the poster size AssetCardView computes for this style and
        // scaling, using the horizontal spacing StripeStyle gives for that scaling; the width is
        // discarded.
        int cellHeight = AssetCardView.calculatePosterSize(context, StripeStyle.getHorizontalSpacing(posterScaling), stripeStyle, posterScaling).getHeight();

        // Starts at zero so that NONE, which only breaks, leaves the row as tall as the poster
        // alone.
        int titleHeight = 0;
        // Every MetadataType value has a case; a null metadataType would throw here instead of
        // falling through.
        switch (metadataType) {
            case NONE:
                break;
            case NORMAL:
                titleHeight = context.getResources().getDimensionPixelSize(R.dimen.card_title_height_normal);
                break;
            case EXPAND:
                titleHeight = context.getResources().getDimensionPixelSize(R.dimen.card_title_height_expand_metadata);
                break;
        }

        // Row height is poster plus title, for instance a 240-pixel poster with a 60-pixel normal
        // title gives 300; the item scale comes straight from StripeStyle for the same style and
        // scaling.
        return presenterFactory.makeStripListRowPresenter(StripeStyle.getItemScale(stripeStyle, posterScaling), cellHeight + titleHeight);
    }

    /**
     * Builds and registers twenty-one presenters, one per row class createListRow can return; the
     * EXPAND variant is built only for horizontal style, matching the classes that exist.
     */
    public static void populatePresenterSelector(Context context, ClassPresenterSelector classPresenterSelector, StripeListRowPresenterFactory presenterFactory) {
        // Variables with no suffix hold SMALL presenters, those ending in _200 MEDIUM and those
        // ending in _400 LARGE; the variable name does not set the scaling, so check the arguments
        // when editing.
        CustomListRowPresenter squareCard = makeStripePresenter(context, presenterFactory, StripeStyle.SQUARE, StripeStyle.SMALL, MetadataType.NORMAL);
        CustomListRowPresenter squareNoMetadata = makeStripePresenter(context, presenterFactory, StripeStyle.SQUARE, StripeStyle.SMALL, MetadataType.NONE);
        CustomListRowPresenter squareCard_200 = makeStripePresenter(context, presenterFactory, StripeStyle.SQUARE, StripeStyle.MEDIUM, MetadataType.NORMAL);
        CustomListRowPresenter squareNoMetadata_200 = makeStripePresenter(context, presenterFactory, StripeStyle.SQUARE, StripeStyle.MEDIUM, MetadataType.NONE);
        CustomListRowPresenter squareCard_400 = makeStripePresenter(context, presenterFactory, StripeStyle.SQUARE, StripeStyle.LARGE, MetadataType.NORMAL);
        CustomListRowPresenter squareNoMetadata_400 = makeStripePresenter(context, presenterFactory, StripeStyle.SQUARE, StripeStyle.LARGE, MetadataType.NONE);

        CustomListRowPresenter horizontalCard = makeStripePresenter(context, presenterFactory, StripeStyle.HORIZONTAL, StripeStyle.SMALL, MetadataType.NORMAL);
        // Horizontal is the only style with an EXPAND presenter, giving three presenters per
        // scaling here against two for vertical and square.
        CustomListRowPresenter horizontalCardExpand = makeStripePresenter(context, presenterFactory, StripeStyle.HORIZONTAL, StripeStyle.SMALL, MetadataType.EXPAND);
        CustomListRowPresenter horizontalNoMetadata = makeStripePresenter(context, presenterFactory, StripeStyle.HORIZONTAL, StripeStyle.SMALL, MetadataType.NONE);

        CustomListRowPresenter horizontalCard_200 = makeStripePresenter(context, presenterFactory, StripeStyle.HORIZONTAL, StripeStyle.MEDIUM, MetadataType.NORMAL);
        CustomListRowPresenter horizontalCardExpand_200 = makeStripePresenter(context, presenterFactory, StripeStyle.HORIZONTAL, StripeStyle.MEDIUM, MetadataType.EXPAND);
        CustomListRowPresenter horizontalNoMetadata_200 = makeStripePresenter(context, presenterFactory, StripeStyle.HORIZONTAL, StripeStyle.MEDIUM, MetadataType.NONE);

        CustomListRowPresenter horizontalCard_400 = makeStripePresenter(context, presenterFactory, StripeStyle.HORIZONTAL, StripeStyle.LARGE, MetadataType.NORMAL);
        CustomListRowPresenter horizontalCardExpand_400 = makeStripePresenter(context, presenterFactory, StripeStyle.HORIZONTAL, StripeStyle.LARGE, MetadataType.EXPAND);
        CustomListRowPresenter horizontalNoMetadata_400 = makeStripePresenter(context, presenterFactory, StripeStyle.HORIZONTAL, StripeStyle.LARGE, MetadataType.NONE);

        CustomListRowPresenter verticalCard = makeStripePresenter(context, presenterFactory, StripeStyle.VERTICAL, StripeStyle.SMALL, MetadataType.NORMAL);
        CustomListRowPresenter verticalNoMetadata = makeStripePresenter(context, presenterFactory, StripeStyle.VERTICAL, StripeStyle.SMALL, MetadataType.NONE);

        CustomListRowPresenter verticalCard_200 = makeStripePresenter(context, presenterFactory, StripeStyle.VERTICAL, StripeStyle.MEDIUM, MetadataType.NORMAL);
        CustomListRowPresenter verticalNoMetadata_200 = makeStripePresenter(context, presenterFactory, StripeStyle.VERTICAL, StripeStyle.MEDIUM, MetadataType.NONE);

        CustomListRowPresenter verticalCard_400 = makeStripePresenter(context, presenterFactory, StripeStyle.VERTICAL, StripeStyle.LARGE, MetadataType.NORMAL);
        CustomListRowPresenter verticalNoMetadata_400 = makeStripePresenter(context, presenterFactory, StripeStyle.VERTICAL, StripeStyle.LARGE, MetadataType.NONE);

        // Each class must be paired with the presenter built from the same style, scaling and
        // metadata type that createListRow uses for it; a swapped pair still compiles but sizes
        // that row for the wrong posters.
        classPresenterSelector.addClassPresenter(HorizontalMetadataSmallListRow.class, horizontalCard);
        classPresenterSelector.addClassPresenter(HorizontalExpandMetadataSmallListRow.class, horizontalCardExpand);
        classPresenterSelector.addClassPresenter(HorizontalNoMetadataSmallListRow.class, horizontalNoMetadata);

        classPresenterSelector.addClassPresenter(HorizontalMetadataMediumListRow.class, horizontalCard_200);
        classPresenterSelector.addClassPresenter(HorizontalExpandMetadataMediumListRow.class, horizontalCardExpand_200);
        classPresenterSelector.addClassPresenter(HorizontalNoMetadataMediumListRow.class, horizontalNoMetadata_200);

        classPresenterSelector.addClassPresenter(HorizontalMetadataLargeListRow.class, horizontalCard_400);
        classPresenterSelector.addClassPresenter(HorizontalExpandMetadataLargeListRow.class, horizontalCardExpand_400);
        classPresenterSelector.addClassPresenter(HorizontalNoMetadataLargeListRow.class, horizontalNoMetadata_400);

        classPresenterSelector.addClassPresenter(VerticalMetadataSmallListRow.class, verticalCard);
        classPresenterSelector.addClassPresenter(VerticalNoMetadataSmallListRow.class, verticalNoMetadata);

        classPresenterSelector.addClassPresenter(VerticalMetadataMediumListRow.class, verticalCard_200);
        classPresenterSelector.addClassPresenter(VerticalNoMetadataMediumListRow.class, verticalNoMetadata_200);

        classPresenterSelector.addClassPresenter(VerticalMetadataLargeListRow.class, verticalCard_400);
        classPresenterSelector.addClassPresenter(VerticalNoMetadataLargeListRow.class, verticalNoMetadata_400);

        classPresenterSelector.addClassPresenter(SquareMetadataSmallListRow.class, squareCard);
        classPresenterSelector.addClassPresenter(SquareNoMetadataSmallListRow.class, squareNoMetadata);

        classPresenterSelector.addClassPresenter(SquareMetadataMediumListRow.class, squareCard_200);
        classPresenterSelector.addClassPresenter(SquareNoMetadataMediumListRow.class, squareNoMetadata_200);

        classPresenterSelector.addClassPresenter(SquareMetadataLargeListRow.class, squareCard_400);
        classPresenterSelector.addClassPresenter(SquareNoMetadataLargeListRow.class, squareNoMetadata_400);
    }

    /**
     * The row subclasses below add no state or behaviour; they exist so the selector, which looks
     * presenters up by class, can tell the styles apart. Their constructors are package-private,
     * so code outside this package obtains these rows through createListRow.
     */
    public static class SquareNoMetadataSmallListRow extends StripeSourcedListRow {
        SquareNoMetadataSmallListRow(HeaderItem header, ObjectAdapter adapter, Stripe stripe) {
            // Passes everything through to StripeSourcedListRow, which derives the row id from the
            // stripe id.
            super(header, adapter, stripe);
        }
    }

    public static class SquareNoMetadataMediumListRow extends StripeSourcedListRow {
        SquareNoMetadataMediumListRow(HeaderItem header, ObjectAdapter adapter, Stripe stripe) {
            super(header, adapter, stripe);
        }
    }

    public static class SquareNoMetadataLargeListRow extends StripeSourcedListRow {
        SquareNoMetadataLargeListRow(HeaderItem header, ObjectAdapter adapter, Stripe stripe) {
            super(header, adapter, stripe);
        }
    }

    /**
     * Used both for always-visible and for focus-only metadata, so its presenter always reserves
     * the normal title height.
     */
    public static class SquareMetadataSmallListRow extends StripeSourcedListRow {
        SquareMetadataSmallListRow(HeaderItem header, ObjectAdapter adapter, Stripe stripe) {
            super(header, adapter, stripe);
        }
    }

    public static class SquareMetadataMediumListRow extends StripeSourcedListRow {
        SquareMetadataMediumListRow(HeaderItem header, ObjectAdapter adapter, Stripe stripe) {
            super(header, adapter, stripe);
        }
    }

    public static class SquareMetadataLargeListRow extends StripeSourcedListRow {
        SquareMetadataLargeListRow(HeaderItem header, ObjectAdapter adapter, Stripe stripe) {
            super(header, adapter, stripe);
        }
    }

    /**
     * Horizontal rows are the only style with three metadata variants, none, normal and expanded,
     * nine classes in all.
     */
    public static class HorizontalNoMetadataSmallListRow extends StripeSourcedListRow {
        HorizontalNoMetadataSmallListRow(HeaderItem header, ObjectAdapter adapter, Stripe stripe) {
            super(header, adapter, stripe);
        }
    }

    public static class HorizontalNoMetadataMediumListRow extends StripeSourcedListRow {
        HorizontalNoMetadataMediumListRow(HeaderItem header, ObjectAdapter adapter, Stripe stripe) {
            super(header, adapter, stripe);
        }
    }

    public static class HorizontalNoMetadataLargeListRow extends StripeSourcedListRow {
        HorizontalNoMetadataLargeListRow(HeaderItem header, ObjectAdapter adapter, Stripe stripe) {
            super(header, adapter, stripe);
        }
    }

    public static class HorizontalMetadataSmallListRow extends StripeSourcedListRow {
        HorizontalMetadataSmallListRow(HeaderItem header, ObjectAdapter adapter, Stripe stripe) {
            super(header, adapter, stripe);
        }
    }

    /**
     * The expanded classes are private, so code outside this helper can hold these rows only as
     * StripeSourcedListRow, yet they are created and registered here like the public ones.
     */
    private static class HorizontalExpandMetadataSmallListRow extends StripeSourcedListRow {
        HorizontalExpandMetadataSmallListRow(HeaderItem header, ObjectAdapter adapter, Stripe stripe) {
            super(header, adapter, stripe);
        }
    }

    public static class HorizontalMetadataMediumListRow extends StripeSourcedListRow {
        HorizontalMetadataMediumListRow(HeaderItem header, ObjectAdapter adapter, Stripe stripe) {
            super(header, adapter, stripe);
        }
    }

    private static class HorizontalExpandMetadataMediumListRow extends StripeSourcedListRow {
        HorizontalExpandMetadataMediumListRow(HeaderItem header, ObjectAdapter adapter, Stripe stripe) {
            super(header, adapter, stripe);
        }
    }

    private static class HorizontalExpandMetadataLargeListRow extends StripeSourcedListRow {
        HorizontalExpandMetadataLargeListRow(HeaderItem header, ObjectAdapter adapter, Stripe stripe) {
            super(header, adapter, stripe);
        }
    }

    public static class HorizontalMetadataLargeListRow extends StripeSourcedListRow {
        HorizontalMetadataLargeListRow(HeaderItem header, ObjectAdapter adapter, Stripe stripe) {
            super(header, adapter, stripe);
        }
    }

    /**
     * Vertical rows are also what unknown item styles produce, since createListRow falls through
     * to them.
     */
    public static class VerticalNoMetadataSmallListRow extends StripeSourcedListRow {
        VerticalNoMetadataSmallListRow(HeaderItem header, ObjectAdapter adapter, Stripe stripe) {
            super(header, adapter, stripe);
        }
    }

    public static class VerticalNoMetadataMediumListRow extends StripeSourcedListRow {
        VerticalNoMetadataMediumListRow(HeaderItem header, ObjectAdapter adapter, Stripe stripe) {
            super(header, adapter, stripe);
        }
    }

    public static class VerticalNoMetadataLargeListRow extends StripeSourcedListRow {
        VerticalNoMetadataLargeListRow(HeaderItem header, ObjectAdapter adapter, Stripe stripe) {
            super(header, adapter, stripe);
        }
    }

    /**
     * Vertical metadata rows, like square ones, have no expanded variant.
     */
    public static class VerticalMetadataSmallListRow extends StripeSourcedListRow {
        VerticalMetadataSmallListRow(HeaderItem header, ObjectAdapter adapter, Stripe stripe) {
            super(header, adapter, stripe);
        }
    }

    public static class VerticalMetadataMediumListRow extends StripeSourcedListRow {
        VerticalMetadataMediumListRow(HeaderItem header, ObjectAdapter adapter, Stripe stripe) {
            super(header, adapter, stripe);
        }
    }

    /**
     * Paired with the LARGE vertical presenter, which reserves the normal title height.
     */
    public static class VerticalMetadataLargeListRow extends StripeSourcedListRow {
        VerticalMetadataLargeListRow(HeaderItem header, ObjectAdapter adapter, Stripe stripe) {
            super(header, adapter, stripe);
        }
    }
}
