/*
 * Writes info lines through a LogUtil; log and logUpdate behave the same, and a null value prints
 * as the text null, so "count=" with null gives "count=null".
 */
package util

import com.ez.commerce.utils.LogUtil

/**
 * Log lines of the form "prefix + value" through the given logger.
 */
object LogFormat {
    @JvmStatic
    fun log(prefix: String, value: Any?, logger: LogUtil, tag: String) {
        logger.i(tag, prefix + value)
    }

    @JvmStatic
    fun logUpdate(prefix: String, value: Any?, logger: LogUtil, tag: String) {
        logger.i(tag, prefix + value)
    }
}
