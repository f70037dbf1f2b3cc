/*
 * Shows a registration screen whose QR code encodes the register_url string, with that URL as
 * text, the formatted device id and a "next" button. "Next" pops the back stack down to and
 * including the entry that added this screen, then asks SingleActivity to show the login screen
 * with the same device id and container. newInstance picks this class or
 * CustomAnonymousRegisterFragment from a boolean resource. Subclasses inflate their own layout and
 * reuse setupUi.
 */
package com.vallenex.itvfusion.tv.yourtv.anonymous;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.res.ResourcesCompat;
import androidx.fragment.app.FragmentManager;
import androidx.leanback.app.BrandedSupportFragment;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.vallenex.android.utils.LoginUtils;
import com.vallenex.itvfusion.tv.yourtv.AndroidTvApp;
import com.vallenex.itvfusion.tv.yourtv.R;
import com.vallenex.itvfusion.tv.yourtv.SingleActivity;
import com.vallenex.itvfusion.tv.yourtv.widget.BadgeTitleView;

public class AnonymousRegisterFragment extends BrandedSupportFragment {

    public static final String TAG = AnonymousRegisterFragment.class.getSimpleName();

    protected ConstraintLayout parentView;
    protected View nextButton;

    protected String deviceIdValue;
    protected int containerViewId;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        parentView = (ConstraintLayout) inflater.inflate(R.layout.anonymous_register_layout,
                container, false);

        installTitleView(inflater, parentView, savedInstanceState);
        setBadgeDrawable(ResourcesCompat.getDrawable(getResources(), R.drawable.login_logo, null));

        setupUi();

        return parentView;
    }
    
    /**
     * This requires parentView to be assigned and the title view installed, and the layout must
     * contain the next, device_id, qr_code and register_url views.
     */
    protected void setupUi() {
    	((BadgeTitleView) getTitleView()).showTitle(false);

        nextButton = parentView.findViewById(R.id.next);
        nextButton.setOnClickListener(view -> {
            // INCLUSIVE pops the entry named AnonymousRegisterFragment.TAG and everything above
            // it, so Back from the login screen skips this page.
            getActivity().getSupportFragmentManager().popBackStack(AnonymousRegisterFragment.TAG,
                    FragmentManager.POP_BACK_STACK_INCLUSIVE);
            ((SingleActivity)AnonymousRegisterFragment.this.getActivity())
                    .showLoginFragment(deviceIdValue, containerViewId);
        });

        TextView deviceId = parentView.findViewById(R.id.device_id);
        if (!TextUtils.isEmpty(deviceIdValue)) {
            deviceId.setText(LoginUtils.getFormattedDeviceId(requireContext(), deviceIdValue));
            deviceId.setVisibility(View.VISIBLE);
        } else {
            deviceId.setVisibility(View.GONE);
        }
        
        final ImageView qrCodeImageView = parentView.findViewById(R.id.qr_code);
        final String url = getString(R.string.register_url);
        // With an empty URL no QR bitmap is built, and the image view keeps whatever the layout
        // gave it.
        if (!TextUtils.isEmpty(url)) {
            final QRCodeWriter writer = new QRCodeWriter();
            try {
                // 560 by 560 is the requested size. The width and height are read back from the
                // matrix, so the loops below follow its real size.
                final BitMatrix bitMatrix = writer.encode(url, BarcodeFormat.QR_CODE, 560, 560);
                final int width = bitMatrix.getWidth();
                final int height = bitMatrix.getHeight();
                // RGB_565 has no alpha channel, which is enough for pure black and white pixels.
                final Bitmap bmp = Bitmap.createBitmap(width, height, Bitmap.Config.RGB_565);
                // At 560 by 560 this makes 313,600 setPixel calls on the thread running
                // onCreateView.
                for (int x = 0; x < width; x++) {
                    for (int y = 0; y < height; y++) {
                        bmp.setPixel(x, y, bitMatrix.get(x, y) ? Color.BLACK : Color.WHITE);
                    }
                }
                qrCodeImageView.setImageBitmap(bmp);
            } catch (WriterException e) {
            }
        }

        // The URL text is set even when register_url is empty; the same string is read again and
        // formatted into anlogin_msg_url.
        final String url2 = getResources().getString(R.string.register_url);
        final String msg = getResources().getString(R.string.anlogin_msg_url, url2);
        final TextView registerUrl = parentView.findViewById(R.id.register_url);
        registerUrl.setText(msg);
    }

    @Override
    public void onResume() {
        super.onResume();

        // nextButton is set in setupUi during onCreateView, before any resume.
        nextButton.requestFocus();
    }
    
    public static AnonymousRegisterFragment newInstance(String deviceId, int containerViewId) {
    	AnonymousRegisterFragment fragment;
    	// The custom_qrcode_page_1 flag chooses the subclass that applies a custom layout, logo
    	// and gradient background.
    	if (AndroidTvApp.getInstance().getResources().getBoolean(R.bool.custom_qrcode_page_1)) {
    		fragment = new CustomAnonymousRegisterFragment();
    	} else {
    		fragment = new AnonymousRegisterFragment();
    	}

        fragment.deviceIdValue = deviceId;
        fragment.containerViewId = containerViewId;

        return fragment;
    }
    
}
