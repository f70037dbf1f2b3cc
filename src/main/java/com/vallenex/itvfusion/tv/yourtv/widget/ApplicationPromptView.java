/*
 * Inflates the prompt bar from view_application_prompt and wires its two buttons. setData has to
 * run before a launch click can open anything: it keeps the activity, builds the application link
 * from the content and the pair's library item and event, and names the item on the launch button.
 * A launch click hides the bar at once, starts the application, then tells the listener. A dismiss
 * click fades the bar out and reports a lock, leaving the lock's timing to the listener. show and
 * hide share the fade of FullscreenOverlayInfoView.
 */
package com.vallenex.itvfusion.tv.yourtv.widget;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import androidx.core.util.Pair;

import com.vallenex.android.AppLibraryItem;
import com.vallenex.android.interfaces.CommonInfo;
import com.vallenex.itvfusion.tv.yourtv.R;
import com.vallenex.itvfusion.tv.yourtv.utils.TvUtils;

/**
 * The offer over the full-screen playback to open the third-party application of the content:
 * its button opens the application with the content's link, the dismiss button hides the offer
 * and locks it for a while.
 */
public class ApplicationPromptView extends LinearLayout {

    /**
     * Either callback is skipped while no listener is set.
     */
    public interface PromptListener {
        void onPromptButtonClick();

        void onPromptLock();
    }

    private final Button launchButton;
    private PromptListener listener;
    private Activity activity;
    private String appLink;

    public ApplicationPromptView(Context context) {
        this(context, null);
    }

    public ApplicationPromptView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
        setBackgroundResource(R.color.common_background_translucent_playback);
        LayoutInflater.from(context).inflate(R.layout.view_application_prompt, this, true);
        launchButton = findViewById(R.id.app_prompt_launch);
        launchButton.setOnClickListener(v -> {
            // Hiding without animation removes the bar at once instead of letting it fade over the
            // application being opened.
            hide(false);
            // Before setData both are null, so the click only hides the bar and notifies the
            // listener.
            if (activity != null && appLink != null) {
                TvUtils.startApplication(activity, appLink);
            }
            if (listener != null) {
                listener.onPromptButtonClick();
            }
        });
        findViewById(R.id.app_prompt_dismiss).setOnClickListener(v -> {
            hide(true);
            if (listener != null) {
                listener.onPromptLock();
            }
        });
    }

    public void setOnPromptListener(PromptListener listener) {
        this.listener = listener;
    }

    public void setData(Activity activity, CommonInfo video, Pair<AppLibraryItem, AppLibraryItem.AppEvents> data) {
        this.activity = activity;
        // data.first and data.second are read directly, so the pair and its library item must not
        // be null.
        appLink = AppLibraryItem.constructLinkWithParams(video, data.first, data.second);
        launchButton.setText(getResources().getString(R.string.meta_btn_go_to_app_dip, data.first.getName()));
    }

    public boolean isVisible() {
        return getVisibility() == View.VISIBLE;
    }

    public void show(boolean animate) {
        FullscreenOverlayInfoView.fade(this, true, animate);
        // Launch takes the focus so that the remote's centre key opens the application straight
        // away.
        launchButton.requestFocus();
    }

    public void hide(boolean animate) {
        FullscreenOverlayInfoView.fade(this, false, animate);
    }
}
