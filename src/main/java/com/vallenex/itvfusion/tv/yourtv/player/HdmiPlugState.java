/*
 * Holds two flags recording whether playback was paused or stopped by HDMI; each flag is set
 * separately, and only onPlugged clears them, both together.
 */
package com.vallenex.itvfusion.tv.yourtv.player;

public class HdmiPlugState {

    private boolean pausedByHdmi;
    private boolean stoppedByHdmi;

    public void setPausedByHdmi() {
        this.pausedByHdmi = true;
    }

    public boolean isPausedByHdmi() {
        return pausedByHdmi;
    }

    public void stoppedByHdmi() {
        this.stoppedByHdmi = true;
    }

    public boolean isStoppedByHdmi() {
        return stoppedByHdmi;
    }

    public void onPlugged() {
        pausedByHdmi = false;
        stoppedByHdmi = false;
    }

}
