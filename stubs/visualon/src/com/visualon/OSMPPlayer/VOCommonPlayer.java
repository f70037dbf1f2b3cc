// Stand-in for the VisualOn player SDK's VOCommonPlayer (a vendor engine that can't be had): the members the app calls.
package com.visualon.OSMPPlayer;

/** A player engine instance: its state and the asset it plays. */
public interface VOCommonPlayer extends VOCommonPlayerAssetSelection {
    VOOSMPType.VO_OSMP_STATE getPlayerState();
}
