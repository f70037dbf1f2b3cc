/*
 * Hosts an error screen. The static helpers put a message and a fragment type into an intent and
 * start this activity, in some cases then finishing the calling activity. onCreate reads the type
 * and adds either ErrorFragment, built from the intent extras, or NoServiceErrorFragment.
 */
package com.vallenex.itvfusion.tv.yourtv;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import androidx.fragment.app.Fragment;

import com.vallenex.android.utils.ErrorStringHelper;
import com.vallenex.itvfusion.tv.yourtv.shared.BaseTvActivity;

public class ErrorActivity extends BaseTvActivity {
    public static final int REQUEST_CODE_RESTART = 342;
    private final static int ERROR_FRAGMENT = 347;
    private final static int NO_SERVICE_ERROR_FRAGMENT = 348;
    private static final int INSUFFICIENT_QUOTA_FRAGMENT = 346;
    private final static String ARG_FRAGMENT_TYPE = "fragment_type";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_error);
        // Intents without a type, such as the one from makeIntentForRestartWarning, fall back to
        // ERROR_FRAGMENT.
        int fragmentType = getIntent().getIntExtra(ARG_FRAGMENT_TYPE, ERROR_FRAGMENT);
        Fragment fragment = null;
        if(fragmentType == ERROR_FRAGMENT) {
            // Missing extras take defaults here: custom image 0 and show logo true; the third
            // argument is always true.
            fragment = ErrorFragment.newInstance(
                    getIntent().getCharSequenceExtra("args.error_message_id"),
                    getIntent().getStringExtra("args.device_id"),
                    true,
                    getIntent().getIntExtra("args.custom_image", 0),
                    getIntent().getStringExtra("args.button_text"),
                    getIntent().getBooleanExtra("args.show_logo", true)
            );
        } else if(fragmentType == NO_SERVICE_ERROR_FRAGMENT) {
            fragment = new NoServiceErrorFragment();
        }

        // Added only on first creation; after recreation the fragment manager restores the
        // existing fragment, so no duplicate is added.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.error_container, fragment)
                    .commit();
        }
    }

    public static void finishWithError(Activity activity, int errorResId) {
        finishWithError(activity, ErrorStringHelper.getString(activity, errorResId));
    }

    /**
     * Starts the error screen from the caller, then finishes the caller so it is not left beneath
     * the error.
     */
    public static void finishWithError(Activity activity, CharSequence errorText) {
        showError(activity, errorText);
        activity.finish();
    }

    public static void finishWithNoServiceError(Activity activity) {
        showNoServiceError(activity);
        activity.finish();
    }

    public static void showError(Context context, int errorResId) {
        showError(context, ErrorStringHelper.getString(context, errorResId));
    }

    public static void showError(Context context, CharSequence errorText, boolean showLogo) {
        Intent intent = new Intent(context, ErrorActivity.class);
        intent.putExtra("args.error_message_id", errorText);
        intent.putExtra("args.show_logo", showLogo);
        intent.putExtra(ARG_FRAGMENT_TYPE, ERROR_FRAGMENT);
        // Starting an activity from a non-Activity context needs FLAG_ACTIVITY_NEW_TASK, or
        // startActivity throws.
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }

    public static void showError(Context context, CharSequence errorText) {
        showError(context, errorText, true);
    }

    public static void showNoServiceError(Context context) {
        Intent intent = new Intent(context, ErrorActivity.class);
        intent.putExtra(ARG_FRAGMENT_TYPE, NO_SERVICE_ERROR_FRAGMENT);
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }

    /**
     * Returns the intent without starting it, leaving launch to the caller; no type or show_logo
     * extra is set, so the defaults read in onCreate apply.
     */
    public static Intent makeIntentForRestartWarning(Context context) {
        Intent intent = new Intent(context, ErrorActivity.class);
        intent.putExtra("args.error_message_id", context.getString(R.string.generic_msg_wr_restart_required));
        intent.putExtra("args.custom_image", R.drawable.ic_device_settings);
        intent.putExtra("args.button_text", context.getString(R.string.generic_btn_ok));
        return intent;
    }
}
