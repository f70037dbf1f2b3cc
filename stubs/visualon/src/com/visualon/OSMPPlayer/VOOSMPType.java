// Stand-in for the VisualOn player SDK's VOOSMPType (a vendor engine that can't be had): the constants the app names.
package com.visualon.OSMPPlayer;

public final class VOOSMPType {
    private VOOSMPType() {
    }

    public enum VO_OSMP_STATE {
        VO_OSMP_STATE_OPENED, VO_OSMP_STATE_PLAYING, VO_OSMP_STATE_PAUSED
    }

    public enum VO_OSMP_ZOOM_MODE {
        VO_OSMP_ZOOM_PANSCAN
    }
}
