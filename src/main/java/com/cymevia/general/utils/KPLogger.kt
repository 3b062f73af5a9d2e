package com.cymevia.general.utils

import android.util.Log

/**
 * The SDK's logging, onto android.util.Log; messages without a tag go under the SDK's own.
 */
object KPLogger {
    private const val TAG = "CymeVia"

    @JvmStatic
    fun d(tag: String, msg: String) {
        Log.d(tag, msg)
    }

    @JvmStatic
    fun e(tag: String, msg: String) {
        Log.e(tag, msg)
    }

    @JvmStatic
    fun e(msg: String) {
        // Logs under TAG; use the two-argument form to log under a caller's own tag.
        Log.e(TAG, msg)
    }
}
