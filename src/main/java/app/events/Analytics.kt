/*
 * Declares what each analytics platform backend implements: setup with a completion callback,
 * event tracking with a caller-supplied log time, user and device identifiers, profile properties
 * and attribute setters.
 */
package app.events

import android.content.Context
import org.json.JSONObject

interface Analytics {
    fun initialize(context: Context, deviceInfo: DeviceInfo, onComplete: (Boolean) -> Unit)

    fun trackAppInstall()

    fun updateUserId(moId: String, gaId: String)

    fun track(eventName: String, props: JSONObject, logTime: Long)

    fun updateThirdPartyId(thirdPartyId: String)

    fun setAdId(adId: String)

    fun profileSetOnce(userProperties: JSONObject)

    fun profileSet(userProperties: JSONObject)

    fun updatePushPermission(granted: Boolean)

    /**
     * The pending-operation loop only asks a platform for its queued count while this is true.
     */
    val isEnabled: Boolean

    val isInitialized: Boolean

    fun updateCountry(country: String)

    fun updatePushTestTag(pushTestTag: String)

    fun updatePhoneTotalRam(phoneTotalRam: Double)

    fun updateFirstRewardAdRevenue(revenue: Double)

    fun setLevel(level: Int)

    fun setSuperProperties(props: JSONObject)

    fun trackWithProps(eventType: String, eventName: String,
        props: JSONObject, revenue: Double?, logTime: Long
    )
}
