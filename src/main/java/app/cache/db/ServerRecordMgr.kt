/*
 * Keeps a user profile and turns app events into records for a batch uploader, which reads that
 * profile through a lambda. initialize fills the profile from stored prefs, device info and ad
 * revenue, then calls enable(). The update and profile methods each change profile fields after
 * that. track and trackWithProps build one RecordBean per event and add it to eventBatcher.
 * updateUserId stores the id that isEnabled needs, writes it into the profile and then flushes the
 * batcher.
 */
package app.cache.db

import android.content.Context
import com.ez.commerce.EzCommerceSdk
import com.ez.commerce.utils.LogUtil
import ad.AdMgr
import app.commerce.CommercePrefs
import app.events.BaseAnalytics
import app.events.DeviceInfo
import util.LogFormat
import org.json.JSONObject

class ServerRecordMgr : BaseAnalytics("RecordMgrNew_ServerNew") {

    /**
     * The one profile object: every setter in this class writes to it, and eventBatcher reads it.
     */
    val userProps = UserProfileProperties()

    @JvmField
    var userId: String? = null

    /**
     * The lambda runs each time the batcher calls it, so it returns the profile as it is at that
     * moment. Setter changes made after construction are therefore included.
     */
    val eventBatcher = BatchUploadStrategy(0) { userProps.getProfile() }

    /**
     * Fills the profile from CommercePrefs, DeviceInfo and AdMgr before enabling, and always
     * reports success.
     */
    override fun initialize(context: Context, properties: DeviceInfo, initCallback: (Boolean) -> Unit) {
        userProps.apply {
            setUserId(CommercePrefs.getMoId())
            setOsAdId(CommercePrefs.getGaid())
            setAdId(CommercePrefs.getAdId())
            setAppVersion(properties.versionCode)
            setPackageName(properties.serverPkgName)
            setCountry(CommercePrefs.getTelephonyCountry())
            // The session id is the launch count as text; for example, a count of 7 is stored as
            // "7".
            setSessionId(CommercePrefs.getLaunchCount().toString())
            setLanguage(properties.language)
            setDpi(properties.dpi)
            setScreenInch(properties.screenInch)
            setScreenWH(properties.screenWH)
            setPhoneModel(properties.model)
            setOs(properties.platform)
            setSysVersion(properties.osVersion)
            setPushPermission(properties.notificationEnabled)
            setUserLevel(CommercePrefs.getUserLevel())
            setPushTestTag(CommercePrefs.getHadCreatedPushTestTag())
            setFirstRevenue(AdMgr.getFirstRewardRevenue().toDouble())
        }
        // enable() comes after every field is set, so by the time isInitialized turns true the
        // profile is already filled.
        enable()
        LogUtil.i(logTag, "Server data SDK initialized successfully")
        initCallback(true)
    }

    override fun setAdId(adId: String) {
        LogFormat.logUpdate("updateAdId: ", adId, LogUtil, logTag)
        userProps.setAdId(adId)
    }

    override fun profileSet(properties: JSONObject) {
        LogUtil.i(logTag, "profileSet: $properties")
        userProps.setAll(properties)
    }

    override fun profileSetOnce(properties: JSONObject) {
        LogUtil.i(logTag, "profileSetOnce: $properties")
        userProps.setPropertiesOnce(properties)
    }

    /**
     * This checks only enable(); unlike isEnabled, it does not need a user id.
     */
    override val isInitialized: Boolean get() = enabled
    override fun trackAppInstall() {
    }

    /**
     * isEnabled needs both enable() and a user id; userId is set only by updateUserId.
     */
    override val isEnabled: Boolean get() = enabled && userId != null

    override fun setSuperProperties(properties: JSONObject) {
    }

    override fun updateCountry(country: String) {
        LogFormat.logUpdate("updateCountry: ", country, LogUtil, logTag)
        userProps.setCountry(country)
    }

    override fun updateUserId(userId: String, gaId: String) {
        LogFormat.logUpdate("updateUserId: ", userId, LogUtil, logTag)
        this.userId = userId
        userProps.apply {
            setUserId(userId)
            setOsAdId(gaId)
        }
        // The flush runs after the profile holds the new id and ad id, so the profile lambda
        // returns the updated values during this flush.
        eventBatcher.flush()
    }

    override fun track(eventName: String, properties: JSONObject, logTime: Long) {
        // In debug builds the name gets the prefix "test_"; otherwise it
        // is sent unchanged.
        val trackingEvent = if (EzCommerceSdk.debug) "test_$eventName" else eventName
        LogUtil.i(logTag, "track: $trackingEvent, $properties")
        eventBatcher.add(RecordBean.newRecordBean().also {
            it.event = trackingEvent
            it.eventType = "app"
            // The whole JSON is stored as text, including an "is_immediate" key if there is one.
            it.attributeValue = properties.toString()
            it.clientCache = false
            it.clientLogTime = logTime
            it.netType = networkKind
            // The RAM field is set only when ramUsage is non-null; otherwise it keeps whatever
            // value newRecordBean gave it.
            ramUsage?.let { ram -> it.phoneRemainingRam = ram.toDouble() }
            // optBoolean gives false when "is_immediate" is missing or cannot be read as a
            // boolean. For example, {"is_immediate": true} sets the flag and {} leaves it false.
            it.cacheFlag = properties.optBoolean("is_immediate", false)
        })
    }

    override fun updateFirstRewardAdRevenue(revenue: Double) {
        LogUtil.i(tag, "updateFirstRewardAdRevenue: $revenue")
        userProps.setFirstRevenue(revenue)
    }

    override fun updatePushPermission(granted: Boolean) {
        LogUtil.i(tag, "updatePushPermission: $granted")
        userProps.setPushPermission(granted)
    }

    override fun setLevel(level: Int) {
        LogUtil.i(tag, "updateUserLevel: $level")
        userProps.setUserLevel(level)
    }

    override fun updatePushTestTag(pushTestTag: String) {
        LogFormat.logUpdate("updatePushTestTag: ", pushTestTag, LogUtil, logTag)
        userProps.setPushTestTag(pushTestTag)
    }

    override fun updatePhoneTotalRam(phoneTotalRam: Double) {
        LogUtil.i(tag, "updatePhoneTotalRam: $phoneTotalRam")
        // Total RAM goes through the generic property setter under the key "phone_total_ram"; it
        // has no dedicated field.
        userProps.setProperty("phone_total_ram", phoneTotalRam)
    }

    override fun updateThirdPartyId(thirdPartyId: String) {
        LogFormat.logUpdate("updateThirdPartyId: ", thirdPartyId, LogUtil, logTag)
        userProps.setOtherOsId(thirdPartyId)
    }

    /**
     * Same record as track, but the caller gives eventType; revenue is only logged.
     */
    override fun trackWithProps(eventType: String, eventName: String, properties: JSONObject, revenue: Double?, logTime: Long) {
        // Uses the same debug-only "test_" prefix as track.
        val trackingEvent = if (EzCommerceSdk.debug) "test_$eventName" else eventName
        LogUtil.i(logTag, "trackWithEventType: $eventType, $trackingEvent, $properties, $revenue")
        eventBatcher.add(RecordBean.newRecordBean().also {
            it.event = trackingEvent
            it.eventType = eventType
            it.attributeValue = properties.toString()
            it.clientCache = false
            it.clientLogTime = logTime
            it.netType = networkKind
            ramUsage?.let { ram -> it.phoneRemainingRam = ram.toDouble() }
            it.cacheFlag = properties.optBoolean("is_immediate", false)
        })
    }
}
