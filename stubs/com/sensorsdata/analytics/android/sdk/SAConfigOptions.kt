// Replacement of the Sensors SDK's options (its modules are not served): the settings SensorsDataAPI reads.
package com.sensorsdata.analytics.android.sdk

import com.sensorsdata.analytics.android.sdk.plugin.encrypt.SAEncryptStorePlugin

class SAConfigOptions(val serverUrl: String) {
    var logEnabled = false
        private set
    var flushInterval = 15000
        private set
    var autoTrackEventType = 0
        private set
    var encrypt = false
        private set
    var storePlugin: SAEncryptStorePlugin? = null
        private set

    fun enableLog(enable: Boolean) = apply { logEnabled = enable }

    /**
     * Ignored here, unlike Sensors, which then tracks page leaves.
     */
    fun enableTrackPageLeave(enable: Boolean, isTrackFragmentPageLeave: Boolean) = this

    fun setAutoTrackEventType(type: Int) = apply { autoTrackEventType = type }

    /**
     * Ignored here, unlike Sensors, which then tracks crashes.
     */
    fun enableTrackAppCrash() = this

    fun registerStorePlugin(plugin: SAEncryptStorePlugin) = apply { storePlugin = plugin }

    fun enableEncrypt(enable: Boolean) = apply { encrypt = enable }

    fun setFlushInterval(interval: Int) = apply { flushInterval = interval }
}
