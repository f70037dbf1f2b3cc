package com.vallenex.itvfusion.tv.yourtv.widget;

import android.content.Context;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.vallenex.android.ManagerHolder;
import com.vallenex.android.interfaces.CommonInfo;
import com.vallenex.itvfusion.tv.yourtv.R;

/**
 * An error over the full-screen playback: the icon, title, text and buttons that
 * ErrorCodeInfoData gives its code, under the content it happened on. A button hands its id and
 * the error code to the callbacks.
 */
public class FullscreenOverlayInfoView extends FrameLayout {

    public interface Callbacks {
        void onButtonClicked(int buttonId, int tagOrErrorCode);

        /** Whether the overlay is the top screen, and so takes the focus when it shows. */
        boolean checkIfIamOnTop();
    }

    /** The code of the overlay that tells of a lost internet connection. */
    static final int NO_CONNECTION_CODE = 49;

    private final ImageView icon;
    private final TextView label;
    private final TextView title;
    private final TextView message;
    private final Button button1;
    private final Button button2;
    private Callbacks callbacks;
    private View.OnKeyListener onDispatchKeyListener;
    private int errorCode;

    public FullscreenOverlayInfoView(Context context) {
        super(context);
        setBackgroundResource(R.color.common_background_translucent_playback);
        setClickable(true);
        // the focus asked for goes to a button (the overlay itself takes it only without one)
        setDescendantFocusability(FOCUS_AFTER_DESCENDANTS);
        LayoutInflater.from(context).inflate(R.layout.view_fullscreen_overlay_info, this, true);
        icon = findViewById(R.id.icon);
        label = findViewById(R.id.label);
        title = findViewById(R.id.title);
        message = findViewById(R.id.message);
        button1 = findViewById(R.id.button);
        button2 = findViewById(R.id.button2);
        View.OnClickListener onClick = v -> {
            if (callbacks != null) {
                callbacks.onButtonClicked(v.getId(), errorCode);
            }
        };
        button1.setOnClickListener(onClick);
        button2.setOnClickListener(onClick);
    }

    public void setCallbacks(Callbacks callbacks) {
        this.callbacks = callbacks;
    }

    public void setOnDispatchKeyListener(View.OnKeyListener listener) {
        onDispatchKeyListener = listener;
    }

    /**
     * The error of the code, with the player's message, over the content (and the channel lineup
     * it was played from).
     */
    public void setData(CommonInfo video, String channelLineupName, ManagerHolder managers, int errorCode, CharSequence errorMessage) {
        this.errorCode = errorCode;
        ErrorCodeInfoData data = ErrorCodeInfoData.Companion.create(errorCode, errorMessage, getResources());
        icon.setImageDrawable(data.getIcon());
        String videoTitle = video != null ? video.getTitle() : null;
        setText(label, TextUtils.isEmpty(channelLineupName) ? videoTitle
                : TextUtils.isEmpty(videoTitle) ? channelLineupName : channelLineupName + " \u2022 " + videoTitle);
        setText(title, data.getTitle());
        setText(message, data.getDescription());
        setText(button1, data.getButton1Text());
        setText(button2, data.getButton2Text());
    }

    /** The overlay of a lost internet connection. */
    public void bootstrapNoConnectionOverlay() {
        setData(null, null, null, NO_CONNECTION_CODE, null);
        show(true);
    }

    public boolean isShowing() {
        return getVisibility() == View.VISIBLE;
    }

    public void show(boolean animate) {
        fade(this, true, animate);
        if (callbacks == null || callbacks.checkIfIamOnTop()) {
            requestFocus();
        }
    }

    public void hide(boolean animate) {
        fade(this, false, animate);
    }

    /** Shows or hides the view, fading it in or out when animated. */
    static void fade(View view, boolean visible, boolean animate) {
        view.animate().cancel();
        if (visible) {
            view.setVisibility(View.VISIBLE);
            view.setAlpha(animate ? 0f : 1f);
            if (animate) {
                view.animate().alpha(1f);
            }
        } else if (animate) {
            view.animate().alpha(0f).withEndAction(() -> view.setVisibility(View.GONE));
        } else {
            view.setVisibility(View.GONE);
        }
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        if (onDispatchKeyListener != null && onDispatchKeyListener.onKey(this, event.getKeyCode(), event)) {
            return true;
        }
        return super.dispatchKeyEvent(event);
    }

    private static void setText(TextView view, CharSequence text) {
        view.setText(text);
        view.setVisibility(TextUtils.isEmpty(text) ? View.GONE : View.VISIBLE);
    }
}
