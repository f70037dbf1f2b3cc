/*
 * Other household screens drive this player through these calls: each carries a commandId, content
 * is named by uri and type, and onNotificationReceived brings a device's PlayStatus back.
 */
package com.vallenex.android.interfaces;

import com.vallenex.android.constants.PlayStatus;
import com.vallenex.android.multiscreen.ItvScreenDevice;

/** This screen's player as other screens of the household drive it. */
public interface PlayerCommunicator {
    void pushContent(ItvScreenDevice source, int commandId, String uri, int playPosition, String type);

    Playable pullContent();

    void stopPlayback(int commandId);

    void availableContent(ItvScreenDevice device, int commandId, String uri, String type);

    void onNotificationReceived(ItvScreenDevice device, int commandId, PlayStatus status);
}
