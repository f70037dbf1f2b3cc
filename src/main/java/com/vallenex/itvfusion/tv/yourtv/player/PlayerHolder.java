/*
 * Gives callers the MinervaPlayer from whatever object holds it.
 */
package com.vallenex.itvfusion.tv.yourtv.player;

import com.vallenex.android.playback.MinervaPlayer;

public interface PlayerHolder {
    MinervaPlayer getPlayer();
}
