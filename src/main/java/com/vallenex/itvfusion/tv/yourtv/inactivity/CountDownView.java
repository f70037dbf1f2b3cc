/*
 * Inactivity countdown view with two modes: a fullscreen mode with a circular progress ring and a
 * number, and a background mode with a single plural text line. The caller sets the mode, calls
 * setMaxProgress once, and then calls setProgress with the remaining seconds on each tick.
 * Becoming visible plays a short scale-in or fade-in animation for the active mode.
 */
package com.vallenex.itvfusion.tv.yourtv.inactivity;

import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.vallenex.itvfusion.tv.yourtv.R;

public class CountDownView extends FrameLayout {

	private LinearLayout playbackFullscreenContent;
	private CircularProgressView circularProgressView;
	private TextView countTextView;
	private TextView playbackBackgroundContent;
	private boolean isFullscreenMode;

	public CountDownView(Context context) {
		super(context);
		init();
	}

	public CountDownView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public CountDownView(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		init();
	}

	private void init() {
		View view = inflate(getContext(), R.layout.view_count_down, this);
		playbackFullscreenContent = view.findViewById(R.id.playbackFullscreenContent);
		playbackBackgroundContent = view.findViewById(R.id.playbackBackgroundContent);
		circularProgressView = view.findViewById(R.id.progressView);
		countTextView = view.findViewById(R.id.count);
		// Runs on inflate with isFullscreenMode still false, so a new view starts in
		// background-text mode.
		updateViewsForMode();
	}

	public void setMaxProgress(int maxSeconds) {
		// The ring's max is this seconds value, and the displayed count starts at the full amount.
		circularProgressView.setMax(maxSeconds);
		updateProgress(maxSeconds);
	}

	public void setProgress(int remainingSeconds) {
		// The ring fills as time runs out. With max 10 and 3 seconds left it animates to 7, which
		// is 252 degrees.
		circularProgressView.setProgressAnimated((int) (circularProgressView.getMax() - remainingSeconds));
		updateProgress(remainingSeconds);
	}

	public void setIsFullscreenMode(boolean isFullscreenMode) {
		// Only visibility is switched here, and the newly shown view keeps whatever text it had.
		// Set the mode before the first progress update so the count goes to the view that is
		// visible.
		this.isFullscreenMode = isFullscreenMode;
		updateViewsForMode();
	}

	/**
	 * Only the view for the current mode is updated. The background text uses a plural resource
	 * chosen by the count, with the count passed as its format argument.
	 */
	private void updateProgress(int progress) {
		if(isFullscreenMode) {
			countTextView.setText(String.valueOf(progress));
		} else {
			playbackBackgroundContent.setText(getResources().getQuantityString(R.plurals.stream_saver_playback_will_stop_toast, progress, String.valueOf(progress)));
		}
	}

	private void updateViewsForMode() {
		if(isFullscreenMode) {
			playbackFullscreenContent.setVisibility(VISIBLE);
			playbackBackgroundContent.setVisibility(GONE);
		} else {
			playbackFullscreenContent.setVisibility(GONE);
			playbackBackgroundContent.setVisibility(VISIBLE);
		}
	}

	@Override
	public void setVisibility(int visibility) {
		super.setVisibility(visibility);
		if(visibility == VISIBLE) {
			if(isFullscreenMode) {
				ObjectAnimator scaleAnimator = ObjectAnimator.ofPropertyValuesHolder(circularProgressView,
						PropertyValuesHolder.ofFloat(SCALE_X, 0.5f, 1f),
						PropertyValuesHolder.ofFloat(SCALE_Y, 0.5f, 1f)
				);
				scaleAnimator.setDuration(400);
				scaleAnimator.start();
			} else {
				ObjectAnimator fadeAnimator = ObjectAnimator.ofFloat(playbackBackgroundContent, ALPHA, 0.6f, 1f);
				fadeAnimator.setDuration(400);
				fadeAnimator.start();
			}
		}
	}

}
