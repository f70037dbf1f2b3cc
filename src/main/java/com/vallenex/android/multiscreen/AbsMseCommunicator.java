package com.vallenex.android.multiscreen;

import java.lang.ref.WeakReference;

/**
 * A way to the other screens of the household (the multiscreen service, MSE): it sends commands to a device and hands
 * what arrives to its listener, the StbManager.
 */
public abstract class AbsMseCommunicator {
    /** Hears what a communicator receives; the command is the JSON text of a screen's command. */
    public interface Listener {
        void onCommandReceived(ItvScreenDevice sender, String command, Class<? extends AbsMseCommunicator> from);

        void onResyncCommandReceived(String payload);

        void onEASCommandReceived(String payload);

        void onVoiceCommandReceived(String payload);
    }

    protected WeakReference<Listener> mListenerRef = new WeakReference<>(null);

    public void setListener(Listener listener) {
        mListenerRef = new WeakReference<>(listener);
    }

    public void sendCommand(ItvScreenDevice recipient, String command) {
        sendCommandDelayed(recipient, command, false, 0);
    }

    /** Sends the command to the device after delay ms; with waitForResponse the device is asked to answer. */
    public abstract void sendCommandDelayed(ItvScreenDevice recipient, String command, boolean waitForResponse, int delay);

    public abstract void cleanup();
}
