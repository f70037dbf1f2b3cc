// Stand-in (merged into leanback 1.0.0's GridLayoutManager by stubs/leanback/LeanbackPatch.java): the members of the
// patched leanback that the app calls on a grid's layout manager (ondemand/VodFiltersFragment, VerticalGridViewPatch).
package androidx.leanback.widget;

import android.view.ViewGroup;

abstract class GridLayoutManagerPatch extends GridLayoutManager {
    private boolean mNoPredictiveItemAnimations;
    private boolean mUseNegativeMarginTop;
    private int mMarginTop;

    GridLayoutManagerPatch(BaseGridView baseGridView) {
        super(baseGridView);
    }

    @Override
    public boolean supportsPredictiveItemAnimations() {
        return !mNoPredictiveItemAnimations && super.supportsPredictiveItemAnimations();
    }

    void setSupportsPredictiveItemAnimations(boolean supports) {
        mNoPredictiveItemAnimations = !supports;
    }

    /** Lets setMarginTop pull the grid up, e.g. under a title that overlaps its first row. */
    public void setUseNegativeMarginTop(boolean use) {
        mUseNegativeMarginTop = use;
        applyMarginTop();
    }

    /** The grid's top margin in its parent; a negative one applies only after setUseNegativeMarginTop(true). */
    public void setMarginTop(int marginTop) {
        mMarginTop = marginTop;
        applyMarginTop();
    }

    private void applyMarginTop() {
        ViewGroup.LayoutParams params = mBaseGridView.getLayoutParams();
        if (params instanceof ViewGroup.MarginLayoutParams) {
            ((ViewGroup.MarginLayoutParams) params).topMargin =
                    mUseNegativeMarginTop ? mMarginTop : Math.max(0, mMarginTop);
            mBaseGridView.setLayoutParams(params);
        }
    }
}
