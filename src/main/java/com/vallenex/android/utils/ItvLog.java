package com.vallenex.android.utils;

import android.util.Log;

import java.util.IllegalFormatException;
import java.util.Locale;

/**
 * The app's logging front: android.util.Log with printf-style arguments. A Throwable given as the
 * last argument is logged with its stack trace.
 */
public final class ItvLog {
    /** Set by the app at start; some code paths differ on Fire TV. */
    public static boolean IS_FIRE_TV = false;
    private static boolean debugAsInfo = false;

    private ItvLog() {
    }

    /** Devices that hide debug output get debug messages at info level. */
    public static void logDebugAsInfo(boolean enabled) {
        debugAsInfo = enabled;
    }

    public static int v(String tag, String msg, Object... args) {
        return log(Log.VERBOSE, tag, msg, args);
    }

    public static void d(String tag, String msg, Object... args) {
        log(debugAsInfo ? Log.INFO : Log.DEBUG, tag, msg, args);
    }

    public static int i(String tag, String msg, Object... args) {
        return log(Log.INFO, tag, msg, args);
    }

    public static int w(String tag, String msg, Object... args) {
        return log(Log.WARN, tag, msg, args);
    }

    public static int e(String tag, String msg, Object... args) {
        return log(Log.ERROR, tag, msg, args);
    }

    private static int log(int level, String tag, String msg, Object[] args) {
        String text = String.valueOf(msg);
        if (args != null && args.length > 0) {
            try {
                text = String.format(Locale.US, text, args);
            } catch (IllegalFormatException ignored) {
                // the message is logged as given
            }
            Object last = args[args.length - 1];
            if (last instanceof Throwable) {
                text += '\n' + Log.getStackTraceString((Throwable) last);
            }
        }
        return Log.println(level, tag, text);
    }
}
