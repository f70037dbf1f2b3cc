// Stand-in (merged into leanback 1.0.0's ListRowPresenter by stubs/leanback/LeanbackPatch.java): the patched leanback's
// selection of a row that is selected while not expanded (home's storefront rows beside the navigation headers).
package androidx.leanback.widget;

import android.view.View;
import android.view.ViewGroup;

class ListRowPresenterPatch extends ListRowPresenter {

    /**
     * A selected row that is not expanded has no hover card yet (1.0.0 sets it up on expanding, and its selection would
     * show a card it has not set up): it gets one first, hidden until the row expands, as 1.0.0 hides it on collapsing.
     */
    @Override
    void selectChildView(ViewHolder rowViewHolder, View view, boolean fireEvent) {
        boolean collapsed = view != null && rowViewHolder.mSelected && !rowViewHolder.mExpanded
                && getHoverCardPresenterSelector() != null;
        if (collapsed) {
            rowViewHolder.mHoverCardViewSwitcher.init((ViewGroup) rowViewHolder.view, getHoverCardPresenterSelector());
        }
        super.selectChildView(rowViewHolder, view, fireEvent);
        if (collapsed) {
            rowViewHolder.mHoverCardViewSwitcher.unselect();
        }
    }
}
