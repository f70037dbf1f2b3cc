/*
 * A leanback error screen built entirely from its arguments. The newInstance overloads pack the
 * title, message, device id, image, button text and flags into a Bundle. onCreateView reads them
 * back into the base fragment's setters before calling super, and onViewCreated focuses the button
 * and routes the back key. The Callbacks live in a field set by setCallbacks, not in the
 * arguments, and are consulted only when the button or back key is pressed.
 */
package com.vallenex.itvfusion.tv.yourtv;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.core.content.ContextCompat;
import androidx.leanback.app.ErrorSupportFragment;

import java.util.Locale;

/**
 * A full-screen error: title, image, message (with the device id under it) and one button. The
 * button and the back key go to the Callbacks; without them the button goes back.
 */
public class ErrorFragment extends ErrorSupportFragment {
    /**
     * Bundle keys written by newInstance and read back in onCreateView and the key listener.
     */
    private static final String ARG_TITLE = "args.title";
    private static final String ARG_MESSAGE = "args.error_message_id";
    private static final String ARG_DEVICE_ID = "args.device_id";
    private static final String ARG_IS_RETRY = "args.is_retry";
    private static final String ARG_IMAGE = "args.custom_image";
    private static final String ARG_BUTTON_TEXT = "args.button_text";
    private static final String ARG_SINGLE_OPTION = "args.single_option";
    private static final String ARG_SHOW_LOGO = "args.show_logo";

    private Callbacks callbacks;

    public static ErrorFragment newInstance(CharSequence message, String deviceId, boolean singleOption, int imageResId,
                                            String buttonText, boolean showLogo) {
        // No title and no retry, so the button reads "OK" unless buttonText is given.
        return newInstance(null, message, deviceId, false, imageResId, buttonText, singleOption, showLogo);
    }

    public static ErrorFragment newInstance(String title, CharSequence message, String deviceId, boolean isRetry,
                                            int imageResId, String buttonText, boolean singleOption) {
        // This overload always shows the logo badge.
        return newInstance(title, message, deviceId, isRetry, imageResId, buttonText, singleOption, true);
    }

    /**
     * imageResId: 0 the default error image, -1 none. A null button text is "Retry" when isRetry,
     * else "OK".
     */
    public static ErrorFragment newInstance(String title, CharSequence message, String deviceId, boolean isRetry,
                                            int imageResId, String buttonText, boolean singleOption, boolean showLogo) {
        Bundle args = new Bundle();
        args.putString(ARG_TITLE, title);
        args.putCharSequence(ARG_MESSAGE, message);
        args.putString(ARG_DEVICE_ID, deviceId);
        args.putBoolean(ARG_IS_RETRY, isRetry);
        args.putInt(ARG_IMAGE, imageResId);
        args.putString(ARG_BUTTON_TEXT, buttonText);
        args.putBoolean(ARG_SINGLE_OPTION, singleOption);
        args.putBoolean(ARG_SHOW_LOGO, showLogo);
        ErrorFragment fragment = new ErrorFragment();
        fragment.setArguments(args);
        return fragment;
    }

    public void setCallbacks(Callbacks callbacks) {
        this.callbacks = callbacks;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Bundle args = requireArguments();
        String title = args.getString(ARG_TITLE);
        // Without a title, the app's name is shown.
        setTitle(title != null ? title : getString(R.string.app_name));
        if (args.getBoolean(ARG_SHOW_LOGO)) {
            setBadgeDrawable(ContextCompat.getDrawable(requireContext(), R.drawable.login_logo));
        }
        int image = args.getInt(ARG_IMAGE);
        // -1 hides the image, 0 uses leanback's default sad-cloud image, and any other value is
        // used as a drawable resource.
        if (image != -1) {
            setImageDrawable(ContextCompat.getDrawable(requireContext(), image != 0 ? image : R.drawable.lb_ic_sad_cloud));
        }
        CharSequence message = args.getCharSequence(ARG_MESSAGE);
        String deviceId = args.getString(ARG_DEVICE_ID);
        // The device id follows the message after a blank line. For example, "No connection" with
        // id "1234" becomes "No connection\n\n1234".
        setMessage(TextUtils.isEmpty(deviceId) ? message : String.format(Locale.getDefault(), "%s\n\n%s", message, deviceId));
        String buttonText = args.getString(ARG_BUTTON_TEXT);
        setButtonText(buttonText != null ? buttonText
                : getString(args.getBoolean(ARG_IS_RETRY) ? R.string.generic_btn_retry : R.string.generic_btn_ok));
        // With Callbacks set, the button reports to them; without them it acts like the back key.
        setButtonClickListener(v -> {
            if (callbacks != null) {
                callbacks.onButtonClicked();
            } else {
                requireActivity().onBackPressed();
            }
        });
        // All setters run before super.onCreateView, which builds the views from the values set
        // here.
        setDefaultBackground(true);
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        View button = view.findViewById(R.id.button);
        // Focus goes to the single button so the remote's centre key presses it at once.
        button.requestFocus();
        // With a single option the back key does what the button does.
        button.setOnKeyListener((v, keyCode, event) -> {
            // Without Callbacks the back key is not consumed and falls through to normal back
            // handling; other keys always fall through.
            if (keyCode != KeyEvent.KEYCODE_BACK || callbacks == null) {
                return false;
            }
            // The action fires only on key up, but down is consumed too. This way the action runs
            // once per press and the down event never reaches the activity's own back handling.
            if (event.getAction() == KeyEvent.ACTION_UP) {
                if (requireArguments().getBoolean(ARG_SINGLE_OPTION)) {
                    callbacks.onButtonClicked();
                } else {
                    callbacks.onDismissByBackKey();
                }
            }
            return true;
        });
    }

    /**
     * onButtonClicked is called for the button, and for the back key when there is a single
     * option; onDismissByBackKey is called for the back key otherwise.
     */
    public interface Callbacks {
        void onButtonClicked();

        void onDismissByBackKey();
    }
}
