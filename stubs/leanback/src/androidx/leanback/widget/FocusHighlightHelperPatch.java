// Stand-in (merged into leanback 1.0.0's FocusHighlightHelper by stubs/leanback/LeanbackPatch.java): the members of the
// patched leanback that widget/CustomListRowPresenter and widget/CustomVerticalGridPresenter call.
package androidx.leanback.widget;

@SuppressWarnings("deprecation")
abstract class FocusHighlightHelperPatch extends FocusHighlightHelper {
    public static final int ZOOM_FACTOR_NONE = FocusHighlight.ZOOM_FACTOR_NONE;
    public static final int ZOOM_FACTOR_SMALL = FocusHighlight.ZOOM_FACTOR_SMALL;
    public static final int ZOOM_FACTOR_MEDIUM = FocusHighlight.ZOOM_FACTOR_MEDIUM;
    public static final int ZOOM_FACTOR_LARGE = FocusHighlight.ZOOM_FACTOR_LARGE;
    public static final int ZOOM_FACTOR_XSMALL = FocusHighlight.ZOOM_FACTOR_XSMALL;

    /** As setupBrowseItemFocusHighlight, with the focused item scaled by the given factor instead of a preset one. */
    public static void setupBrowseItemFocusHighlightCustom(ItemBridgeAdapter adapter, float zoom, boolean useDimmer) {
        FocusHighlightHelper.BrowseItemFocusHighlight highlight =
                new FocusHighlightHelper.BrowseItemFocusHighlight(FocusHighlight.ZOOM_FACTOR_NONE, useDimmer);
        ((BrowseItemFocusHighlightPatch) highlight).mCustomScale = zoom;
        adapter.setFocusHighlight(highlight);
    }
}
