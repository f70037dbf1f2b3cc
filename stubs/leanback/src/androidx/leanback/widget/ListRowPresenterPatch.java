// Stand-in (merged into leanback 1.0.0's ListRowPresenter by stubs/leanback/LeanbackPatch.java): the patched leanback's
// hover card of a row that is selected while not expanded (home's storefront rows beside the navigation headers).
package androidx.leanback.widget;

import android.view.View;
import android.view.ViewGroup;

class ListRowPresenterPatch extends ListRowPresenter {

    /** A selected row that is not expanded has no hover card yet (1.0.0 sets it up on expanding): it gets one first. */
    @Override
    void selectChildView(ViewHolder rowViewHolder, View view, boolean fireEvent) {
        if (view != null && rowViewHolder.mSelected && !rowViewHolder.mExpanded && getHoverCardPresenterSelector() != null) {
            rowViewHolder.mHoverCardViewSwitcher.init((ViewGroup) rowViewHolder.view, getHoverCardPresenterSelector());
        }
        super.selectChildView(rowViewHolder, view, fireEvent);
    }
}
