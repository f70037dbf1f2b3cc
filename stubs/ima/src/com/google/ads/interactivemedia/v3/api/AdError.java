// Stand-in for the IMA SDK's AdError (an ad service's SDK that can't be had).
package com.google.ads.interactivemedia.v3.api;

/** Why ads did not play, with the VAST error code (e.g. 1005 the request failed, 1009 no ad, 400 the media failed). */
public final class AdError extends Exception {
    private final int errorCodeNumber;

    public AdError(int errorCodeNumber, String message) {
        super(message);
        this.errorCodeNumber = errorCodeNumber;
    }

    public int getErrorCodeNumber() {
        return errorCodeNumber;
    }
}
