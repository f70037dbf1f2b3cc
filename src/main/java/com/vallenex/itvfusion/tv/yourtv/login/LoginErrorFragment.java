/*
 * Shows a branded login error screen with the app name as title, a message, the device id if one
 * is given, a retry button, and an optional close button. The two factories differ only in whether
 * the message is stored as a string resource id or as raw text, and both go through setArgs to add
 * the device id and the username type. onCreateView prefers the resource id and falls back to the
 * raw text. Retry takes the host activity back to login, and close, when a resource flag enables
 * it, finishes the activity's affinity.
 */
package com.vallenex.itvfusion.tv.yourtv.login;

import android.content.res.Resources;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.leanback.app.BrandedSupportFragment;

import com.vallenex.android.backoffice.session.SessionDataManager;
import com.vallenex.android.utils.ErrorStringHelper;
import com.vallenex.itvfusion.tv.yourtv.R;
import com.vallenex.itvfusion.tv.yourtv.SingleActivity;

import java.util.Locale;

/**
 * Simple fragment to display an error message for registration/login.
 */
public class LoginErrorFragment extends BrandedSupportFragment {
    public static final String ARG_ERROR_MESSAGE_ID = "args.error_message_id";
    public static final String ARG_ERROR_MESSAGE_STRING = "args.error_message_string";
    public static final String ARG_DEVICE_ID = "args.device_id";
    public static final String ARG_USERNAME_TYPE = "args.username_type";

    /**
     * The username type must be non-null, because setArgs calls getValue on it.
     */
    public static LoginErrorFragment newInstance(int errorMessageId, String deviceId, SessionDataManager.UsernameType usernameType) {
        LoginErrorFragment f = new LoginErrorFragment();
        Bundle args = new Bundle();
        args.putInt(ARG_ERROR_MESSAGE_ID, errorMessageId);
        return setArgs(f, args, deviceId, usernameType);
    }

    public static LoginErrorFragment newInstance(String errorMessage, String deviceId, SessionDataManager.UsernameType usernameType) {
        LoginErrorFragment f = new LoginErrorFragment();
        Bundle args = new Bundle();
        args.putString(ARG_ERROR_MESSAGE_STRING, errorMessage);
        return setArgs(f, args, deviceId, usernameType);
    }

    /**
     * Stores the username type as its string value so the bundle holds only plain types.
     */
    private static LoginErrorFragment setArgs(LoginErrorFragment f, Bundle args, String deviceId, SessionDataManager.UsernameType usernameType) {
        args.putString(ARG_DEVICE_ID, deviceId);
        args.putString(ARG_USERNAME_TYPE, usernameType.getValue());
        f.setArguments(args);
        return f;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Resources res = getResources();
        Bundle args = getArguments();
        String message;
        int messageId = args.getInt(ARG_ERROR_MESSAGE_ID);
        // getInt returns 0 when the key is absent, so 0 means no resource id, and the text from
        // the other factory is used instead.
        if (messageId != 0) {
            message = ErrorStringHelper.getString(getContext(), messageId);
        } else {
            message = args.getString(ARG_ERROR_MESSAGE_STRING);
        }

        String deviceId = args.getString(ARG_DEVICE_ID);
        String usernameType = args.getString(ARG_USERNAME_TYPE);
        SessionDataManager.UsernameType.getByValue(usernameType);

        // An empty or null device id leaves the message unchanged. Otherwise a blank line
        // separates them: "Login failed" with device id "ABC" becomes "Login failed\n\n\nABC"
        // minus one newline, that is "Login failed", an empty line, then "ABC".
        String messageWithDeviceId = !TextUtils.isEmpty(deviceId) ?
                String.format(Locale.getDefault(), "%s\n\n%s", message, deviceId) : message;

        View v = inflater.inflate(R.layout.lb_login_error_fragment, container, false);
        ViewGroup root = v.findViewById(R.id.error_frame);
        // The title view has to be installed before setTitle can show the app name in it.
        installTitleView(inflater, root, savedInstanceState);
        setTitle(res.getString(R.string.app_name));

        ImageView background = v.findViewById(R.id.image);
        background.setImageDrawable(res.getDrawable(R.drawable.lb_ic_sad_cloud));

        TextView textView = v.findViewById(R.id.message);
        textView.setText(messageWithDeviceId);

        Button buttonRetry = v.findViewById(R.id.button);
        buttonRetry.setText(getResources().getString(R.string.generic_btn_retry));
        // The host must be a SingleActivity for this cast. Depending on a resource flag it clears
        // the stored MAC address first, then reopens login with 0 and null.
        buttonRetry.setOnClickListener(view -> {
            SingleActivity activity = (SingleActivity) getActivity();
            if (activity.getResources().getBoolean(R.bool.clear_mac_address_on_error)) {
                activity.clearMacAddress();
            }
            activity.selectLoginFragment(0, null);
        });
        // Gives the retry button the initial focus.
        buttonRetry.requestFocus();

        if (res.getBoolean(R.bool.show_close_button_on_login_error_screen)) {
            Button buttonClose = v.findViewById(R.id.close_button);
            buttonClose.setText(getResources().getString(R.string.generic_btn_close));
            // finishAffinity closes this activity and the ones below it in the task that share its
            // affinity.
            buttonClose.setOnClickListener(view -> getActivity().finishAffinity());
            buttonClose.setVisibility(View.VISIBLE);
        }
        return v;
    }

}
