/*
 * Inflates view_inapp_pip_controls into a centred horizontal row and gives each direct child the
 * same click listener. That listener passes the clicked child to the callbacks, which tell the
 * buttons apart by the view. The row starts hidden, and changeVisibility reports only real changes
 * of visibility.
 */
package com.vallenex.itvfusion.tv.yourtv.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;

import com.vallenex.itvfusion.tv.yourtv.R;

/**
 * The controls over the in-app picture-in-picture window: put it in the background, stop the
 * playback, or go to full screen. A click hands the button to the callbacks.
 */
public class InappPipControlsView extends LinearLayout {

    public interface Callbacks {
        void onInappPipControlClicked(View view);

        void onVisibilityChanged(boolean isVisible);
    }

    private Callbacks callbacks;

    public InappPipControlsView(Context context) {
        this(context, null);
    }

    public InappPipControlsView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER);
        setBackgroundResource(R.color.common_background_translucent_playback);
        LayoutInflater.from(context).inflate(R.layout.view_inapp_pip_controls, this, true);
        // Only direct children get a listener, so a button nested inside a child layout stays
        // unwired.
        for (int i = 0; i < getChildCount(); i++) {
            getChildAt(i).setOnClickListener(v -> {
                if (callbacks != null) {
                    callbacks.onInappPipControlClicked(v);
                }
            });
        }
        // Starting out GONE means the first changeVisibility(true) counts as a change and is
        // reported.
        setVisibility(View.GONE);
    }

    public void setCallbacks(Callbacks callbacks) {
        this.callbacks = callbacks;
    }

    public boolean isShowing() {
        return getVisibility() == View.VISIBLE;
    }

    public void changeVisibility(boolean visible) {
        // Returning early keeps a repeated call from reporting the same visibility twice.
        if (visible == isShowing()) {
            return;
        }
        setVisibility(visible ? View.VISIBLE : View.GONE);
        if (callbacks != null) {
            callbacks.onVisibilityChanged(visible);
        }
    }
}
