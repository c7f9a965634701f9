/*
 * Keeps a map of user and device properties that is sent as encrypted JSON. setDeviceProperties
 * copies a DeviceInfo snapshot and other prefs into the map through setProperty. setProperty lets
 * set-once values from prefs win over new values, skips values that have not changed and clears
 * the JSON caches on each change. getEncryptedJson serialises and encrypts the map, reusing the
 * cached result until the next change. isReady reports whether user_id, country, lang and
 * first_revenue are all present, and stays true once they are.
 */
package app.net2

import app.commerce.CommercePrefs
import com.ez.commerce.EzCommerceSdk
import com.ez.commerce.utils.AppUtil
import com.ez.commerce.utils.DESUtil
import com.ez.commerce.utils.LogUtil
import com.ez.commerce.utils.Utilktx
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicReference
import org.json.JSONObject

class UserPropertiesTracker {
    /**
     * Set-once values from prefs, loaded on first use; any key here overrides the value
     * setProperty is given.
     */
    private val storedProperties by lazy { loadStoredProperties() }

    /**
     * The live map, seeded on first use from a copy of storedProperties; being a
     * ConcurrentHashMap, it cannot hold null values.
     */
    internal val properties by lazy { copyStoredProperties() }

    /**
     * Plain JSON of properties, built by getEncryptedJson and cleared on every change.
     */
    private val storedJsonCache = AtomicReference<String?>(null)

    /**
     * While this is set, getEncryptedJson returns it without rebuilding.
     */
    private val encryptedJsonCache = AtomicReference<String ?>(null)

    private val cachedCountryCache = AtomicReference<String?>(null)
    private val cachedDigest = AtomicReference<String?>(null)

    /**
     * Once isReady sets this to true, nothing resets it.
     */
    private val ready = AtomicBoolean(false)

    // 一次性复制到可变map（仅初始化时执行一次）
    private fun copyStoredProperties(): ConcurrentHashMap<String, Any> {
        val newMap = ConcurrentHashMap<String, Any>()
        if (storedProperties.isNotEmpty()) {
            newMap.putAll(storedProperties)
        }
        return newMap
    }

    /**
     * Example: with a stored country of "US", setProperty("country", "DE") writes "US", and does
     * nothing if "US" is already there.
     */
    internal fun setProperty(key: String, value: Any?) {
        var finalValue: Any? = value
        val any = storedProperties[key]
        if (any != null) {
            LogUtil.w(
                "HttpUtils_CommonMobile",
                "key: $key, 跳过设置新的值: $value, 因为是profile_set_once属性,维持旧值: $any"
            )
            finalValue = any
        }
        // 获取当前属性值
        val currentValue: Any? = properties[key]
        // 值相同则跳过更新
        if (currentValue == finalValue) {
            LogUtil.i("HttpUtils_CommonMobile", "key: $key, 跳过设置新的值: $value, 因为值相同")
            return
        }
        try {
            // A null value returns early above when there is no current value; otherwise the !!
            // throws, the catch swallows it, and the old value and the caches stay.
            properties.put(key, finalValue!!)
            LogUtil.d("HttpUtils_CommonMobile", "put $key: $finalValue")

            // 清除所有缓存
            storedJsonCache.set(null)
            encryptedJsonCache.set(null)
            cachedCountryCache.set(null)
            cachedDigest.set(null)
        } catch (ex: Exception) {
        }
    }

    private fun loadStoredProperties(): ConcurrentHashMap<String, Any> {
        val properties = ConcurrentHashMap<String, Any>()
        val storedJson: String = CommercePrefs.getServerNewProfileSetOnce()
        // An empty stored string leaves the set-once map empty.
        val json = if (storedJson.length > 0) Utilktx.toJSONObject(storedJson) else null
        if (json != null) {
            val keys = json.keys()
            while (keys.hasNext()) {
                val key: String = keys.next()
                properties[key] = json[key]
            }
        }
        return properties
    }

    fun setDeviceProperties(properties: DeviceInfo) {
        setUserId(properties.userId)
        setOsAdId(properties.osAdId)
        setAdId(properties.adId)
        setProperty("app_version", properties.versionCode)
        setProperty("package_name", properties.packageName)

        // Country falls back from prefs to telephony, then network, then time zone. An empty final
        // result is stored as "" and still counts for isReady, while a null one is dropped by
        // setProperty.
        var country: String? = CommercePrefs.getTelephonyCountry()

        if (country.isNullOrEmpty()) {
            country = AppUtil.getTelephonyCountryNoFallbackLocal(EzCommerceSdk.getContext())
            if (country.isNullOrEmpty()) {
                country = AppUtil.getCountryFromNetwork(EzCommerceSdk.getContext())
                if (country.isNullOrEmpty()) {
                    country = AppUtil.getCountryFromTimeZone()
                }
            }
        }

        setProperty("country", country)

        setProperty("session_id", CommercePrefs.getLaunchCount().toString())
        setProperty("lang", properties.language)
        // dpi and screen_inch go in as strings, whereas push_permission and phone_total_ram keep
        // Boolean and Double types in the JSON.
        setProperty("dpi", properties.dpi.toString())
        setProperty("screen_inch", properties.screenInch.toString())
        setProperty("screen_wh", properties.screenWH)
        setProperty("phone_model", properties.phoneModel)
        setProperty("os", properties.osName)
        setProperty("sys_version", properties.osVersion)
        setProperty("push_permission", properties.pushPermission)

        setUserLevel(properties.userLevel)

        setPushTestTag(properties.pushTestTag)

        // A negative eCPM leaves first_revenue unset.
        setFirstRevenue(properties.firstRewardVideoEcpm.toDouble())

        setProperty("phone_total_ram", properties.totalRam)

        val gyqd: String? = CommercePrefs.getSecureValueOne()
        if (gyqd != null) setProperty("gyqd", gyqd)

        val jhmc: String? = CommercePrefs.getSecureValueTwo()
        if (jhmc != null) setProperty("jhmc", jhmc)

        setProperty("no_ads", CommercePrefs.hasNoAdsFlag())

        // Called for its side effect: it latches ready once the required keys are present.
        isReady()
    }


    fun setAdId(adId: String) {
        // Empty ids are skipped, so an unset pref does not overwrite a known id.
        if (adId.isEmpty()) return
        setProperty("ad_id", adId)
    }

    fun setOsAdId(osAdId: String) {
        if (osAdId.isEmpty()) return
        setProperty("os_adid", osAdId)
    }

    fun setUserLevel(userLevel: Int) {
        setProperty("user_level", userLevel.toString())
    }

    fun setFirstRevenue(firstRevenue: Double) {
        // Example: -1.0 is skipped, while 0.0 is stored and makes first_revenue present for
        // isReady.
        if (firstRevenue < 0) return
        setProperty("first_revenue", firstRevenue)
    }

    fun setPushTestTag(pushTestTag: String) {
        setProperty("push_test_tag", pushTestTag)
    }

    fun setUserId(userId: String) {
        if (userId.isEmpty()) return
        setProperty("user_id", userId)
    }

    fun setCountry(country: String?) {
        setProperty("country", country)
    }

    fun isReady(): Boolean {
        if (ready.get()) return true
        // A country or lang of "" counts as present; only a missing key fails the check.
        ready.set(properties["user_id"] != null && properties["country"] != null && properties["lang"] != null && properties.containsKey("first_revenue"))
        return ready.get()
    }

    fun getEncryptedJson(): String {
        // 优先使用缓存的加密结果（当属性未发生变化时）
        val cachedJson = encryptedJsonCache.get()
        if (cachedJson != null) {
            return cachedJson
        }

        // 使用缓存的JSON字符串
        var jsonStr = storedJsonCache.get()
        if (jsonStr == null) {
            // 生成JSON字符串
            val localPropertiesCopy = HashMap(properties)

            val peopleJson = JSONObject()
            for ((key, value) in localPropertiesCopy) {
                peopleJson.put(key, value)
            }

            jsonStr = peopleJson.toString()
            storedJsonCache.set(jsonStr)
            LogUtil.d("HttpUtils_CommonMobile", "getJsonStr: $jsonStr")
        }

        // 使用加密库进行加密，并缓存结果
        val encryptJsonStr = DESUtil.encrypt(jsonStr)?:""
        encryptedJsonCache.set(encryptJsonStr)
        LogUtil.d(
            "HttpUtils_CommonMobile",
            "getEncryptJsonStr: jsonStr = $jsonStr, encryptJsonStr = $encryptJsonStr"
        )
        return encryptJsonStr
    }
}
