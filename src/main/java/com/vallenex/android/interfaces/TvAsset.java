package com.vallenex.android.interfaces;

/** A piece of TV content on a channel: a program or a recording of one. */
public interface TvAsset extends Playable, EpgProgram, TvAssetUnit {
    boolean isCatchupEnabled(long now);

    boolean isRestartEnabled();
}
