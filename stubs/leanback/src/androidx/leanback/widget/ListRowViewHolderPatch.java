// Stand-in (merged into leanback 1.0.0's ListRowPresenter.ViewHolder by stubs/leanback/LeanbackPatch.java): the padding
// getters of the patched leanback that widget/CustomListRowPresenter calls.
package androidx.leanback.widget;

import android.view.View;

abstract class ListRowViewHolderPatch extends ListRowPresenter.ViewHolder {

    ListRowViewHolderPatch(View rootView, HorizontalGridView gridView, ListRowPresenter presenter) {
        super(rootView, gridView, presenter);
    }

    /** The grid's left padding as the row was created. */
    public int getPaddingLeft() {
        return mPaddingLeft;
    }

    /** The grid's right padding as the row was created. */
    public int getPaddingRight() {
        return mPaddingRight;
    }
}
