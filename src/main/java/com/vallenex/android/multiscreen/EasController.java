package com.vallenex.android.multiscreen;

import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.KeyEvent;

import com.vallenex.android.interfaces.OnEASCommandReceivedListener;

/**
 * The emergency alert (EAS) state of the session: while an alert is active the guide shows the EAS channels
 * (EpgDataManager.channelLineup), the player may be switched to an EAS channel and a crawler text may run. The alerts
 * come from the StbManager; the screen hears them through its EASListener, on the main thread.
 */
public class EasController implements OnEASCommandReceivedListener {
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private volatile boolean easActive;
    private volatile boolean switchedToEasChannel;
    private volatile boolean crawlerRunning;
    private volatile StbManager.EASCommand easCommand;
    private volatile EASListener easListener;

    public boolean isEasActive() {
        return easActive;
    }

    public boolean isSwitchedToEasChannel() {
        return switchedToEasChannel;
    }

    public boolean isCrawlerRunning() {
        return crawlerRunning;
    }

    /** The alert being shown, or the last one. */
    public StbManager.EASCommand getEasCommand() {
        return easCommand;
    }

    public void setEasListener(EASListener listener) {
        easListener = listener;
    }

    /**
     * An alert starts (the screen shows it, keys are blocked) and either tunes to its EAS channel or runs its text as a
     * crawler; a stop command ends it.
     */
    @Override
    public void onEASCommandReceived(StbManager.EASCommand command) {
        mainHandler.post(() -> {
            EASListener listener = easListener;
            if (command.isStop()) {
                boolean wasActive = easActive;
                stopEas();
                if (wasActive && listener != null) {
                    listener.onEasKeyBlock(false);
                    listener.onEasStop(KeyEvent.KEYCODE_UNKNOWN);
                }
                return;
            }
            boolean starting = !easActive;
            easCommand = command;
            easActive = true;
            boolean tune = command.isForceTune() && command.getEasChannel() != null;
            switchedToEasChannel = tune;
            crawlerRunning = !tune && !TextUtils.isEmpty(command.getText());
            if (listener == null) {
                return;
            }
            if (starting) {
                listener.onEasStart();
            }
            if (tune) {
                listener.onEasSwitchToChannel(command);
            } else {
                listener.onEasSignal(command);
            }
            listener.onEasKeyBlock(true);
        });
    }

    /** Ends the alert: the normal lineup returns, the EAS channel and the crawler are left. */
    public void stopEas() {
        easActive = false;
        switchedToEasChannel = false;
        crawlerRunning = false;
    }
}
