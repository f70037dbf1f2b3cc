/*
 * Shows a fading strip above and below the menu's header list whenever that list has rows hidden
 * past that edge. init builds two linear gradients from the fastlane background colour, and
 * onFinishInflate attaches them to the child views menu_top_gradient and menu_bottom_gradient. It
 * then checks the browse_headers grid once and again on every scroll. Each strip shows only while
 * the first or last item is not fully visible. Building the drawables in the constructor means
 * they already exist when inflation finishes.
 */
package com.vallenex.itvfusion.tv.yourtv.widget;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

import androidx.leanback.widget.GridLayoutManager;
import androidx.leanback.widget.VerticalGridView;
import androidx.recyclerview.widget.RecyclerView;

import com.vallenex.itvfusion.tv.yourtv.R;

public class MainMenuFadingEdgesView extends FrameLayout {

    private View topShadow;
    private View bottomShadow;

    GradientDrawable topShadowDrawable;
    GradientDrawable bottomShadowDrawable;

    public MainMenuFadingEdgesView(Context context) {
        super(context);
        init();
    }

    public MainMenuFadingEdgesView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public MainMenuFadingEdgesView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        int color1 = 0;
        int color2 = getContext().getResources().getColor(R.color.fastlane_background);
        int color3 = 0;

        // With the default top-to-bottom orientation, the top strip fades from the background
        // colour to 0 (transparent) and the bottom strip fades the other way, so each edge blends
        // into the list.
        int[] topColors = new int[]{color2, color3};
        int[] bottomColors = new int[]{color1, color2};

        topShadowDrawable = new GradientDrawable();
        topShadowDrawable.setColors(topColors);
        topShadowDrawable.setGradientType(GradientDrawable.LINEAR_GRADIENT);
        topShadowDrawable.setShape(GradientDrawable.RECTANGLE);

        bottomShadowDrawable = new GradientDrawable();
        bottomShadowDrawable.setColors(bottomColors);
        bottomShadowDrawable.setGradientType(GradientDrawable.LINEAR_GRADIENT);
        bottomShadowDrawable.setShape(GradientDrawable.RECTANGLE);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        topShadow = findViewById(R.id.menu_top_gradient);
        bottomShadow = findViewById(R.id.menu_bottom_gradient);

        topShadow.setBackground(topShadowDrawable);
        bottomShadow.setBackground(bottomShadowDrawable);

        // Both strips start hidden, and the updateShadows call just below decides which one should
        // appear.
        topShadow.setVisibility(GONE);
        bottomShadow.setVisibility(GONE);

        VerticalGridView verticalGridView = (VerticalGridView) findViewById(R.id.browse_headers);
        GridLayoutManager layoutManager = (GridLayoutManager) verticalGridView.getLayoutManager();
        updateShadows(layoutManager);
        verticalGridView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                updateShadows(layoutManager);
            }
        });
    }

    private void updateShadows(GridLayoutManager layoutManager) {
        if (topShadow != null && bottomShadow != null && layoutManager != null) {
            topShadow.setVisibility(layoutManager.isItemFullyVisible(0) ? GONE : VISIBLE);
            // With no items, index 0 is checked, the same item the top strip checks.
            final int lastIndex = layoutManager.getItemCount() > 0 ? layoutManager.getItemCount() - 1 : 0;
            bottomShadow.setVisibility(layoutManager.isItemFullyVisible(lastIndex) ? GONE : VISIBLE);
        }
    }
}
