/*
 * Web-assisted login screen: it asks the session for an activation code, shows it as text and as a
 * QR code pointing at the configured login URL, and at once starts a login whose credentials are
 * the raw code result. onStart drives the flow by calling generateCode, which cancels any pending
 * request, creates a new one against the activity's predefined server and subscribes
 * getCodeCallback; the callback stores the result and its time, updates the views and calls login.
 * Failures of the request or of login go through onErrorHandle, which resets session state, pops
 * this screen off the back stack and shows the error screen. Promises routed through hope are held
 * in hopes until onDestroyView drops them.
 */
package com.vallenex.itvfusion.tv.yourtv.assistedlogin;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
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
import com.vallenex.android.ItvSession;
import com.vallenex.android.ManagerHolder;
import com.vallenex.android.backoffice.GetCodeResult;
import com.vallenex.android.throwables.EdgeCommError;
import com.vallenex.android.utils.ItvLog;
import com.vallenex.android.utils.LoginUtils;
import com.vallenex.android.utils.async.Promise;
import com.vallenex.itvfusion.tv.yourtv.R;
import com.vallenex.itvfusion.tv.yourtv.SingleActivity;
import com.vallenex.itvfusion.tv.yourtv.widget.BadgeTitleView;

import java.util.concurrent.TimeUnit;

public class AssistedLoginWebLoginFragment extends BrandedSupportFragment implements Promise.Hopeful {

    public static final String TAG = "AssistedLoginWebLoginFragment";
    private static final String CODE = "?code=";
    /**
     * Age in seconds, 600, that onStart compares against after converting it to 600000
     * milliseconds.
     */
    private static final int CODE_TIME_INTERVAL = 600;
    private String deviceIdValue;
    private TextView code;
    private Button generate;
    private ManagerHolder managers;
    private ImageView qrView;
    /**
     * Promises passed to hope are kept here and released together by drop in onDestroyView.
     */
    private final Promise.Holder hopes = new Promise.Holder(Promise.Fragile.from(this));
    private Promise<GetCodeResult> getCodePromise;
    private GetCodeResult getCodeResult;
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Millisecond time the last code arrived; 0 together with a null getCodeResult means no code
     * is held.
     */
    private long getCodeTimeStamp = 0;

    public static AssistedLoginWebLoginFragment newInstance(String deviceIdValue) {
        AssistedLoginWebLoginFragment assistedLoginWebLoginFragment = new AssistedLoginWebLoginFragment();
        assistedLoginWebLoginFragment.deviceIdValue = deviceIdValue;
        return assistedLoginWebLoginFragment;
    }

    @Override
    public <T, P extends Promise<T>> P hope(P p) {
        return this.hopes.hold(p);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ConstraintLayout linearLayout = (ConstraintLayout) inflater.inflate(R.layout.assisted_login_register_layout, container, false);
        (this).installTitleView(inflater, linearLayout, savedInstanceState);
        ((BadgeTitleView)getTitleView()).showTitle(false);
        this.setBadgeDrawable(ResourcesCompat.getDrawable(this.getResources(), R.drawable.login_logo, null));
        code = (TextView) linearLayout.findViewById(R.id.code);
        generate = (Button)linearLayout.findViewById(R.id.generate);
        generate.setOnClickListener((view) -> {
            // Pressing generate discards the held code and session state and then requests a new
            // code.
            clear();
            generateCode();
        });
        TextView deviceId = (TextView) linearLayout.findViewById(R.id.device_id);
        if (! TextUtils.isEmpty(deviceIdValue)) {
            deviceId.setText(LoginUtils.getFormattedDeviceId(requireContext(), deviceIdValue));
            deviceId.setVisibility(View.VISIBLE);
        } else {
            deviceId.setVisibility(View.GONE);
        }
        qrView = linearLayout.findViewById(R.id.qr_code);

        String assistedLoginUrl = getResources().getString(R.string.assisted_login_login_url);
        String cantScanQR = getResources().getString(R.string.assistedlogin_msg_url, assistedLoginUrl);
        TextView register_url = linearLayout.findViewById(R.id.register_url);
        register_url.setText(cantScanQR);

        return linearLayout;
    }

    @Override
    public void onStart() {
        super.onStart();
        if (getCodeResult != null) {
            long currentInterval = System.currentTimeMillis();
            // Example: a code that arrived at 1,000,000 ms is reused for login when onStart runs
            // at 1,600,000 ms or later; an earlier start, or a start with no stored result, falls
            // through to generateCode and fetches a new code.
            if (currentInterval - getCodeTimeStamp >= TimeUnit.SECONDS.toMillis(CODE_TIME_INTERVAL)) {
                login(getCodeResult);
                return;
            }
        }
        generateCode();
    }

    @Override
    public void onResume() {
        super.onResume();
        generate.requestFocus();
    }

    @Override
    public void onDestroyView() {
        this.hopes.drop();
        super.onDestroyView();
    }

    private void generateCode() {
        clear();
        // Cancelling and unsubscribing detaches getCodeCallback from the earlier request before
        // the new one is created, so only the latest request feeds the callback.
        if (this.getCodePromise != null) {
            this.getCodePromise.cancel();
            this.getCodePromise.unsubscribe(this.getCodeCallback);
            this.getCodePromise = null;
        }
        this.getCodePromise = this.createAssistedLoginGetCodePromise(getServerUrl());
        getCodePromise.subscribe(getCodeCallback);
    }

    /**
     * clear data from previous get code api call
     */
    private void clear() {
        getCodeResult = null;
        // reset code time stamp
        getCodeTimeStamp = 0;
        // Besides the local fields, the shared session's home request is cancelled and the session
        // shut down, so each new code request begins from a stopped session.
        ItvSession itvSession = ItvSession.getInstance();
        itvSession.cancelHome();
        itvSession.shutdown();
    }

    private final Promise.UICallback<GetCodeResult> getCodeCallback = new Promise.UICallback<GetCodeResult>(this) {

        @Override
        protected void onArrival(GetCodeResult result) {
            // Result and arrival time are stored first so a later onStart can choose between
            // reusing this code and fetching a new one.
            getCodeResult = result;
            getCodeTimeStamp = System.currentTimeMillis();
            code.setText(getCodeResult.getActivationCode());
            generateQRCOde(getCodeResult.getActivationCode());
            // Login starts as soon as the code arrives, using this result as its credentials.
            login(result);
        }

        @Override
        protected void onError(Exception e) {
            onErrorHandle(e);
        }
    };

    private void login(GetCodeResult item) {
        SingleActivity activity = (SingleActivity) getActivity();
        if (activity != null) {
            try {
                // Login data is built for the predefined server with two empty strings, and its
                // credentials are then replaced by the raw code result.
                ItvSession.LoginData loginData = activity.generateLoginData(activity.getPredefinedServer(), "", "");
                loginData.loginCredentials = item.getRawResult();
                activity.login(loginData, null, false, false, null, false);
            } catch (Exception exception) {
                // A failure while building or starting the login is logged and then handled like a
                // failed code request.
                ItvLog.e(TAG, "Failed login with activation code", exception);
                onErrorHandle(exception);
            }
        }
    }

    private String getServerUrl() {
        SingleActivity activity = (SingleActivity) getActivity();
        if (activity != null) {
            return activity.getPredefinedServer();
        }
        // With no attached activity the code request is made with an empty server string.
        return "";
    }

    private void generateQRCOde(String activationCode) {
        // Example: with activation code AB12 the encoded text is the login URL resource followed
        // by ?code=AB12.
        String url = getString(R.string.assisted_login_login_url) + CODE + activationCode;
        if (!TextUtils.isEmpty(url)) {
            QRCodeWriter qrCodeWriter = new QRCodeWriter();
            try {
                Bitmap bitmap;
                // Encoding asks for 560 by 560 pixels; the loops copy each matrix cell to one
                // bitmap pixel, black when set and white otherwise.
                BitMatrix bitMatrix = qrCodeWriter.encode(url, BarcodeFormat.QR_CODE, 560, 560);
                int width = bitMatrix.getWidth();
                int height = bitMatrix.getHeight();
                bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.RGB_565);
                for (int x = 0; x < width; x++) {
                    for (int y = 0; y < height; y++) {
                        bitmap.setPixel(x, y, bitMatrix.get(x, y) ? Color.BLACK : Color.WHITE);
                    }
                }
                this.qrView.setImageBitmap(bitmap);
            } catch (WriterException ignored) {
                //ignore it
            }
        }
    }

    public Promise<GetCodeResult> createAssistedLoginGetCodePromise(String edgeEndpoint) {
        return ItvSession.getInstance().provisionAssistedGetCode(edgeEndpoint);
    }

    private void onErrorHandle(Exception e) {
        clear();
        // Pops inclusively up to the entry named by AssistedLoginLaunchFragment when it opened
        // this screen, removing this fragment first; the error's additional info then fills the
        // error screen's device-id slot and its message id becomes the shown text.
        getActivity().getSupportFragmentManager().popBackStack("AssistedLoginWebLoginFragment", FragmentManager.POP_BACK_STACK_INCLUSIVE);
        ((SingleActivity)getActivity()).showAssistedLoginErrorFragment(EdgeCommError.getAdditionalInfo(e), EdgeCommError.getMessageForError(e));
    }
}
