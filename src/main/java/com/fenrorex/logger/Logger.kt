/*
 * Sends info and warning messages to the Android log under one shared tag.
 */
package com.fenrorex.logger

import android.util.Log

object Logger {
    private const val TAG = "fenrorex"

    fun i(msg: String) {
        Log.i(TAG, msg)
    }

    fun w(msg: String) {
        Log.w(TAG, msg)
    }
}
