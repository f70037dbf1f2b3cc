/*
 * Extends the leanback title bar so this view controls whether the title text shows, and keeps the
 * text clear of the search orb and the badge. Each call that can reset the title (component flag
 * updates, a new title or a new badge) reapplies the stored visibility. When that visibility is
 * VISIBLE, a one-shot pre-draw listener sets the text's side margins from the current widths of
 * the orb and badge.
 */
package com.vallenex.itvfusion.tv.yourtv.widget;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.leanback.widget.TitleView;

import com.vallenex.itvfusion.tv.yourtv.R;

public class BadgeTitleView extends TitleView {
    public static final String TAG = "BadgeTitleView";

    private TextView mTextView;
    private ImageView mBadgeView;
    private View leftView, rightView;
    /**
     * Starts INVISIBLE, so the title text stays hidden until showTitle(true) is called.
     */
    private int mTitleVisibility = View.INVISIBLE;
    private boolean useAdditionalTitlePadding;

    public BadgeTitleView(Context context) {
        super(context);
        initViews();
    }

    public BadgeTitleView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews();
    }

    public BadgeTitleView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initViews();
    }

    @Override
    public void updateComponentsVisibility(int flags) {
        super.updateComponentsVisibility(flags);

        // Applied after super so the stored visibility replaces whatever super set on the text.
        updateTitleVisibility();
    }

    @Override
    public void setTitle(CharSequence titleText) {
        super.setTitle(titleText);

        updateTitleVisibility();
    }

    @Override
    public void setBadgeDrawable(Drawable drawable) {
        super.setBadgeDrawable(drawable);

        updateTitleVisibility();
    }

    public void showTitle(boolean showTitle) {
        mTitleVisibility = showTitle ? View.VISIBLE : View.INVISIBLE;

        updateTitleVisibility();
    }

    private void initViews() {
        // These children are inflated by the TitleView constructor, so the lookups only work after
        // super() has run.
        mTextView = (TextView) findViewById(R.id.title_text);
        mBadgeView = (ImageView) findViewById(R.id.title_badge);

        View orbContainer = findViewById(R.id.title_orb);

        Resources res = getContext().getResources();
        // In right-to-left layouts the badge sits on the left and the orb on the right, so the two
        // roles swap.
        if (res.getConfiguration().getLayoutDirection() == View.LAYOUT_DIRECTION_RTL) {
            leftView = mBadgeView;
            rightView = orbContainer;
        } else {
            leftView = orbContainer;
            rightView = mBadgeView;
        }
    }

    private void updateTitleVisibility() {
        int titleVisibility = mTitleVisibility;
        mTextView.setVisibility(titleVisibility);
        if (titleVisibility == View.VISIBLE) {
            // Margins are set at the next pre-draw, when the side views have been measured.
            getViewTreeObserver().addOnPreDrawListener(onPredraw);
        }
    }

    private ViewTreeObserver.OnPreDrawListener onPredraw = new ViewTreeObserver.OnPreDrawListener() {
        @Override
        public boolean onPreDraw() {
            // Removing itself first makes each registration run only once.
            getViewTreeObserver().removeOnPreDrawListener(this);

            // Getting current dimensions
            FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) mTextView.getLayoutParams();

            // A hidden side view keeps whatever margin was set before.
            if (leftView.getVisibility() == View.VISIBLE) {
                if (useAdditionalTitlePadding) {
                    // leftView.getWidth() is created by leftView and rightView paddings while leftView is visible
                    // adding one more padding to get the title in center
                    params.leftMargin = leftView.getWidth() + leftView.getWidth() + BadgeTitleView.this.getPaddingLeft();
                } else {
                    // Example: a 100 px orb with 48 px left padding gives a margin of 148, or 248
                    // with additional padding.
                    params.leftMargin = leftView.getWidth() + BadgeTitleView.this.getPaddingLeft();
                }
            }
            if (rightView.getVisibility() == View.VISIBLE) {
                if (useAdditionalTitlePadding) {
                    // Integer division: 48 px of right padding adds 16.
                    params.rightMargin = rightView.getWidth() + BadgeTitleView.this.getPaddingRight() / 3;
                } else {
                    params.rightMargin = rightView.getWidth();
                }
            }
            mTextView.setLayoutParams(params);

            // Returning false cancels this frame, so the next frame draws with the new margins.
            return false;
        }
    };

    public void setUseAdditionalTitlePadding(boolean use) {
        this.useAdditionalTitlePadding = use;
    }

    public TextView getTextView() { return mTextView; }
}
