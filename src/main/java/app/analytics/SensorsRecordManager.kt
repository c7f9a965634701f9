/*
 * Sends user profile attributes, super properties and events to the Sensors Analytics SDK as one
 * BaseAnalytics backend. initialize hands off to initSdk on the main looper. initSdk starts the
 * SDK, writes device profile fields, registers super properties and may log in, and only then
 * calls enable(), so isInitialized and isEnabled stay false until setup finishes. Profile updates
 * go through profileSet or profileSetOnce. Events flow from track into trackWithProps, which fills
 * defaults via setSuperProperties and may add scaled revenue. Two CommercePrefs flags limit the
 * country profile write and the login to one time each while the flags stay set.
 */
package app.analytics

import android.content.Context
import android.os.Looper
import app.cache.RecordMgr
import app.commerce.CommercePrefs
import app.events.BaseAnalytics
import app.events.DeviceInfo
import app.events.RecordMgrNew
import abtest2.ABTestConfig
import abtest2.ABTestManager2
import abtest2.ConfigScope
import com.ez.commerce.EzCommerceSdk
import com.ez.commerce.utils.HandlerUtil
import com.ez.commerce.utils.LogUtil
import com.sensorsdata.analytics.android.sdk.SAConfigOptions
import com.sensorsdata.analytics.android.sdk.SensorsDataAPI
import com.sensorsdata.analytics.android.sdk.plugin.encrypt.SAEncryptStorePlugin
import java.math.BigDecimal
import org.json.JSONObject

class SensorsRecordManager : BaseAnalytics("RecordMgrNew_Sensor") {

    /**
     * Stays null until updateUserId runs; a blank id is still stored, which makes isEnabled true
     * even though no profile is sent for it.
     */
    @JvmField
    var userId: String? = null
    @JvmField
    val revenueKey = "revenue_100000000"
    /**
     * Built on first use; updateFirstRewardAdRevenue and trackWithProps both scale revenue by it.
     */
    @JvmField
    val revenueMultiplier = lazy { BigDecimal.valueOf(100000000) }
    @JvmField
    val netTypeKey = "net_type"
    @JvmField
    val phoneRamKey = "phone_remaining_ram"
    @JvmField
    val sessionIdKey = "session_id"

    override val isInitialized get() = enabled

    /**
     * Needs both the inherited enabled flag, which initSdk sets at its end, and an earlier
     * updateUserId call.
     */
    override val isEnabled get() = enabled && userId != null

    override fun updatePushPermission(granted: Boolean) {
        val json = JSONObject().apply { put("u_pushpermission", if (granted) "allow" else "fail") }
        profileSet(json)
    }

    override fun updateThirdPartyId(thirdPartyId: String) {
        profileSetOnce(JSONObject().apply { put("u_third_party_id", thirdPartyId) })
    }

    override fun setAdId(adId: String) {
        LogUtil.i(logTag, "updateAdId: $adId")
    }

    override fun setLevel(level: Int) {
        LogUtil.i(tag, "updateUserLevel: $level")
        profileSet(JSONObject().apply { put("u_user_level", level) })
    }

    override fun updatePushTestTag(pushTestTag: String) {
        LogUtil.i(logTag, "updatePushTestTag: $pushTestTag")
        profileSet(JSONObject().apply { put("u_pushtest_tag", pushTestTag) })
    }

    override fun updateCountry(country: String) {
        // The flag is written before profileSet, so u_country is sent only on the first call. The
        // country super property below is re-registered on every call and replaces any country
        // registered earlier, including the telephony value from initSdk.
        if (!CommercePrefs.getBoolPref(KEY_BOOL_HAD_SET_SENSOR_U_COUNTRY, false)) {
            CommercePrefs.setBoolPref(KEY_BOOL_HAD_SET_SENSOR_U_COUNTRY, true)
            profileSet(JSONObject().apply { put("u_country", country) })
        }
        SensorsDataAPI.sharedInstance()
            .registerSuperProperties(JSONObject().apply { put("country", country) })
    }

    override fun updateFirstRewardAdRevenue(revenue: Double) {
        val json = JSONObject().apply {
            put("u_first_re", revenue)
            // Scaled copy of the revenue: 0.0025 becomes 250000.0. BigDecimal.valueOf works from
            // the decimal string form, so the product avoids binary rounding noise.
            put("u_first_re_100000000", BigDecimal.valueOf(revenue).multiply(revenueMultiplier.value).toDouble())
        }
        profileSetOnce(json)
    }

    override fun updatePhoneTotalRam(phoneTotalRam: Double) {
        LogUtil.i(tag, "updatePhoneTotalRam: $phoneTotalRam")
    }

    override fun updateUserId(userId: String, gaId: String) {
        this.userId = userId
        if (userId.isBlank()) {
            LogUtil.w(logTag, "moId is null")
        } else {
            val json = JSONObject().apply {
                put("u_user_id", userId)
                put("u_os_adid", gaId)
                put("u_third_party_id", gaId)
            }
            // Set-once, so u_third_party_id keeps whichever value from this method or
            // updateThirdPartyId reaches the SDK first.
            profileSetOnce(json)
            // The login id is serverPkgName, an underscore, then moId, so "p" and "9" give "p_9".
            // The flag is set before login so that initSdk will not log in again.
            if (!CommercePrefs.getBoolPref(KEY_BOOL_HAD_LOGIN_SENSOR, false)) {
                val moId = CommercePrefs.getMoId()
                if (!moId.isBlank()) {
                    CommercePrefs.setBoolPref(KEY_BOOL_HAD_LOGIN_SENSOR, true)
                    SensorsDataAPI.sharedInstance().login(EzCommerceSdk.serverPkgName + "_" + moId)
                }
            }
        }
    }

    override fun initialize(context: Context, properties: DeviceInfo, initCallback: (Boolean) -> Unit) {
        LogUtil.i(logTag, "Initialize sensors data SDK")
        val serverUrl = EzCommerceSdk.data.getSensorServerUrl()
        when {
            // With a blank URL nothing is started and initCallback is never invoked.
            serverUrl.isBlank() -> LogUtil.e(logTag, "Sensor server url is null")
            // Runs inline when already on the main thread and otherwise posts to it, so initSdk
            // reached through here always runs on the main looper.
            Looper.getMainLooper() == Looper.myLooper() -> initSdk(context, serverUrl, properties, initCallback)
            else -> HandlerUtil.postMain { initSdk(context, serverUrl, properties, initCallback) }
        }
    }

    fun initSdk(context: Context, serverUrl: String, deviceInfo: DeviceInfo, initCallback: (Boolean) -> Unit) {
        val saConfigOptions = SAConfigOptions(serverUrl).apply {
            enableLog(EzCommerceSdk.debug)
            enableTrackPageLeave(true, true)
            setAutoTrackEventType(15)
            enableTrackAppCrash()
            registerStorePlugin(SAEncryptStorePlugin(context))
            this.enableEncrypt(true)
            setFlushInterval(5000)
        }
        // The SDK must be started before the sharedInstance calls below.
        SensorsDataAPI.startWithConfigOptions(context, saConfigOptions)

        RecordMgr.recordSensorsInitFinish()
        RecordMgrNew.instance.reportSensorsInitFinish()

        profileSetOnce(JSONObject().apply {
            put("u_package_name", deviceInfo.serverPkgName)
            put("u_dpi", deviceInfo.dpi)
            put("u_screen_inch", deviceInfo.screenInch)
            put("u_screen_wh", deviceInfo.screenWH)
            put("u_phone_model", deviceInfo.model)
            put("u_os", deviceInfo.platform)
            put("u_sys_first_version", deviceInfo.firstInstallOsVersion)
            put("u_lang", deviceInfo.language)
            put("u_app_first_version", deviceInfo.firstInstallVersionCode)
            put("u_phone_total_ram", deviceInfo.totalMemGb)
        })

        // Current OS and app versions are overwritten on every start, while the fields above are
        // written only once.
        profileSet(JSONObject().apply {
            put("u_sys_version", deviceInfo.osVersion)
            put("u_app_version", deviceInfo.versionCode)
        })

        SensorsDataAPI.sharedInstance().registerSuperProperties(
            JSONObject().apply {
                put("app_version", deviceInfo.versionCode)
                put("lang", deviceInfo.language)
                put("os_version", deviceInfo.osVersion)
                put("country", CommercePrefs.getTelephonyCountry())
                put("package", deviceInfo.serverPkgName)
            }
        )

        // Shares its flag with updateUserId, so whichever path first sees a non-blank moId
        // performs the single login.
        if (!CommercePrefs.getBoolPref(KEY_BOOL_HAD_LOGIN_SENSOR, false)) {
            val moId = CommercePrefs.getMoId()
            if (!moId.isBlank()) {
                CommercePrefs.setBoolPref(KEY_BOOL_HAD_LOGIN_SENSOR, true)
                SensorsDataAPI.sharedInstance().login(EzCommerceSdk.serverPkgName + "_" + moId)
            }
        }

        // Enabling only after setup keeps isInitialized false until the SDK is started. The
        // callback then reports success, and A/B testing is initialized last, after the callback
        // returns.
        enable()
        initCallback(true)

        val debug = EzCommerceSdk.debug
        ABTestManager2.initialize(context, ABTestConfig(ConfigScope.SENSORS, debug), debug)
    }

    override fun profileSet(properties: JSONObject) {
        LogUtil.i(logTag, "Profile set: $properties")
        SensorsDataAPI.sharedInstance().profileSet(properties)
    }

    override fun profileSetOnce(properties: JSONObject) {
        LogUtil.i(logTag, "Profile set once: $properties")
        SensorsDataAPI.sharedInstance().profileSetOnce(properties)
    }

    override fun trackAppInstall() {
        LogUtil.i(logTag, "Track app install")
        SensorsDataAPI.sharedInstance().trackAppInstall()
    }

    override fun track(eventName: String, properties: JSONObject, logTime: Long) {
        trackWithProps("app", eventName, properties, 0.0, logTime)
    }

    /**
     * Despite the name, fills defaults into the event's own properties in place. Keys already
     * present are kept, so a caller-supplied net_type is not replaced. A null ramUsage becomes
     * 0.0, and session_id is the launch count as a string, such as "7".
     */
    override fun setSuperProperties(properties: JSONObject) {
        if (properties.opt(netTypeKey) == null) properties.put(netTypeKey, networkKind)
        if (properties.opt(phoneRamKey) == null) properties.put(phoneRamKey, ramUsage ?: 0.0)
        if (properties.opt(sessionIdKey) == null) properties.put(
            sessionIdKey,
            CommercePrefs.getLaunchCount().toString()
        )
    }

    override fun trackWithProps(
        eventType: String,
        eventName: String,
        properties: JSONObject,
        revenueValue: Double?,
        logTime: Long
    ) {
        // Mutates the caller's JSONObject, so the added defaults and revenue stay visible to the
        // caller after the call.
        setSuperProperties(properties)
        // Revenue is attached only for "ad" events with a non-null value. track always uses
        // "app", so it never adds revenue.
        if (eventType == "ad" && revenueValue != null) {
            // A revenueValue of 0.015 adds revenue_100000000 = 1500000.0 to the properties.
            properties.put(revenueKey, BigDecimal.valueOf(revenueValue).multiply(revenueMultiplier.value).toDouble())
        }
        LogUtil.i(logTag, "trackWithEventType eventType = $eventType, event: $eventName, properties: $properties")
        SensorsDataAPI.sharedInstance().track(eventName, properties)
    }

    private companion object {
        const val KEY_BOOL_HAD_SET_SENSOR_U_COUNTRY = "commerce_key_bool_had_set_sensor_u_country"
        const val KEY_BOOL_HAD_LOGIN_SENSOR = "commerce_key_bool_had_login_sensor"
    }
}
