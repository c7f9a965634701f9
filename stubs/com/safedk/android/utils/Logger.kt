// Stand-in for SafeDK's instrumentation logger: writes the line to the debug log.
package com.safedk.android.utils

import android.util.Log

object Logger {
    @JvmStatic
    fun d(msg: String) {
        Log.d("SafeDK", msg)
    }
}
