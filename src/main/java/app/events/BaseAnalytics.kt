/*
 * Base for Analytics backends holding a log tag, the latest reported RAM value and an enable flag
 * that, through this class, can only be turned on.
 */
package app.events

import com.ez.commerce.utils.LogUtil
import com.ez.commerce.utils.NetworkUtil

abstract class BaseAnalytics(val tag: String) : Analytics {
    var ramUsage: Double? = null
        private set
    var enabled: Boolean = false
        private set
    val logTag: String get() = tag

    fun updateCurrentRam(ram: Double) {
        ramUsage = ram
        LogUtil.i(tag, "updateCurrentRam: $ram")
    }

    fun enable() {
        enabled = true
    }

    companion object {
        @JvmStatic
        val networkKind: String
            get() = when (NetworkUtil.getNetworkType()) {
                "wifi" -> "wifi"
                "mobile" -> "sim"
                else -> "-1"
            }
    }
}
