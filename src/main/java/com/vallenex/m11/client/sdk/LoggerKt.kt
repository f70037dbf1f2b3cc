/*
 * Names the log file that Logger resolves through PermanentStore and appends to.
 */
@file:JvmName("LoggerKt")

package com.vallenex.m11.client.sdk

const val M11_LOG_FILE = "m11_sdk_log.txt"
