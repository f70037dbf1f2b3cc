package com.vallenex.android.throwables;

import com.vallenex.android.R;

import java.io.IOException;
import java.net.HttpURLConnection;

/**
 * The error that the backend returns with a failed request (its return code, message and
 * additional information such as an update link), and the message that the app shows for a
 * failure.
 */
public class EdgeCommError {
    /** Return codes that the app tells apart. */
    public static final int LOGIN_FAILED = 1001;
    public static final int DEPROVISIONED_DEVICE = 1002;
    public static final int INACTIVE_DEVICE = 1003;
    public static final int UPDATE_REQUIRED = 1004;
    public static final int EMAIL_LOGIN_REQUIRED = 1005;
    public static final int MIGRATING = 1006;

    private final int returnCode;
    private final String message;
    private final String additionalInfo;

    public EdgeCommError(int returnCode, String message, String additionalInfo) {
        this.returnCode = returnCode;
        this.message = message;
        this.additionalInfo = additionalInfo;
    }

    public int getReturnCode() {
        return returnCode;
    }

    @Override
    public String toString() {
        return returnCode + " " + message;
    }

    /** The backend's additional information for the failure (device status, update link), or null. */
    public static String getAdditionalInfo(Exception e) {
        EdgeCommError error = e instanceof EdgeCommException ? ((EdgeCommException) e).getError() : null;
        return error != null ? error.additionalInfo : null;
    }

    /** The string resource of the message that the app shows for the failure. */
    public static int getMessageForError(Exception e) {
        if (!(e instanceof EdgeCommException)) {
            return e instanceof IOException ? R.string.login_msg_er_server_unreachable : R.string.rec_msg_er_generic;
        }
        EdgeCommException ece = (EdgeCommException) e;
        if (ece.getError() != null) {
            switch (ece.getError().returnCode) {
                case LOGIN_FAILED:
                    return R.string.login_msg_er_login_failed;
                case DEPROVISIONED_DEVICE:
                    return R.string.login_msg_er_deprovisioned_device;
                case INACTIVE_DEVICE:
                    return R.string.login_msg_er_inactive_device;
                case UPDATE_REQUIRED:
                    return R.string.update_needed;
                case EMAIL_LOGIN_REQUIRED:
                    return R.string.email_login_required;
                case MIGRATING:
                    return R.string.migrating_error_message;
                default:
                    break;
            }
        }
        int code = ece.getResponseCode();
        if (code == HttpURLConnection.HTTP_UNAUTHORIZED || code == HttpURLConnection.HTTP_FORBIDDEN) {
            return R.string.login_msg_er_login_failed;
        }
        return code >= 500 ? R.string.login_msg_er_server_unreachable : R.string.rec_msg_er_generic;
    }

    /** Whether the message (from getMessageForError) asks for an app update. */
    public static boolean isUpdateRequiredError(int messageResId) {
        return messageResId == R.string.update_needed;
    }

    /** Whether the message (from getMessageForError) means the stored credentials no longer work. */
    public static boolean isErrorRequiringClearCredentials(int messageResId) {
        return messageResId == R.string.login_msg_er_login_failed
                || messageResId == R.string.login_msg_er_deprovisioned_device
                || messageResId == R.string.email_login_required;
    }
}
