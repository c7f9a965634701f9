package app.events

import android.content.Context
import org.json.JSONObject

/**
 * Contract for one analytics platform; RecordMgrNew keeps implementations in its platforms map,
 * looked up by platform key.
 */
interface Analytics {
    fun initialize(context: Context, deviceInfo: DeviceInfo, onComplete: (Boolean) -> Unit)

    fun trackAppInstall()

    fun setUserProperty(key: String, value: String)

    fun track2(eventName: String, props: JSONObject, ramUsage: Long)

    fun login2(userId: String)

    fun setAdId(adId: String)

    fun profileSetOnce(userProperties: JSONObject)

    fun profileSet(userProperties: JSONObject)

    fun setEnabled(enable: Boolean)

    /**
     * The pending-operation loop skips platforms reporting false, leaving their queued operations
     * untouched.
     */
    val isEnabled: Boolean

    val isInitialized: Boolean

    fun setDeviceId(deviceId: String)

    fun setUserId(networkId: String)

    fun setRamUsage(ramUsage: Double)

    fun setCpuUsage(cpuUsage: Double)

    fun setLevel(level: Int)

    fun setSuperProperties(props: JSONObject)

    fun trackWithProps(eventName: String, platform: String,
        props: JSONObject, type: Double?, value: Long
    )
}
