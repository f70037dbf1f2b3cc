// Stand-in (merged into leanback 1.0.0's VerticalGridPresenter.ViewHolder by stubs/leanback/LeanbackPatch.java): the
// getter of the patched leanback that widget/CustomVerticalGridPresenter calls.
package androidx.leanback.widget;

abstract class VerticalGridViewHolderPatch extends VerticalGridPresenter.ViewHolder {

    VerticalGridViewHolderPatch(VerticalGridView gridView) {
        super(gridView);
    }

    /** The adapter that binds the grid's items. */
    public ItemBridgeAdapter getItemBridgeAdapter() {
        return mItemBridgeAdapter;
    }
}
