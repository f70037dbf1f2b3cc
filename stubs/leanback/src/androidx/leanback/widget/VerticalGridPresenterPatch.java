// Stand-in (merged into leanback 1.0.0's VerticalGridPresenter by stubs/leanback/LeanbackPatch.java): the custom grid
// view of the patched leanback that aicompanion/AiCompanionFragment turns on for its chat list.
package androidx.leanback.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

abstract class VerticalGridPresenterPatch extends VerticalGridPresenter {
    private boolean mUseCustomGridView;

    /** True lays the grid out as CustomVerticalGridView does (CustomGridLayoutManager: a short list shrinks). */
    public void setUseCustomGridView(boolean useCustomGridView) {
        mUseCustomGridView = useCustomGridView;
    }

    @Override
    protected VerticalGridPresenter.ViewHolder createGridViewHolder(ViewGroup parent) {
        if (!mUseCustomGridView) {
            return super.createGridViewHolder(parent);
        }
        // the grid layout of 1.0.0, its VerticalGridView made with the custom layout flag from the same attributes
        Context context = parent.getContext();
        LayoutInflater inflater = LayoutInflater.from(context).cloneInContext(context);
        inflater.setFactory2(new LayoutInflater.Factory2() {
            @Override
            public View onCreateView(View parentView, String name, Context viewContext, AttributeSet attrs) {
                return onCreateView(name, viewContext, attrs);
            }

            @Override
            public View onCreateView(String name, Context viewContext, AttributeSet attrs) {
                return VerticalGridView.class.getName().equals(name)
                        ? new VerticalGridViewPatch(viewContext, attrs, 0, true) : null;
            }
        });
        int layout = context.getResources().getIdentifier("lb_vertical_grid", "layout", context.getPackageName());
        return new VerticalGridPresenter.ViewHolder((VerticalGridView) inflater.inflate(layout, parent, false));
    }
}
