/*
 * Callback contract for opening a detail view, either for one content item or for a stripe within
 * a named tab, each given a header view.
 */
package com.vallenex.itvfusion.tv.yourtv;

import android.view.View;

import com.vallenex.android.backoffice.configurables.Stripe;
import com.vallenex.android.interfaces.CommonInfo;

public interface ActionListener {
    void presentDetails(CommonInfo o, View header);

    void presentDetails(Stripe stripe, View header, String tabName);
}
