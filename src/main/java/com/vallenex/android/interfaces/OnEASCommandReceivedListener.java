package com.vallenex.android.interfaces;

import com.vallenex.android.multiscreen.StbManager;

/** Hears the emergency alert (EAS) commands that the set-top box manager receives. */
public interface OnEASCommandReceivedListener {
    void onEASCommandReceived(StbManager.EASCommand command);
}
