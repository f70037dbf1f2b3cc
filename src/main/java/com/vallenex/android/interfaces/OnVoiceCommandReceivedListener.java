package com.vallenex.android.interfaces;

import com.vallenex.android.multiscreen.StbManager;

/** Hears the voice commands that the set-top box manager receives. */
public interface OnVoiceCommandReceivedListener {
    void onVoiceCommandReceived(StbManager.VoiceCommand command);
}
