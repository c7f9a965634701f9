/*
 * Maps a time zone id to its two-letter country code through ICU region data.
 */
package com.ez.commerce.utils

import android.icu.util.TimeZone

object TimeZoneUtils {
    /**
     * The country (upper-case ISO code) a time zone id belongs to; null for a blank or unknown id
     * or one tied to no country ("UTC", "Etc/GMT+1", which the region data gives as "001").
     */
    fun zoneIdToCountryCode(zoneId: String?): String? {
        if (zoneId.isNullOrBlank()) return null
        // Any exception from getRegion ends in null and does not reach the caller.
        val region = runCatching { TimeZone.getRegion(zoneId) }.getOrNull() ?: return null
        return region.takeIf { it.length == 2 }
    }
}
