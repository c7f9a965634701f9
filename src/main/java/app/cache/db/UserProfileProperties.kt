/*
 * Keeps a user profile as a JSON object of properties behind one lock, where some keys become
 * fixed once set. The typed setters and setAll funnel into putProperty, which writes only when the
 * value differs and, for keys in the set-once record, restores the recorded value instead of
 * taking the new one. setPropertiesOnce adds keys not yet recorded, writes them into the profile
 * and saves the record through CommercePrefs, which is read back when an instance is created.
 * getProfile returns a copy that is rebuilt only after putProperty clears it.
 */
package app.cache.db

import app.commerce.CommercePrefs
import com.ez.commerce.utils.LogUtil
import com.ez.commerce.utils.Utilktx
import java.util.concurrent.atomic.AtomicReference
import org.json.JSONObject

class UserProfileProperties {


    private val lock = Any()
    private val props = JSONObject()
    /**
     * Last copy built by getProfile; null means props changed since then, so the next read
     * rebuilds it.
     */
    private val cachedProfile = AtomicReference<JSONObject?>(null)
    /**
     * Set-once keys and their fixed values, loaded from preferences at construction; null when
     * nothing was saved.
     */
    @Volatile private var profileSetOnce: JSONObject? = readCachedProfile()

    private fun readCachedProfile(): JSONObject? {
        val cachedProfileStr = CommercePrefs.getServerNewProfileSetOnce()
        return if (cachedProfileStr.isNotEmpty()) {
            Utilktx.toJSONObject(cachedProfileStr)
        } else {
            null
        }
    }


    fun setProperty(key: String, value: Any) = synchronized(lock) {
        putProperty(key, value, true)
    }

    /**
     * A copy of the current profile, rebuilt only after a change.
     */
    fun getProfile(): JSONObject = synchronized(lock) {
        // Copies props through its JSON text so callers never receive props itself; the same copy
        // is returned until a change clears it.
        cachedProfile.get() ?: JSONObject(props.toString()).also { cachedProfile.set(it) }
    }


    /**
     * 更新用户属性, first revenue
     */
    fun setFirstRevenue(amount: Double) {
        // Negative amounts are ignored; zero is still stored.
        if(amount< 0){
            return
        }
        setProperty("first_revenue", amount)
    }


    /**
     * 更新用户属性, appVersion
     */
    fun setAppVersion(appVersion: Int) {
        setProperty("app_version", appVersion)
    }




    /**
     * 更新用户属性, adId
     */
    fun setAdId(adId: String) {
        setProperty("ad_id", adId)
    }

    private fun putProperty(key: String, value: Any?, overwrite: Boolean) {
        var changed = false
        val existingValue = props.opt(key)
        if (overwrite) {
            val previous = profileSetOnce
            // Keys with no set-once entry take the new value normally.
            if (previous == null || !previous.has(key)) {
                // != calls equals, so writing an equal value leaves props and the cached copy
                // untouched.
                if (existingValue != value) {
                    try {
                        props.put(key, value)
                        LogUtil.d("RequestMobile", "put $key: $value")
                        changed = true
                    } catch (e: Exception) {
                        // 写入失败时不标记为已变更
                    }
                }
            } else {
                // A set-once key is forced back to its recorded value, and the new value only
                // appears in the warning.
                if (existingValue != previous[key]) {
                    props.put(key, previous[key])
                    changed = true
                }
                LogUtil.w(
                    "RequestMobile",
                    "key: $key, 跳过设置新的值: $value" +
                        ", 因为是profile_set_once属性,维持旧值: " + previous[key])
            }
        } else if (existingValue != value) {
            try {
                props.put(key, value)
                LogUtil.d("RequestMobile", "put $key: $value")
                changed = true
            } catch (e: Exception) {
                // 写入失败时不标记为已变更
            }
        }
        // Clearing the cache here is what makes getProfile see the change.
        if (changed) {
            cachedProfile.set(null)
        }
    }

    fun setAll(properties: JSONObject) = synchronized(lock) {
        // Each key passes through the same set-once check as a single setProperty call.
        properties.keys().forEach { key ->
            val value = properties[key]
            putProperty(key, value, true)
        }
    }


    /**
     * 更新用户属性, Push Permission
     */
    fun setPushPermission(enable: Boolean) {
        setProperty("push_permission", enable)
    }




    /**
     * 更新用户属性, screen_inch
     */
    fun setScreenInch(screenInch: Double) {
        // Stored as text, as dpi and user level are, so 6.5 becomes "6.5".
        setProperty("screen_inch", screenInch.toString())
    }


    /**
     * 更新用户属性, dpi
     */
    fun setDpi(dpi: Int) {
        setProperty("dpi", dpi.toString())
    }




    /**
     * 更新用户属性, 国家
     */
    fun setCountry(country:String) {
        setProperty("country", country)
    }


    fun setPropertiesOnce(properties: JSONObject) {
        // Empty input returns before taking the lock, so no record is created or saved.
        if (properties.length() == 0) return
        synchronized(lock) {
            if (profileSetOnce == null) profileSetOnce = JSONObject()
            var setProperty = false
            val json = profileSetOnce!!
            properties.keys().forEach { key: String ->
                val value = properties[key]
                // A recorded key is never replaced, even by a different value; only new keys reach
                // props and the record.
                if (json.has(key)) {
                    LogUtil.w(
                        "RequestMobile", "key: $key, 跳过设置新的值$value" +
                                ", 因为存在旧的值: " + json[key])
                } else {
                    putProperty(key, value, false)
                    setProperty = true
                    json.put(key, value)
                }
            }
            // The record was changed in place above; it is written to preferences only when at
            // least one key was added.
            if (setProperty) saveProfileSetOnce(json)
        }
    }

    /**
     * 更新用户属性, 用户等级
     */
    fun setUserLevel(userLevel: Int) {
        setProperty("user_level", userLevel.toString())
    }



    /**
     * 更新用户属性, language
     */
    fun setLanguage(language: String) {
        setProperty("lang", language)
    }

    private fun saveProfileSetOnce(profileOnce: JSONObject?) {
        profileOnce ?: return
        val profile = profileOnce.toString()
        CommercePrefs.setServerNewProfileSetOnce(profile)
        LogUtil.d("RequestMobile", "保存profileSetOnce: $profile")
        profileSetOnce = profileOnce
    }

    fun setOs(os: String){
        setProperty("os", os)
    }

    fun setOsAdId(osAdId: String){
        setProperty("os_adid", osAdId)
    }

    fun setOtherOsId(otherOsId: String){
        setProperty("other_os_id", otherOsId)
    }

    fun setPackageName(packageName: String){
        setProperty("package_name", packageName)
    }

    fun setPhoneModel(phoneModel: String){
        setProperty("phone_model", phoneModel)
    }

    fun setPushTestTag(pushTestTag: String){
        setProperty("push_test_tag", pushTestTag)
    }

    fun setScreenWH(screenWH: String){
        setProperty("screen_wh", screenWH)
    }


    fun setSessionId(sessionId: String){
        setProperty("session_id", sessionId)
    }

    fun setSysVersion(sysVersion: String){
        setProperty("sys_version", sysVersion)
    }

    fun setUserId(userId: String){
        setProperty("user_id", userId)
    }


}
