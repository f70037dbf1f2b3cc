package com.vallenex.m11.client.sdk

object Const {
    const val LOG_TAG_ALL = "M11_SDK"

    /** Also writes every log line to the SDK log file; switched on once a session handler runs. */
    @JvmField
    var LOG_ALL_TO_FILE: Boolean = false
}
