/*
 * Hosts either a single main fragment or a right-side fragment beside a left panel with title and
 * breadcrumb text. Fragments to host are registered before the view exists and kept only through
 * weak references; onCreateView then places them with child fragment transactions, and the main
 * fragment takes precedence and hides the left/right layout. Focus searches are kept inside the
 * root so D-pad moves cannot leave the container. Static helpers find the instance in an activity
 * by TAG, which callers must use when adding it.
 */
package com.vallenex.itvfusion.tv.yourtv;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.view.FocusFinder;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.ColorRes;
import androidx.annotation.Nullable;
import androidx.annotation.StringRes;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.leanback.widget.BrowseFrameLayout;

import com.vallenex.android.utils.ItvLog;
import com.vallenex.itvfusion.tv.yourtv.player.SubtitleSelectFragment;

import java.lang.ref.WeakReference;

public class GuidanceContainerFragment extends Fragment {

    /**
     * Weak references let registered fragments be collected if nothing else holds them; a cleared
     * reference yields null and the transaction is skipped.
     */
    private WeakReference<Fragment> rightContainerFragmentInstWeak;
    private WeakReference<Fragment> mainContainerFragmentInstWeak;

    private TextView guidanceTitle;
    private TextView guidanceBreadcrumb;
    private View leftContainer;
    private View rightContainer;
    private ViewGroup leftRightContainer;
    /**
     * String resource saved by setGuidanceTitleString and applied in onCreateView; -1 means no
     * pending title.
     */
    private int mTitle = -1;
    /**
     * Tag given to whichever fragment is placed by a transaction, shared by the main and right
     * containers.
     */
    private String mTag;
    private boolean useLeftContainerTransparentBackground;

    public static final String TAG = "GuidanceContainerFragment";

    public GuidanceContainerFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, Bundle savedInstanceState) {
        final BrowseFrameLayout rootView = (BrowseFrameLayout) inflater.inflate(R.layout.guidance_container, container, false);
        rootView.setOnFocusSearchListener(new BrowseFrameLayout.OnFocusSearchListener() {
            @Override
            public View onFocusSearch(View focused, int direction) {

                // The search is limited to this root, and when nothing is found the current view
                // keeps focus, so focus never moves outside the container.
                View view = FocusFinder.getInstance().findNextFocus(rootView, focused, direction);

                if (view != null) {
                    return view;
                }

                return focused;
            }
        });

        leftRightContainer = rootView.findViewById(R.id.left_right_container);
        guidanceTitle = rootView.findViewById(R.id.guidance_container_title);
        guidanceBreadcrumb = rootView.findViewById(R.id.guidance_container_breadcrumb);
        leftContainer = rootView.findViewById(R.id.guidance_left_container);
        rightContainer = rootView.findViewById(R.id.guidance_right_container);

        if (mTitle != -1) {
            guidanceTitle.setText(mTitle);
        }

        if (mainContainerFragmentInstWeak != null) {
            setMainContainerFragment(mainContainerFragmentInstWeak.get());
        } else if (rightContainerFragmentInstWeak != null) {
            setRightContainerFragment(rightContainerFragmentInstWeak.get());
        }

        if (useLeftContainerTransparentBackground) {
            leftContainer.setBackgroundColor(Color.TRANSPARENT);
        }

        return rootView;
    }

    public void setUseLeftContainerTransparentBackground(boolean useLeftContainerTransparentBackground) {
        this.useLeftContainerTransparentBackground = useLeftContainerTransparentBackground;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    @Override
    public void onResume() {
        super.onResume();
        onResumeActions();
    }

    /**
     * Returns whether the root or a descendant took focus; false when there is no view yet.
     */
    public boolean onResumeActions() {
        View view = getView();
        if (view != null) {
            return view.requestFocus(View.FOCUS_FORWARD);
        }

        return false;
    }

    /**
     * Hiding the left/right layout leaves only the main container visible.
     */
    private void setMainContainerFragment(Fragment mainContainerFragment) {
        FragmentManager fragmentManager = getChildFragmentManager();
        if (fragmentManager != null && mainContainerFragment != null) {
            leftRightContainer.setVisibility(View.GONE);
            fragmentManager.beginTransaction()
                    .replace(R.id.main_container, mainContainerFragment, mTag).commit();
        }
    }

    /**
     * The view fields used here are assigned in onCreateView, so direct calls belong after view
     * creation.
     */
    public final void setRightContainerFragment(Fragment rightContainerFragment) {
        if (rightContainerFragment instanceof SubtitleSelectFragment) {
            rightContainer.setPadding(0, 0, 0, 0);
        }

        FragmentManager fragmentManager = getChildFragmentManager();
        if (fragmentManager != null && rightContainerFragment != null) {
            fragmentManager.beginTransaction()
                    .replace(R.id.guidance_right_container, rightContainerFragment, mTag).commit();
        }
    }

    public Fragment getRightContainerFragment() {
        return getChildFragmentManager().findFragmentById(R.id.guidance_right_container);
    }

    /**
     * The tag is stored first because the transaction reads mTag.
     */
    public final void setRightContainerFragment(Fragment rightContainerFragment, String tag) {
        mTag = tag;
        setRightContainerFragment(rightContainerFragment);
    }

    /**
     * guidanceTitle is set only in onCreateView; before that, setGuidanceTitleString is the
     * deferred variant.
     */
    public final void setGuidanceTitle(CharSequence title) {
        guidanceTitle.setText(title);
    }

    public final void setGuidanceTitle(@StringRes int title) {
        guidanceTitle.setText(title);
    }

    public final void setGuidanceTitleString(@StringRes int title) {
        mTitle = title;
    }

    public final void setGuidanceBreadcrumb(CharSequence title) {
        guidanceBreadcrumb.setText(title);
    }

    public final void setGuidanceBreadcrumb(@StringRes int title) {
        guidanceBreadcrumb.setText(title);
    }

    public final void setLeftContainerBackground(@ColorRes int color) {
        leftContainer.setBackgroundColor(getColor(color));
    }

    private int getColor(@ColorRes int color) {
        // Without a view there is no context for resolving the resource, so white is returned
        // instead.
        return getView() != null ? ContextCompat.getColor(getView().getContext(), color) : Color.WHITE;
    }

    public final void setRightContainerBackground(@ColorRes int color) {
        rightContainer.setBackgroundColor(getColor(color));
    }

    /**
     * The tag is applied when onCreateView places the fragment, so the order of these two
     * assignments does not matter.
     */
    public void setRightContainerFragmentInst(Fragment rightContainerFragmentInst, String tag) {
        setRightContainerFragmentInst(rightContainerFragmentInst);
        mTag = tag;
    }

    public void setRightContainerFragmentInst(Fragment rightContainerFragmentInst) {
        this.rightContainerFragmentInstWeak = new WeakReference<>(rightContainerFragmentInst);
    }

    public void setMainContainerFragmentInst(Fragment mainContainerFragmentInst) {
        this.mainContainerFragmentInstWeak = new WeakReference<>(mainContainerFragmentInst);
    }

    public Fragment getMainContainerFragmentInst() {
        WeakReference<Fragment> mainFragment = mainContainerFragmentInstWeak;
        return mainFragment != null ? mainFragment.get() : null;
    }

    /**
     * Returns true only when an instance was found by TAG and the back stack was popped.
     */
    public static boolean removeInstance(FragmentActivity activity) {
        FragmentManager fragmentManager = activity.getSupportFragmentManager();
        GuidanceContainerFragment containerFragment = getInstance(fragmentManager);
        if (containerFragment != null) {
            // Pops the activity back stack entry that holds the container fragment
            fragmentManager.popBackStack();
            return true;
        }

        return false;
    }

    public static GuidanceContainerFragment getInstance(FragmentManager fragmentManager) {
        return (GuidanceContainerFragment) fragmentManager.findFragmentByTag(TAG);
    }

    /**
     * Logs a left D-pad press while the container is visible but returns false on every path, so
     * the event is never consumed here.
     */
    public static boolean handleKeyEventsOnSelectionVisible(FragmentActivity activity, KeyEvent keyEvent) {
        GuidanceContainerFragment fragmentInst = getInstance(activity.getSupportFragmentManager());
        if (keyEvent.getKeyCode() == KeyEvent.KEYCODE_DPAD_LEFT) {
            if (fragmentInst != null && fragmentInst.isVisible()) {
                ItvLog.d(TAG, "handleKeyEventsOnSelectionVisible(): true");
            }
        }

        return false;
    }

}
