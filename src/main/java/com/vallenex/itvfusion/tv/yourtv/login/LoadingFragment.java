/*
 * Shows a loading screen with an optional logo, or just a small indicator, in an activity's
 * container, and finds it again by tag. The static helpers add it only when no fragment with that
 * tag exists yet, remove it by tag, and can also pop the back stack. Both use
 * commitAllowingStateLoss, so they do not throw after the activity has saved its state. The flags
 * travel in the arguments bundle and are read back in onCreateView.
 */
package com.vallenex.itvfusion.tv.yourtv.login;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import com.vallenex.itvfusion.tv.yourtv.AndroidTvApp;
import com.vallenex.itvfusion.tv.yourtv.R;

/**
 * Displays a loading indicator, optionally with the logo.
 */
public class LoadingFragment extends Fragment {

    public static final String TAG = "LoadingFragment";
    /**
     * Read once, when the class loads, from the application instance's resources, so that instance
     * must already exist.
     */
    public static final int LOADING_TIMEOUT = AndroidTvApp.getInstance().getResources().getInteger(R.integer.auto_hide_spinner_ms);
    public static final int INITIAL_DELAY = 750;

    private static final String SHOW_LOGO = "show_logo";
    private static final String SMALL_INDICATOR = "small_indicator";


    /**
     * Uses the full loading layout rather than the small indicator.
     */
    public static LoadingFragment newInstance(boolean showLogo) {
        return newInstance(showLogo, false);
    }

    public static LoadingFragment newInstance(boolean showLogo, boolean smallIndicator) {
        LoadingFragment fragment = new LoadingFragment();
        Bundle args = new Bundle();
        args.putBoolean(SHOW_LOGO, showLogo);
        args.putBoolean(SMALL_INDICATOR, smallIndicator);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Replace removes whatever the container currently holds. This helper always creates the
     * fragment without the logo.
     */
    public static void showLoadingFragment(FragmentActivity activity, String tag, int container, boolean smallIndicator) {
        if (!isLoadingShowing(activity, tag)) {
            activity.getSupportFragmentManager().beginTransaction()
                    .replace(container, LoadingFragment.newInstance(false, smallIndicator), tag)
                    .commitAllowingStateLoss();
        }
    }

    /**
     * A null activity or a missing tag does nothing. The back stack is popped only after a
     * removal, as a separate asynchronous operation.
     */
    public static void hideLoadingFragment(FragmentActivity activity, String tag, boolean popIt) {
        if (activity != null) {
            FragmentManager fm = activity.getSupportFragmentManager();
            Fragment loadingFragment = fm.findFragmentByTag(tag);
            if (loadingFragment != null) {
                fm.beginTransaction().remove(loadingFragment).commitAllowingStateLoss();
                if (popIt) {
                    fm.popBackStack();
                }
            }
        }
    }

    public static boolean isLoadingShowing(FragmentActivity activity, String tag) {
        return activity != null && isShowing(activity.getSupportFragmentManager(), tag);
    }

    /**
     * Checks for a fragment under the class's default TAG.
     */
    public static boolean isShowing(FragmentManager fm) {
        return isShowing(fm, TAG);
    }

    public static boolean isShowing(FragmentManager fm, String tag) {
        return fm != null && fm.findFragmentByTag(tag) != null;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The arguments must have been set through newInstance, or getArguments returns null here.
        boolean smallIndicator = getArguments().getBoolean(SMALL_INDICATOR);
        View view = inflater.inflate(smallIndicator ? R.layout.loading_indicator : R.layout.fragment_loading, container, false);
        if (!smallIndicator) {
            // The true default applies only when the key is missing, but newInstance always writes
            // it.
            boolean showLogo = getArguments().getBoolean(SHOW_LOGO, true);
            ImageView tvLogoView = view.findViewById(R.id.logo);
            tvLogoView.setVisibility(showLogo ? View.VISIBLE : View.GONE);

            ProgressBar progressBar = view.findViewById(R.id.loading_progress);
            progressBar.setIndeterminateTintList(ContextCompat.getColorStateList(getContext(), R.color.loading_spinner_color));
        }
        return view;
    }
}
