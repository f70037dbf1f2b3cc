package com.vallenex.itvfusion.tv.yourtv.purchase;

import com.vallenex.android.remotescheduler.ChoiceDefinition;

/**
 * Told which choice of a choice screen the user confirmed, or which choice failed.
 */
public interface OnChoiceConfirmationListener {
    void onSuccess(ChoiceDefinition choice);

    void onError(ChoiceDefinition choice);
}
