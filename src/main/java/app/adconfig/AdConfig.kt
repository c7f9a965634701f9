/*
 * Holds one ad type's preload switch and its preload and show delays in milliseconds.
 */
package app.adconfig

data class AdConfig(
    val adType: String,
    val preloadSwitch: Int,
    val preloadDelayTimeMilliSecond: Long, //ms
    val showDelayTimeMilliSecond: Long, //ms
)
