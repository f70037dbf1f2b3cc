/*
 * Single-method callback receiving a clicked account and a boolean createButton flag.
 */
package com.vallenex.itvfusion.tv.yourtv.login.user;

import com.vallenex.android.backoffice.UserAccountObject;

public interface OnAccountSelectedListener {
    void onAccountClicked(UserAccountObject accountObject, boolean createButton);
}
