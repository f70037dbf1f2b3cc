/*
 * Shows the current time and a two-line date from an inflated layout, refreshed by a runnable that
 * re-posts itself every second while the view is attached. update rewrites both text views only
 * when the short time string changes, so most ticks do nothing.
 */
package com.vallenex.itvfusion.tv.yourtv.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.widget.LinearLayoutCompat;

import com.vallenex.itvfusion.tv.yourtv.R;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class EpgClockView extends LinearLayoutCompat {

	private TextView time;
	private TextView date;

	private DateFormat timeFormat;
	private DateFormat dateFormat;

	private String lastTime = "";

	public EpgClockView(Context context) {
		super(context);
		init();
	}

	public EpgClockView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public EpgClockView(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		init();
	}

	private void init() {

		setOrientation(HORIZONTAL);
		View rootView = inflate(getContext(), R.layout.view_epg_clock, this);
		time = (TextView) rootView.findViewById(R.id.time);
		date = (TextView) rootView.findViewById(R.id.date);

		timeFormat = DateFormat.getTimeInstance(DateFormat.SHORT);
		// The line break puts the weekday above the month and day.
		dateFormat = new SimpleDateFormat("EEE\nMMM dd", Locale.getDefault());

		update();
		startRepeatingUpdate();
	}

	private Runnable updateRunnable = new Runnable() {
		@Override
		public void run() {
			update();
			startRepeatingUpdate();
		}
	};

	private void update() {

		Date now = new Date();
		String timeString = timeFormat.format(now);
		// The date is refreshed together with the time, so it changes on the first tick whose time
		// string differs.
		if (!lastTime.equals(timeString)) {
			lastTime = timeString;

			time.setText(timeFormat.format(now));
			date.setText(dateFormat.format(now));
		}

	}

	private void startRepeatingUpdate() {
		// Removing any pending run first keeps a single callback queued, even though both init and
		// onAttachedToWindow start the cycle.
		stopRepeatingUpdate();
		postDelayed(updateRunnable, 1000);
	}

	private void stopRepeatingUpdate() {
		removeCallbacks(updateRunnable);
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		update();
		startRepeatingUpdate();
	}

	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		stopRepeatingUpdate();
	}
}
