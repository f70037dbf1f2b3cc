package com.vallenex.itvfusion.tv.yourtv.player;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import androidx.leanback.widget.PlaybackTransportRowView;

import com.vallenex.itvfusion.tv.yourtv.R;

/**
 * The transport row of the playback controls: it reaches the buttons of the primary and
 * secondary control bars by position, lets its holder decide where focus lands when it enters the
 * row, and tells it when the row goes into or out of seeking (leanback hides the primary control
 * bar while seeking).
 */
public class CustomPlaybackTransportRowView extends PlaybackTransportRowView {

    public interface Callbacks {
        boolean onRequestFocusInDescendants();

        void seekStateChanged(boolean seek);
    }

    private Callbacks callbacks;
    private boolean inSeek;

    public CustomPlaybackTransportRowView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CustomPlaybackTransportRowView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void setCallbacks(Callbacks callbacks) {
        this.callbacks = callbacks;
    }

    public boolean isViewFocusedInControlsRow(int index) {
        View control = getControl(R.id.controls_dock, index);
        return control != null && control.hasFocus();
    }

    public boolean requestFocusInControlsRow(int index) {
        View control = getControl(R.id.controls_dock, index);
        return control != null && control.requestFocus();
    }

    public boolean requestFocusInSecondaryControlsRow(int index) {
        View control = getControl(R.id.secondary_controls_dock, index);
        return control != null && control.requestFocus();
    }

    @Override
    protected boolean onRequestFocusInDescendants(int direction, Rect previouslyFocusedRect) {
        if (callbacks != null && callbacks.onRequestFocusInDescendants()) {
            return true;
        }
        return super.onRequestFocusInDescendants(direction, previouslyFocusedRect);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        View controlBar = getControlBar(R.id.controls_dock);
        boolean seek = controlBar != null && controlBar.getVisibility() == View.GONE;
        if (seek != inSeek) {
            inSeek = seek;
            if (callbacks != null) {
                callbacks.seekStateChanged(seek);
            }
        }
    }

    /** The control bar that leanback puts in the dock. */
    private ViewGroup getControlBar(int dockId) {
        ViewGroup dock = findViewById(dockId);
        View bar = dock != null && dock.getChildCount() > 0 ? dock.getChildAt(0) : null;
        return bar instanceof ViewGroup ? (ViewGroup) bar : null;
    }

    private View getControl(int dockId, int index) {
        ViewGroup bar = getControlBar(dockId);
        return bar != null && index >= 0 && index < bar.getChildCount() ? bar.getChildAt(index) : null;
    }
}
