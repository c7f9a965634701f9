/*
 * Wraps android Log with level filtering and splits long messages into chunks. A message prints
 * only when loggable is true and logLevel is at or below that method's level. Because loggable
 * starts false, nothing is printed until it is enabled.
 */
package com.ez.commerce.utils

import android.util.Log

object LogUtil {

    const val VERBOSE = 0
    const val DEBUG = 1
    const val INFO = 2
    const val WARN = 3
    const val ERROR = 4
    const val NONE = 5

    /**
     * Levels rise from VERBOSE to NONE. Setting NONE suppresses every method, and the default
     * DEBUG suppresses only v.
     */
    var logLevel = DEBUG
    var loggable = false

    private const val MAX_LOG_LENGTH = 4000

    /**
     * Emits consecutive slices of up to 4000 characters. A 9000-character message makes three
     * calls: 0–4000, 4000–8000 and 8000–9000. An empty message makes no call.
     */
    private fun printChunkedLog(tag: String, msg: String, logFunction: (String, String) -> Unit) {
        var startIndex = 0
        val msgLength = msg.length
        while (startIndex < msgLength) {
            val endIndex = minOf(msgLength, startIndex + MAX_LOG_LENGTH)
            val chunk = msg.substring(startIndex, endIndex)
            logFunction(tag, chunk)
            startIndex = endIndex
        }
    }

    fun d(tag: String, msg: String) {
        if (loggable && logLevel <= DEBUG) {
            printChunkedLog(tag, msg) { t, m -> Log.d(t, m) }
        }
    }

    fun e(tag: String, msg: String) {
        if (loggable && logLevel <= ERROR) {
            printChunkedLog(tag, msg) { t, m -> Log.e(t, m) }
        }
    }

    fun i(tag: String, msg: String) {
        if (loggable && logLevel <= INFO) {
            printChunkedLog(tag, msg) { t, m -> Log.i(t, m) }
        }
    }

    fun v(tag: String, msg: String) {
        if (loggable && logLevel <= VERBOSE) {
            printChunkedLog(tag, msg) { t, m -> Log.v(t, m) }
        }
    }

    fun w(tag: String, msg: String) {
        if (loggable && logLevel <= WARN) {
            printChunkedLog(tag, msg) { t, m -> Log.w(t, m) }
        }
    }

    /**
     * When the throwable has more than 100 stack frames, only its full stack trace string is
     * printed, in chunks, and msg is dropped. Otherwise a single Log.e call carries msg and the
     * throwable.
     */
    fun e(tag: String, msg: String, t: Throwable) {
        if (loggable && logLevel <= ERROR) {
            if (t.stackTrace.size > 100) {
                val stackTraceString = Log.getStackTraceString(t)
                printChunkedLog(tag, stackTraceString) { tg, m -> Log.e(tg, m) }
            } else {
                Log.e(tag, msg, t)
            }
        }
    }
}
