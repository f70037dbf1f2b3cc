// Stand-in (merged into leanback 1.0.0's FocusHighlightHelper.BrowseItemFocusHighlight by
// stubs/leanback/LeanbackPatch.java): the custom scale of FocusHighlightHelper.setupBrowseItemFocusHighlightCustom.
package androidx.leanback.widget;

import android.content.res.Resources;

abstract class BrowseItemFocusHighlightPatch extends FocusHighlightHelper.BrowseItemFocusHighlight {
    /** A positive value replaces the scale of the zoom preset. */
    float mCustomScale;

    BrowseItemFocusHighlightPatch(int zoomIndex, boolean useDimmer) {
        super(zoomIndex, useDimmer);
    }

    @Override
    float getScale(Resources res) {
        return mCustomScale > 0f ? mCustomScale : super.getScale(res);
    }
}
