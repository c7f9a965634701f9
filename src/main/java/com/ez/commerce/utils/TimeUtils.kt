/*
 * Single source of the current time, as epoch milliseconds, for the commerce utilities.
 */
package com.ez.commerce.utils

object TimeUtils {
    /** Wall-clock time in ms. */
    @JvmStatic
    fun getCurrentTime(): Long = System.currentTimeMillis()
}
