/*
 * Builds a static showcase screen of chip buttons. It inflates the chips layout, looks up six
 * buttons by id and hands each one to a UIUtils chip helper with its label. It then requests focus
 * on the root so remote navigation starts inside the screen. The components grid opens it wrapped
 * in a guided-step host.
 */
package com.vallenex.itvfusion.tv.yourtv.settings.uicomponents;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ToggleButton;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.leanback.app.BrandedSupportFragment;

import com.vallenex.android.utils.UIUtils;
import com.vallenex.itvfusion.tv.yourtv.R;

public class UIChips extends BrandedSupportFragment {

    public static final String TAG = "UIComponentsGridFragment";

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        ConstraintLayout v = (ConstraintLayout) inflater.inflate(R.layout.ui_components_chips, container, false);

        Button mainChip = v.findViewById(R.id.mainChip);
        Button inputChip = v.findViewById(R.id.inputChip);
        ToggleButton filterChip = v.findViewById(R.id.filterChip);
        Button disabledChip = v.findViewById(R.id.disabledChip);
        Button longStringChip = v.findViewById(R.id.longStringChip);
        Button chipLeadingTrailingIcon = v.findViewById(R.id.chipLeadingTrailingIcon);

        // mainChip, longStringChip and disabledChip all go through the same main-chip helper, and
        // only the label differs: longStringChip gets a long unbroken label.
        UIUtils.setMainChip(mainChip, "Label");
        UIUtils.setMainChip(longStringChip, "dafdsffsdfsdfsfdsfsfsfdsfdsfsddfs");
        UIUtils.setMainChip(disabledChip, "Label");
        UIUtils.setDismissChip(inputChip, "Label");
        UIUtils.setFilterChip(filterChip, "Label");
        UIUtils.setDoubleIconChip(chipLeadingTrailingIcon, "Label");

        v.requestFocus();

        return v;

    }

}
