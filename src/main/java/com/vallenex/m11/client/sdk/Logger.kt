/*
 * Sends SDK messages to logcat under one tag and, in debug builds with Const.LOG_ALL_TO_FILE set,
 * also appends them with a timestamp to the SDK log file on an IO coroutine. Level methods take
 * lambdas so text is built only on a logging branch, and errors come as a text/throwable Pair.
 * Debug and verbose output exist only in debug builds, and LOG_DEBUG_AS_INFO raises each of them
 * one level.
 */
package com.vallenex.m11.client.sdk

import android.util.Log
import androidx.annotation.Keep
import com.vallenex.m11.client.sdk.storage.PermanentStore
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

@Keep
internal object Logger {

    const val TAG = "M11_SDK"
    /**
     * Chunk ceiling for vFull, kept under logcat's per-entry limit; a comma cut counts only at
     * index 80 or later.
     */
    private const val LOGCAT_MAX_LENGTH = 3950
    private const val LOGCAT_MIN_LENGTH = 80
    /**
     * Shared by every file write; SimpleDateFormat is not thread-safe, so writers lock it while
     * formatting.
     */
    val dateFormatter = SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US)

    @JvmField
    var LOG_DEBUG_AS_INFO: Boolean = false

    inline fun d(message: () -> String) {
        if (BuildConfig.DEBUG) {
            if (LOG_DEBUG_AS_INFO) {
                Log.i(TAG, message())
            } else {
                Log.d(TAG, message())
            }
            // message() runs a second time here, so the lambda is evaluated twice when file
            // logging is on.
            if (Const.LOG_ALL_TO_FILE) {
                message().let { logToFile { "DEBUG: $it" to null } }
            }
        }
    }

    inline fun i(message: () -> String) {
        Log.i(TAG, message())
        if (Const.LOG_ALL_TO_FILE) {
            message().let { logToFile { "INFO: $it" to null } }
        }
    }

    inline fun v(message: () -> String) {
        if (BuildConfig.DEBUG) {
            if (LOG_DEBUG_AS_INFO) {
                Log.d(TAG, message())
            } else {
                Log.v(TAG, message())
            }
        }
    }

    inline fun w(message: () -> String) {
        Log.w(TAG, message())
        if (Const.LOG_ALL_TO_FILE) {
            message().let { logToFile { "WARN: $it" to null } }
        }
    }

    inline fun e(message: () -> Pair<String, Throwable?>) {
        val (msg, errorOr) = message()
        Log.e(TAG, msg, errorOr)
        if (Const.LOG_ALL_TO_FILE) {
            logToFile { "ERROR: $msg" to errorOr }
        }
    }

    /** [message] gives the text, or a Pair of the text and an error. */
    fun logToFile(message: () -> Any) {
        if (BuildConfig.DEBUG) {
            // A non-Pair result becomes (value, null); a Pair's second item is used only if it is
            // a Throwable.
            val (msg, errorOr) = message().let { it as? Pair<*, *> ?: (it to null) }
            val errorStackTrace = (errorOr as? Throwable)?.stackTraceToString()
            // Each call launches its own IO coroutine, so entries written close together may reach
            // the file out of order.
            CoroutineScope(Dispatchers.IO).launch {
                // A null path skips the write and logs a logcat warning instead.
                PermanentStore.resolvePath(M11_LOG_FILE, false)?.let {
                    val file = File(it)
                    val date = synchronized(dateFormatter) { dateFormatter.format(Date()) }
                    file.appendText("$date\t$msg\n")
                    if (errorStackTrace != null) {
                        file.appendText("$date\t${errorStackTrace}")
                    }
                } ?: Log.w(TAG, "logToFile: can not result full path for log file $M11_LOG_FILE")
            }
        }
    }

    fun loggerError(message: String, error: Throwable?): Pair<String, Throwable?> = message to error

    fun loggerInfo(message: String): Pair<String, Throwable?> = message to null

    /** Logs [parts] joined, under [tag]. */
    fun d(tag: String, vararg parts: String) = d { "$tag: " + parts.joinToString("") }

    fun d(tag: String, message: () -> String) = d { "$tag: ${message()}" }

    fun log(tag: String, vararg parts: String) = i { "$tag: " + parts.joinToString("") }

    /**
     * A 5000-character text whose last comma at or before index 3950 sits at 3000 prints
     * characters 0 to 2999, then the remaining 2000, starting with that comma.
     */
    fun vFull(message: String) {

        var rest = message
        var cutIdx: Int
        // split long messages into logcat-sized chunks, preferably at a comma
        do {
            cutIdx =
                if ((rest.length > LOGCAT_MAX_LENGTH))
                    // No comma (-1), or one before index 80, gives a hard cut at 3950.
                    rest.lastIndexOf(",", LOGCAT_MAX_LENGTH).let { if (it < LOGCAT_MIN_LENGTH) LOGCAT_MAX_LENGTH else it }
                else
                    rest.length
            printNoEmpty(rest.substring(0, cutIdx))
            rest = rest.substring(cutIdx).trim { it <= ' ' }
        } while (rest.isNotEmpty())

    }

    private fun printNoEmpty(msg: String) {
        if (msg.isNotEmpty()) {
            if (LOG_DEBUG_AS_INFO) {
                Log.i(TAG, msg)
            } else {
                Log.v(TAG, msg)
            }
        }
    }


}
