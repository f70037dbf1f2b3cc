/*
 * The countdown runnable is posted on a main-thread handler. Each tick rewrites the count label
 * and posts itself again until remainingMillis reaches zero. onResume restarts the countdown and
 * onPause stops it, so it only ticks while the panel is resumed. newInstance stores the next
 * content, the current playable, the time left and the idle flag in plain fields. Play, see
 * details and a countdown that ends by starting playback all finish in dismiss, which asks the
 * parent PlaybackFragment to remove the panel.
 */
package com.vallenex.itvfusion.tv.yourtv.player;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.vallenex.android.backoffice.vod.BingeObject;
import com.vallenex.android.interfaces.CommonInfo;
import com.vallenex.android.interfaces.PlayMode;
import com.vallenex.android.interfaces.Playable;
import com.vallenex.itvfusion.tv.yourtv.R;
import com.vallenex.itvfusion.tv.yourtv.SingleActivity;

/**
 * The "what plays next" panel over the end of a playback: the next content with a countdown of
 * the time the current one has left. Play starts the next content at once, see details opens its
 * details; when the countdown ends the next episode of a series starts, unless the user has been
 * idle too long.
 */
public class BingeFragment extends Fragment {

    /**
     * Bound to the main looper, so every tick runs on the UI thread and may touch countView.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private BingeObject binge;
    private Playable current;
    /**
     * Time left in milliseconds, lowered by each tick. It keeps its value across a pause, so a
     * resume continues from there.
     */
    private long remainingMillis;
    /**
     * When true, the end of the countdown leaves the panel shown instead of starting the next
     * content.
     */
    private boolean isUserIdle;
    private TextView countView;

    private final Runnable countdown = new Runnable() {
        @Override
        public void run() {
            // At zero no further tick is posted. Playback starts only for consecutive content with
            // a user who isn't idle.
            if (remainingMillis <= 0) {
                if (binge.isConsecutive() && !isUserIdle) {
                    playNext();
                }
                return;
            }
            // Seconds are rounded up: 2500 ms shows (2500 + 999) / 1000 = 3, and 1 ms still shows
            // 1.
            countView.setText(getString(R.string.binge_lbl_next_in, (int) ((remainingMillis + 999) / 1000)));
            // The last tick is shortened to what is left. 2500 ms shows 3, 2, 1 after waits of
            // 1000, 1000 and 500 ms, then reaches zero.
            long tick = Math.min(1000, remainingMillis);
            remainingMillis -= tick;
            handler.postDelayed(this, tick);
        }
    };

    /**
     * remainingTime is in milliseconds.
     */
    public static BingeFragment newInstance(BingeObject binge, Playable current, long remainingTime, boolean isUserIdle) {
        BingeFragment fragment = new BingeFragment();
        fragment.binge = binge;
        fragment.current = current;
        fragment.remainingMillis = remainingTime;
        fragment.isUserIdle = isUserIdle;
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_binge, container, false);
        // With no next content the title is set to null and the details button only dismisses.
        CommonInfo next = binge.getPlayableObject();
        ((TextView) root.findViewById(R.id.title)).setText(next != null ? next.getTitle() : null);
        ImageView image = root.findViewById(R.id.image);
        // The image is made visible only when the binge has a bitmap. Otherwise it keeps the
        // layout's visibility.
        if (binge.getBitmap() != null) {
            image.setImageBitmap(binge.getBitmap());
            image.setVisibility(View.VISIBLE);
        }
        countView = root.findViewById(R.id.count);
        root.findViewById(R.id.play_btn).setOnClickListener(v -> playNext());
        root.findViewById(R.id.button).setOnClickListener(v -> {
            // Details open only when the host is a SingleActivity, but the panel is dismissed
            // either way.
            if (next != null && getActivity() instanceof SingleActivity) {
                ((SingleActivity) getActivity()).presentDetails(next, null);
            }
            dismiss();
        });
        return root;
    }

    @Override
    public void onResume() {
        super.onResume();
        View view = getView();
        if (view != null) {
            view.findViewById(R.id.play_btn).requestFocus();
        }
        // Removing before running keeps a resume from leaving two chains of posted ticks.
        handler.removeCallbacks(countdown);
        // Running at once shows the count immediately rather than after the first delay.
        countdown.run();
    }

    @Override
    public void onPause() {
        handler.removeCallbacks(countdown);
        super.onPause();
    }

    private void playNext() {
        // Stopping the countdown first keeps its end from calling playNext a second time.
        handler.removeCallbacks(countdown);
        CommonInfo next = binge.getPlayableObject();
        if (next != null && getActivity() != null) {
            // The next content starts from position 0 in its default play mode.
            SingleActivity.startPlayback(getActivity(), next, 0, PlayMode.getDefault(next));
        }
        dismiss();
    }

    private void dismiss() {
        // Outside a PlaybackFragment nothing removes the panel.
        if (getParentFragment() instanceof PlaybackFragment) {
            ((PlaybackFragment) getParentFragment()).dismissBinge();
        }
    }
}
