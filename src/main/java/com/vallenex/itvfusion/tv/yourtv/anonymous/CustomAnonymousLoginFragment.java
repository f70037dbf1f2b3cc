/*
 * Provides the welcome screen used when custom_welcome_page_1 is true. It inflates a custom
 * layout, reuses the parent's setupUi for buttons and the device id, and optionally swaps in a
 * brand logo. Unlike the parent, it sets no badge drawable, and it gives initial focus to the
 * register button instead of login.
 */
package com.vallenex.itvfusion.tv.yourtv.anonymous;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.res.ResourcesCompat;

import com.vallenex.itvfusion.tv.yourtv.R;

public class CustomAnonymousLoginFragment extends AnonymousLoginFragment {

    public static final String TAG = CustomAnonymousLoginFragment.class.getSimpleName();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        parentView = (ConstraintLayout) inflater.inflate(R.layout.custom_anonymous_login_layout,
                container, false);

        installTitleView(inflater, parentView, savedInstanceState);
        // setupUi uses the parentView assigned above, so the custom layout must have the same
        // button and device_id ids.
        setupUi();

        // getIdentifier returns 0 when the package has no drawable named custom_brand_logo. The
        // logo is replaced only if that drawable exists and the layout has iv_login_logo.
        int resourceId = inflater.getContext().getResources().getIdentifier("custom_brand_logo", "drawable",  inflater.getContext().getPackageName());
        if (resourceId != 0) {
            ImageView ivBrandLogo = parentView.findViewById(R.id.iv_login_logo);
            if (ivBrandLogo != null) {
                ivBrandLogo.setImageDrawable(ResourcesCompat.getDrawable(getResources(), resourceId, null));
            }
        }

        return parentView;
    }

    @Override
    protected void requestFocusForFirstButton() {
        // When register_url is empty, setupUi has made this button GONE, and a gone view cannot
        // take focus.
        registerButton.requestFocus();
    }
}
