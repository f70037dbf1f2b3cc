// Stand-in (merged into leanback 1.0.0's BrowseSupportFragment by stubs/leanback/LeanbackPatch.java, which also widens
// startHeadersTransitionInternal, setSelection and createMainFragment): the members of the patched leanback that home/HomeFragment calls.
package androidx.leanback.app;

import android.graphics.Rect;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.leanback.widget.BrowseFrameLayout;
import androidx.leanback.widget.ListRow;
import androidx.leanback.widget.ObjectAdapter;
import androidx.leanback.widget.PageRow;
import androidx.leanback.widget.Row;
import androidx.leanback.widget.RowHeaderPresenter;

abstract class BrowseSupportFragmentPatch extends BrowseSupportFragment {
    private boolean mKeepBrowseContainerFocussedOnce;

    /** A header click goes here first; true means it was handled, and the default (closing the headers) is skipped. */
    protected boolean dispatchHeaderClick(Row row) {
        return false;
    }

    /** The fragment that the main container shows now. */
    public Fragment getCurrentMainFragment() {
        return mMainFragment;
    }

    /**
     * Shows the given fragment in the main container in place of the selected row's page, with the given title. The
     * next row selection builds its page again.
     */
    public void setCustomMainFragment(Fragment fragment, CharSequence title) {
        mMainFragment = fragment;
        mPageRow = null;
        mIsPageRow = true;
        if (fragment instanceof MainFragmentAdapterProvider) {
            setMainFragmentAdapter();
        } else {
            mMainFragmentAdapter = new MainFragmentAdapter<>(fragment);
            mMainFragmentAdapter.setFragmentHost(new FragmentHostImpl());
            setMainFragmentRowsAdapter(null);
        }
        swapToMainFragment();
        expandMainFragment(!(mCanShowHeaders && mShowingHeaders));
        setTitle(title);
    }

    /**
     * Selecting a page row other than the one shown (or any, while a custom main fragment shows) asks the page factory
     * for its page; a factory that answers null keeps the page shown (the app's does for the row whose page shows, when
     * a refreshed menu holds a new object for it). A row that is neither a page row nor a list row (a menu row that
     * acts when clicked) has no page: selecting it keeps the page shown.
     */
    @Override
    boolean createMainFragment(ObjectAdapter adapter, int position) {
        Object item = adapter != null && position >= 0 && position < adapter.size() ? adapter.get(position) : null;
        if (mCanShowHeaders && mMainFragment != null && item instanceof Row && !(item instanceof PageRow)
                && !(item instanceof ListRow)) {
            return false;
        }
        if (!mCanShowHeaders || !mIsPageRow || mMainFragment == null || !(item instanceof PageRow) || item == mPageRow) {
            return super.createMainFragment(adapter, position);
        }
        Fragment page = getMainFragmentRegistry().createFragment(item);
        mPageRow = item;
        if (page == null) {
            return false;
        }
        mMainFragment = page;
        setMainFragmentAdapter();
        return true;
    }

    /** The main fragment's rows line up this many pixels from the top, in place of the browse frame's own offset. */
    public void setMainFragmentCustomAlignment(int alignment) {
        if (mMainFragmentAdapter != null) {
            mMainFragmentAdapter.setAlignment(alignment);
        }
    }

    /** The view that takes focus when focus enters the browse frame while the headers show; null for the headers. */
    public View getCustomViewToFocusOnShowHeader() {
        return null;
    }

    /**
     * While set, focus that lands in the hidden headers goes back to the main container instead of opening them; it
     * ends with the first focus that settles, or when the headers are opened on purpose.
     */
    public void setKeepBrowseContainerFocussedOnce(boolean keep) {
        mKeepBrowseContainerFocussedOnce = keep;
    }

    @Override
    public void startHeadersTransitionInternal(boolean withHeaders) {
        if (withHeaders) {
            mKeepBrowseContainerFocussedOnce = false;
        }
        super.startHeadersTransitionInternal(withHeaders);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = super.onCreateView(inflater, container, savedInstanceState);
        final HeadersSupportFragment.OnHeaderClickedListener headerClicked = mHeaderClickedListener;
        if (mHeadersSupportFragment != null) {
            mHeadersSupportFragment.setOnHeaderClickedListener(new HeadersSupportFragment.OnHeaderClickedListener() {
                @Override
                public void onHeaderClicked(RowHeaderPresenter.ViewHolder viewHolder, Row row) {
                    if (!dispatchHeaderClick(row)) {
                        headerClicked.onHeaderClicked(viewHolder, row);
                    }
                }
            });
        }
        final BrowseFrameLayout.OnChildFocusListener childFocus = mOnChildFocusListener;
        mBrowseFrame.setOnChildFocusListener(new BrowseFrameLayout.OnChildFocusListener() {
            @Override
            public boolean onRequestFocusInDescendants(int direction, Rect previouslyFocusedRect) {
                View custom = mCanShowHeaders && mShowingHeaders ? getCustomViewToFocusOnShowHeader() : null;
                if (custom != null && custom.requestFocus()) {
                    return true;
                }
                return childFocus.onRequestFocusInDescendants(direction, previouslyFocusedRect);
            }

            @Override
            public void onRequestChildFocus(View child, View focused) {
                if (mKeepBrowseContainerFocussedOnce) {
                    mKeepBrowseContainerFocussedOnce = false;
                    View main = mMainFragment != null ? mMainFragment.getView() : null;
                    if (!mShowingHeaders && main != null && holdsHeaders(child)) {
                        main.requestFocus();
                        return;
                    }
                }
                childFocus.onRequestChildFocus(child, focused);
            }
        });
        return root;
    }

    boolean holdsHeaders(View child) {
        View view = mHeadersSupportFragment != null ? mHeadersSupportFragment.getView() : null;
        while (view != null && view != child) {
            view = view.getParent() instanceof View ? (View) view.getParent() : null;
        }
        return view != null;
    }
}
