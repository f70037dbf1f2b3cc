/*
 * Shows an emergency alert over playback and turns remote keys into alert actions. signal() stores
 * the command, fills the text and shows the view. The host passes keys to dispatchKeyEvent, which
 * tells the EASListener to switch to the alert channel, stop the alert or open the menu. Every
 * show and hide is reported to the visibility listener. The listener and controller must be set
 * before keys or stopEas arrive, because they are used without a null check.
 */
package com.vallenex.itvfusion.tv.yourtv.eas;

import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.vallenex.android.interfaces.TvChannel;
import com.vallenex.android.multiscreen.EASListener;
import com.vallenex.android.multiscreen.EasController;
import com.vallenex.android.multiscreen.StbManager;
import com.vallenex.itvfusion.tv.yourtv.R;

/**
 * The emergency alert popup over SingleActivity: the alert's text and channel, OK tunes to it,
 * back or stop ends the alert and menu opens the navigation.
 */
public class EASFragment extends Fragment {
    private EASListener easListener;
    private EasController easController;
    private InfoVisibilityListener infoVisibilityListener;
    /**
     * The alert being shown; it is null after stopEas, which keeps showEasInfo from showing an
     * empty popup and keeps OK from switching channels.
     */
    private StbManager.EASCommand command;

    public interface InfoVisibilityListener {
        void onEasInfoVisible(boolean visible);
    }

    public void setEASListener(EASListener easListener) {
        this.easListener = easListener;
    }

    public void setEasController(EasController easController) {
        this.easController = easController;
    }

    public void setInfoVisibilityListener(InfoVisibilityListener infoVisibilityListener) {
        this.infoVisibilityListener = infoVisibilityListener;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.eas_fragment, container, false);
        // Hidden until an alert is signalled.
        view.setVisibility(View.GONE);
        return view;
    }

    public void signal(StbManager.EASCommand easCommand) {
        command = easCommand;
        // requireView throws if this is called before the view exists or after it is destroyed.
        TextView message = requireView().findViewById(R.id.eas_message);
        TvChannel channel = easCommand.getEasChannel();
        // Example: text "Alert" with channel 5 gives "Alert", then a newline, then the navigate
        // string filled with 5.
        message.setText(channel == null ? easCommand.getText() : easCommand.getText() + "\n"
                + getString(R.string.eas_msg_cf_navigate_to_channel, channel.getChannelNumber()));
        showEasInfo();
    }

    public void showEasInfo() {
        if (getView() != null && command != null) {
            getView().setVisibility(View.VISIBLE);
            setInfoVisible(true);
        }
    }

    public void switchToChannel() {
        // The command is kept, so showEasInfo can bring the popup back after tuning.
        hideInfo();
    }

    /**
     * Ends the alert, also when the user does (the controller unblocks the keys only for the server's stop).
     */
    public void stopEas() {
        easController.stopEas();
        command = null;
        easListener.onEasKeyBlock(false);
        hideInfo();
    }

    private void hideInfo() {
        if (getView() != null) {
            getView().setVisibility(View.GONE);
        }
        setInfoVisible(false);
    }

    private void setInfoVisible(boolean visible) {
        if (infoVisibilityListener != null) {
            infoVisibilityListener.onEasInfoVisible(visible);
        }
    }

    /**
     * isEasActive: an EAS channel plays; then OK has no channel to go to.
     */
    public boolean dispatchKeyEvent(KeyEvent event, boolean isEasActive) {
        int keyCode = event.getKeyCode();
        // Down and repeat events only report whether this popup takes the key, so the down is
        // consumed and the matching up reaches the switch below.
        if (event.getAction() != KeyEvent.ACTION_UP) {
            return isHandledKey(keyCode, isEasActive);
        }
        switch (keyCode) {
            case KeyEvent.KEYCODE_DPAD_CENTER:
            case KeyEvent.KEYCODE_ENTER:
                // When an EAS channel already plays, or there is no command or no channel, OK is
                // left to the host.
                if (isEasActive || command == null || command.getEasChannel() == null) {
                    return false;
                }
                easListener.onEasSwitchToChannel(command);
                return true;
            case KeyEvent.KEYCODE_BACK:
            case KeyEvent.KEYCODE_MEDIA_STOP:
            // Channel keys also end the alert, and the key code is passed to the listener.
            case KeyEvent.KEYCODE_CHANNEL_UP:
            case KeyEvent.KEYCODE_CHANNEL_DOWN:
                easListener.onEasStop(keyCode);
                return true;
            case KeyEvent.KEYCODE_MENU:
                easListener.onEasMenuKey();
                return true;
            default:
                return false;
        }
    }

    private boolean isHandledKey(int keyCode, boolean isEasActive) {
        // This must match dispatchKeyEvent's cases, or a down would be consumed while its up is
        // not, or the reverse.
        return ((keyCode == KeyEvent.KEYCODE_DPAD_CENTER || keyCode == KeyEvent.KEYCODE_ENTER) && !isEasActive && command != null
                && command.getEasChannel() != null)
                || keyCode == KeyEvent.KEYCODE_BACK || keyCode == KeyEvent.KEYCODE_MEDIA_STOP
                || keyCode == KeyEvent.KEYCODE_CHANNEL_UP || keyCode == KeyEvent.KEYCODE_CHANNEL_DOWN
                || keyCode == KeyEvent.KEYCODE_MENU;
    }
}
