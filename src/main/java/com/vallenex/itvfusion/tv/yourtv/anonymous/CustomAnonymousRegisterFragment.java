/*
 * Provides the registration screen used when custom_qrcode_page_1 is true. It inflates a custom
 * layout and reuses the parent's setupUi for the QR code, URL text, device id and "next" button.
 * It then optionally swaps in a brand logo found by name at runtime. Last, it replaces the
 * layout's background with a vertical gradient. No badge drawable is set here.
 */
package com.vallenex.itvfusion.tv.yourtv.anonymous;

import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.res.ResourcesCompat;

import com.vallenex.android.utils.UIUtils;
import com.vallenex.itvfusion.tv.yourtv.R;

public class CustomAnonymousRegisterFragment extends AnonymousRegisterFragment {

	public static final String TAG = CustomAnonymousRegisterFragment.class.getSimpleName();

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		parentView = (ConstraintLayout) inflater.inflate(R.layout.custom_register_layout,
				container, false);

		installTitleView(inflater, parentView, savedInstanceState);
		// setupUi reads parentView, so it runs only after the custom layout is inflated and
		// assigned.
		setupUi();

		// A result of 0 means the package has no custom_brand_logo drawable, and the layout's own
		// logo stays.
		int resourceId = inflater.getContext().getResources().getIdentifier("custom_brand_logo", "drawable",  inflater.getContext().getPackageName());
		if (resourceId != 0) {
			ImageView ivBrandLogo = parentView.findViewById(R.id.iv_login_logo);
			if (ivBrandLogo != null) {
				ivBrandLogo.setImageDrawable(ResourcesCompat.getDrawable(getResources(), resourceId, null));
			}
		}

		// UIUtils.createVerticalGradient receives R.color.black and four colour resource names,
		// which are passed as strings rather than compiled ids.
		GradientDrawable bkgDrawable = UIUtils.createVerticalGradient(requireActivity(), R.color.black,
				"qrcode_page_solid_color", "qrcode_page_gradient_top", "qrcode_page_gradient_middle", "qrcode_page_gradient_bottom");

		// This gradient overrides any background set in custom_register_layout.
		parentView.setBackground(bkgDrawable);
		return parentView;
	}
}
