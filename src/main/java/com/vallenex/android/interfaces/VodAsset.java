/*
 * Adds favorite state, an optional trailer, a series uri and third-party app matching to Playable.
 */
package com.vallenex.android.interfaces;

/** An on-demand asset. */
public interface VodAsset extends Playable {
    boolean isFavorite();

    boolean hasTrailer();

    Playable getTrailerPlayable();

    String getSeriesUri();

    boolean hasThirdPartyAppMatch();
}
