package com.vallenex.android.multiscreen;

/** What the screen does in an emergency alert (EAS), as the EasController and the alert's view drive it. */
public interface EASListener {
    void onEasStart();

    void onEasSwitchToChannel(StbManager.EASCommand easCommand);

    void onEasSignal(StbManager.EASCommand easCommand);

    void onEasStop(int lastKeyCode);

    void onEasKeyBlock(boolean add);

    void onEasMenuKey();
}
