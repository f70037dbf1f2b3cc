package com.vallenex.itvfusion.tv.yourtv;

import android.view.View;

/**
 * Shows a "more content" indicator for 3 s, hides it, and re-shows it 30 s later. The first scroll
 * hides it for good.
 */
public class VideoDetailsMoreIndicatorHelper {

    private View moreIndicatorView;

    private boolean enabled = AndroidTvApp.getInstance().getResources()
            .getBoolean(R.bool.show_details_screen_more_content_arrows);

    private boolean hasMoreContent;
    private boolean hasContent;

    private Runnable hideRunnable = new Runnable() {
        @Override
        public void run() {
            hide(true);
        }
    };

    private Runnable showRunnable = new Runnable() {
        @Override
        public void run() {
            show(true);
        }
    };

    public void setIndicatorView(View moreIndicatorView) {
        this.moreIndicatorView = moreIndicatorView;
    }

    /**
     * Should be called when the content is scrolled (scroll up or down).
     */
    public void onContentScrolled() {
        // The first scroll hides the indicator and disables it, so every later show or hide is a
        // no-op.
        if (enabled) {
            hide(false);
            enabled = false;
        }
    }

    /**
     * Should be called when more content was loaded (related program(s) was added to details).
     */
    public void setHasMoreContent() {
        // Only the first call shows the indicator.
        if (!hasMoreContent) {
            this.hasMoreContent = true;
            show(true);
        }
    }

    /**
     * Should be called when the details content is added to layout,
     * so the view located below (related rows, cast and crew, etc ...) could be determined.
     */
    public void setHasContent() {
        this.hasContent = true;
    }

    public void onDestroyView() {
        // Pending show/hide callbacks are cancelled only while content is set and the indicator is
        // enabled.
        hide(false);
        moreIndicatorView = null;
    }

    private void show(boolean delayedHide) {
        if (moreIndicatorView != null && hasContent && enabled) {
            // Both pending callbacks are cancelled so only one timer runs at a time.
            moreIndicatorView.removeCallbacks(showRunnable);
            moreIndicatorView.removeCallbacks(hideRunnable);
            moreIndicatorView.setVisibility(View.VISIBLE);
            if (delayedHide) {
                moreIndicatorView.postDelayed(hideRunnable, 3000);
            }
        }
    }

    private void hide(boolean delayedShow) {
        if (moreIndicatorView != null && hasContent && enabled) {
            moreIndicatorView.removeCallbacks(hideRunnable);
            moreIndicatorView.removeCallbacks(showRunnable);
            moreIndicatorView.setVisibility(View.GONE);
            if (delayedShow) {
                // Re-shows after 30000 ms, starting another 3000 ms show/hide cycle until a scroll
                // or view destruction.
                moreIndicatorView.postDelayed(showRunnable, 30000);
            }
        }
    }
}
