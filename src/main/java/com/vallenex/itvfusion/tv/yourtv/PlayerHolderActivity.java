package com.vallenex.itvfusion.tv.yourtv;

import androidx.fragment.app.FragmentActivity;

import com.vallenex.android.playback.MinervaPlayer;
import com.vallenex.itvfusion.tv.yourtv.player.PlayerHolder;

/**
 * A screen opened over the playback that keeps its player: it takes the player that the
 * application holds while it is started (onTakePlayer tells the subclass), and hands it back to
 * the application when it stops.
 */
public class PlayerHolderActivity extends FragmentActivity implements PlayerHolder {
    private MinervaPlayer player;

    @Override
    protected void onStart() {
        super.onStart();
        player = AndroidTvApp.getInstance().takePlayer(this);
        if (player != null) {
            onTakePlayer();
        }
    }

    @Override
    protected void onStop() {
        AndroidTvApp.getInstance().holdPlayer(player, this);
        player = null;
        super.onStop();
    }

    /** The screen has the player. */
    protected void onTakePlayer() {
    }

    /** The screen shows no video: the player plays on without a surface. */
    protected void hidePlayback() {
        if (player != null) {
            player.setVideoSurface(null);
        }
    }

    @Override
    public MinervaPlayer getPlayer() {
        return player;
    }
}
