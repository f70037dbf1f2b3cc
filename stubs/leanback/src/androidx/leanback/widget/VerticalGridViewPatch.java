// Stand-in (merged into leanback 1.0.0's VerticalGridView by stubs/leanback/LeanbackPatch.java): the members of the
// patched leanback that the app calls on a vertical grid (CustomVerticalGridView, ondemand/VodFiltersFragment).
package androidx.leanback.widget;

import android.content.Context;
import android.util.AttributeSet;

import androidx.recyclerview.widget.RecyclerView;

class VerticalGridViewPatch extends VerticalGridView {

    /**
     * With customLayout the grid is laid out by CustomGridLayoutManager, which lets a short list shrink to its items'
     * height; the grid's attributes are then read again onto that layout manager.
     */
    public VerticalGridViewPatch(Context context, AttributeSet attrs, int defStyle, boolean customLayout) {
        super(context, attrs, defStyle);
        if (customLayout) {
            mLayoutManager = new CustomGridLayoutManager(this);
            setLayoutManager(mLayoutManager);
            mLayoutManager.setOrientation(RecyclerView.VERTICAL);
            initAttributes(context, attrs);
        }
    }

    /** False keeps item changes from running predictive (pre-layout) animations. */
    public void setSupportsPredictiveItemAnimations(boolean supports) {
        ((GridLayoutManagerPatch) mLayoutManager).setSupportsPredictiveItemAnimations(supports);
    }
}
