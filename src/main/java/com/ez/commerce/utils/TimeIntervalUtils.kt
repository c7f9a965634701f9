/*
 * Records wall-clock times under keys in CommercePrefs and reports the milliseconds elapsed since
 * each.
 */
package com.ez.commerce.utils

import app.commerce.CommercePrefs

/**
 * Named time points kept in the preferences, and the time elapsed since each.
 */
object TimeIntervalUtils {

    fun saveTimePoint(key: String) {
        CommercePrefs.setLongPref(key, TimeUtils.getCurrentTime())
    }

    /**
     * A point never saved counts from 0, so its interval is the whole current time.
     */
    fun getIntervalFromNow(key: String): Long {
        // A point saved at 1000 and read at 4500 gives 3500; saving again under the same key
        // replaces the point.
        return TimeUtils.getCurrentTime() - CommercePrefs.getLongPref(key)
    }
}
