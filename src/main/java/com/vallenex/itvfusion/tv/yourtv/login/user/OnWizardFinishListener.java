/*
 * Callback passed along the account wizard; the username step forwards it unchanged to its next
 * step.
 */
package com.vallenex.itvfusion.tv.yourtv.login.user;

import com.vallenex.android.backoffice.UserAccountObject;

public interface OnWizardFinishListener {
    public void onFinish(UserAccountObject accountObject);
    public boolean shouldShowRatingsScreens();
}
