/*
 * Builder makes a themed TextView and holds a gravity, BOTTOM by default; its show builds the
 * Tooltip and shows it at once. Placement comes from position, which measures the text and reads
 * the anchor's window location; updatePosition reruns it while the popup is up. If the anchor is
 * not attached yet, show does nothing and the returned tooltip reports isShowing false.
 */
package com.vallenex.itvfusion.tv.yourtv.widget.tooltip;

import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;
import android.widget.TextView;

/** A short text in a popup beside an anchor view, on the side that its gravity names. */
public class Tooltip {
    private final View anchor;
    private final int gravity;
    private final PopupWindow popup;
    private OnDismissListener onDismissListener;

    private Tooltip(View anchor, TextView content, int gravity) {
        this.anchor = anchor;
        this.gravity = gravity;
        // Not focusable and, below, not touchable, so key and touch input stays with the views
        // beneath.
        popup = new PopupWindow(content, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, false);
        popup.setTouchable(false);
        // The listener field is read at dismiss time, so one set after show still hears the close.
        popup.setOnDismissListener(() -> {
            if (onDismissListener != null) {
                onDismissListener.onDismiss();
            }
        });
    }

    public void setOnDismissListener(OnDismissListener listener) {
        onDismissListener = listener;
    }

    public boolean isShowing() {
        return popup.isShowing();
    }

    public void dismiss() {
        popup.dismiss();
    }

    /** Places the tooltip beside the anchor again, after the anchor moved. */
    public void updatePosition() {
        if (popup.isShowing()) {
            int[] xy = position();
            // -1 for width and height keeps the popup's current size.
            popup.update(xy[0], xy[1], -1, -1);
        }
    }

    private void show() {
        if (anchor.getWindowToken() != null) {
            int[] xy = position();
            popup.showAtLocation(anchor, Gravity.NO_GRAVITY, xy[0], xy[1]);
        }
    }

    /** The window position of the tooltip's top-left corner. */
    private int[] position() {
        View content = popup.getContentView();
        // Measured without limits to get the text's natural size before placing it.
        content.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
        int w = content.getMeasuredWidth();
        int h = content.getMeasuredHeight();
        int[] at = new int[2];
        anchor.getLocationInWindow(at);
        // Centring on the anchor: an anchor at x 100 that is 200 wide, with text 80 wide, gives x
        // 100 + (200 - 80)/2 = 160.
        int centerX = at[0] + (anchor.getWidth() - w) / 2;
        int centerY = at[1] + (anchor.getHeight() - h) / 2;
        // START and END become LEFT or RIGHT by layout direction; only exactly LEFT, RIGHT or TOP
        // get their side, and anything else, such as BOTTOM or TOP|LEFT, places the text below.
        switch (Gravity.getAbsoluteGravity(gravity, anchor.getLayoutDirection()) & (Gravity.HORIZONTAL_GRAVITY_MASK | Gravity.VERTICAL_GRAVITY_MASK)) {
            case Gravity.LEFT:
                return new int[]{at[0] - w, centerY};
            case Gravity.RIGHT:
                return new int[]{at[0] + anchor.getWidth(), centerY};
            case Gravity.TOP:
                return new int[]{centerX, at[1] - h};
            default:
                return new int[]{centerX, at[1] + anchor.getHeight()};
        }
    }

    public static class Builder {
        private final View anchor;
        private final TextView content;
        private int gravity = Gravity.BOTTOM;

        /** The text takes its size, colours and padding from the style. */
        public Builder(View anchor, int styleRes) {
            this.anchor = anchor;
            // The style serves both as the theme and as the default style, so the text takes its
            // attributes from it.
            content = new TextView(new android.view.ContextThemeWrapper(anchor.getContext(), styleRes), null, 0, styleRes);
        }

        public Builder setText(CharSequence text) {
            content.setText(text);
            return this;
        }

        public Builder setGravity(int gravity) {
            this.gravity = gravity;
            return this;
        }

        public Tooltip show() {
            Tooltip tooltip = new Tooltip(anchor, content, gravity);
            tooltip.show();
            return tooltip;
        }
    }
}
