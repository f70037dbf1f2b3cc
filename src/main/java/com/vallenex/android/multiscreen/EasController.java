package com.vallenex.android.multiscreen;

/**
 * The emergency alert (EAS) state of the session: while an alert is active the guide shows the EAS channels
 * (EpgDataManager.channelLineup), the player may be switched to an EAS channel and a crawler text may run.
 */
public class EasController {
    private volatile boolean easActive;
    private volatile boolean switchedToEasChannel;
    private volatile boolean crawlerRunning;

    public boolean isEasActive() {
        return easActive;
    }

    public boolean isSwitchedToEasChannel() {
        return switchedToEasChannel;
    }

    public boolean isCrawlerRunning() {
        return crawlerRunning;
    }

    /** Ends the alert: the normal lineup returns, the EAS channel and the crawler are left. */
    public void stopEas() {
        easActive = false;
        switchedToEasChannel = false;
        crawlerRunning = false;
    }
}
