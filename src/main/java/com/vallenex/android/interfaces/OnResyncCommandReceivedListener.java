package com.vallenex.android.interfaces;

import com.vallenex.android.multiscreen.StbManager;

/** Hears the resync commands that the set-top box manager receives. */
public interface OnResyncCommandReceivedListener {
    void onResyncCommandReceived(StbManager.ResyncCommand command);
}
