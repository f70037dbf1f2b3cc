package com.vallenex.itvfusion.tv.yourtv.player;

import android.animation.ValueAnimator;
import android.os.Bundle;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.leanback.app.PlaybackSupportFragment;
import androidx.leanback.app.RowsSupportFragment;
import androidx.leanback.widget.PlaybackSeekUi;
import androidx.leanback.widget.PlaybackSeekDataProvider;
import androidx.leanback.widget.VerticalGridView;

import com.vallenex.itvfusion.tv.yourtv.R;

/**
 * The playback controls fragment over the activity's video surface (R.id.video_surface, which the
 * players size and draw on): it hands the surface's holder events to the glue host's callback,
 * tells its subclass when the user seeks and when the controls row moves in and out (a fraction
 * from 0, hidden, to 1, shown), and shows the controls by itself only when the subclass allows it.
 */
public class VideoFragment extends PlaybackSupportFragment {

    protected SurfaceView mVideoSurface;
    /** The aspect ratio a new player takes over; 0 when none was set. */
    protected float videoAspectRatio;

    private SurfaceHolder.Callback mMediaPlaybackCallback;
    private boolean mSurfaceCreated;
    private ValueAnimator mControlsRowAnimator;
    private float mControlsRowFraction = 1f;

    private final SurfaceHolder.Callback mSurfaceCallback = new SurfaceHolder.Callback() {
        @Override
        public void surfaceCreated(SurfaceHolder holder) {
            mSurfaceCreated = true;
            if (mMediaPlaybackCallback != null) {
                mMediaPlaybackCallback.surfaceCreated(holder);
            }
        }

        @Override
        public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
            if (mMediaPlaybackCallback != null) {
                mMediaPlaybackCallback.surfaceChanged(holder, format, width, height);
            }
        }

        @Override
        public void surfaceDestroyed(SurfaceHolder holder) {
            mSurfaceCreated = false;
            if (mMediaPlaybackCallback != null) {
                mMediaPlaybackCallback.surfaceDestroyed(holder);
            }
        }
    };

    /** Finds the activity's video surface once the activity's views exist. */
    public void onRootViewCreated() {
        FragmentActivity activity = getActivity();
        SurfaceView surface = activity != null ? activity.findViewById(R.id.video_surface) : null;
        if (surface == null || surface == mVideoSurface) {
            return;
        }
        mVideoSurface = surface;
        SurfaceHolder holder = surface.getHolder();
        holder.addCallback(mSurfaceCallback);
        if (holder.getSurface() != null && holder.getSurface().isValid()) {
            mSurfaceCallback.surfaceCreated(holder);
        }
    }

    public SurfaceView getSurfaceView() {
        return mVideoSurface;
    }

    /** The glue host's callback: told of the surface at once when it exists already. */
    public void setSurfaceHolderCallback(SurfaceHolder.Callback callback) {
        mMediaPlaybackCallback = callback;
        if (callback != null && mSurfaceCreated) {
            callback.surfaceCreated(mVideoSurface.getHolder());
        }
    }

    /** The grid of the controls rows, null before the view exists. */
    public VerticalGridView getVerticalGridView() {
        Fragment rows = isAdded() ? getChildFragmentManager().findFragmentById(R.id.playback_controls_dock) : null;
        return rows instanceof RowsSupportFragment ? ((RowsSupportFragment) rows).getVerticalGridView() : null;
    }

    /** Whether the controls may show by themselves (a key or a tickle while they are hidden). */
    public boolean allowAutoShowControlsOverlay() {
        return true;
    }

    @Override
    public void tickle() {
        if (isControlsOverlayVisible() || allowAutoShowControlsOverlay()) {
            super.tickle();
        }
    }

    @Override
    public void showControlsOverlay(boolean runAnimation) {
        boolean wasVisible = isControlsOverlayVisible();
        super.showControlsOverlay(runAnimation);
        if (!wasVisible || mControlsRowFraction < 1f) {
            moveControlsRow(true, runAnimation);
        }
    }

    @Override
    public void hideControlsOverlay(boolean runAnimation) {
        boolean wasVisible = isControlsOverlayVisible();
        super.hideControlsOverlay(runAnimation);
        if (wasVisible || mControlsRowFraction > 0f) {
            moveControlsRow(false, runAnimation);
        }
    }

    private void moveControlsRow(boolean show, boolean animate) {
        if (mControlsRowAnimator != null) {
            mControlsRowAnimator.cancel();
            mControlsRowAnimator = null;
        }
        onControlsRowWillMove(show);
        float target = show ? 1f : 0f;
        if (!animate) {
            mControlsRowFraction = target;
            onControlsRowMoved(target);
            return;
        }
        mControlsRowAnimator = ValueAnimator.ofFloat(mControlsRowFraction, target);
        mControlsRowAnimator.setDuration(getResources().getInteger(android.R.integer.config_shortAnimTime));
        mControlsRowAnimator.addUpdateListener(animation -> {
            mControlsRowFraction = (float) animation.getAnimatedValue();
            onControlsRowMoved(mControlsRowFraction);
        });
        mControlsRowAnimator.start();
    }

    /** The controls row is about to show (true) or hide (false). */
    public void onControlsRowWillMove(boolean willShow) {
    }

    /** Where the controls row is: from 0, hidden, to 1, shown. */
    public void onControlsRowMoved(float fraction) {
    }

    @Override
    public void setPlaybackSeekUiClient(PlaybackSeekUi.Client client) {
        super.setPlaybackSeekUiClient(client == null ? null : new PlaybackSeekUi.Client() {
            @Override
            public boolean isSeekEnabled() {
                return client.isSeekEnabled();
            }

            @Override
            public void onSeekStarted() {
                client.onSeekStarted();
                onUserSeekStarted();
            }

            @Override
            public PlaybackSeekDataProvider getPlaybackSeekDataProvider() {
                return client.getPlaybackSeekDataProvider();
            }

            @Override
            public void onSeekPositionChanged(long pos) {
                client.onSeekPositionChanged(pos);
                onUserSeekPositionChanged(pos);
            }

            @Override
            public void onSeekFinished(boolean cancelled) {
                client.onSeekFinished(cancelled);
                onUserSeekFinished(!cancelled);
            }
        });
    }

    protected void onUserSeekStarted() {
    }

    protected void onUserSeekPositionChanged(long newPositionMs) {
    }

    /** The seek ended: applyPosition is false when it was cancelled. */
    protected void onUserSeekFinished(boolean applyPosition) {
    }

    @Override
    public void onDestroyView() {
        if (mControlsRowAnimator != null) {
            mControlsRowAnimator.cancel();
            mControlsRowAnimator = null;
        }
        if (mVideoSurface != null) {
            mVideoSurface.getHolder().removeCallback(mSurfaceCallback);
            mVideoSurface = null;
        }
        mSurfaceCreated = false;
        super.onDestroyView();
    }
}
