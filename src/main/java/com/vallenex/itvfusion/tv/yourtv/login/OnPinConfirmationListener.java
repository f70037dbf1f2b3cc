package com.vallenex.itvfusion.tv.yourtv.login;

/**
 * Told when the PIN typed on a PIN step matched.
 */
public interface OnPinConfirmationListener {
    void onSuccess();
}
