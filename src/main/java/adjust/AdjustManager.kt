/*
 * Wraps the Adjust SDK for the app. init starts the SDK only when an app token is set, reads the
 * adid, loads the key-behaviour event config and then runs the cold-start check. Events given to
 * send are held in pendingEvents until the SDK is started and the config is filled, and
 * flushIfReady then sends them in order. The adid is stored, handed to HttpUtils and uploaded
 * once. A failed upload is retried from a foreground listener, and AdIdUploadCallback removes that
 * listener after a successful upload.
 */
package adjust

import android.content.Context
import app.cache.RecordMgr
import app.commerce.CommercePrefs
import app.config2.ConfigManager
import app.events.RecordMgrNew
import app.net2.ResponseBean
import com.adjust.sdk.Adjust
import com.adjust.sdk.AdjustAdRevenue
import com.adjust.sdk.AdjustConfig
import com.adjust.sdk.AdjustEvent
import com.ez.commerce.EzCommerceSdk
import com.ez.commerce.net.HttpUtils
import com.ez.commerce.utils.ActivityMgr
import com.ez.commerce.utils.LogUtil
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import org.json.JSONArray
import org.json.JSONException

/**
 * Adjust: starts the SDK, tracks key-behaviour events and ad revenue, keeps the key-behaviour event config
 * and uploads the Adjust adid to the server.
 */
object AdjustManager {
    private const val TAG = "AdjustMgr"
    private const val KEY_ADID_UPLOADED = "commerce_key_bool_adjust_adid_uploaded"
    /**
     * Prefix for per-event flags; an event named x is flagged under this prefix plus "x".
     */
    private const val KEY_EVENT_UPLOADED = "commerce_key_bool_adjust_event_uploaded_"

    /**
     * The config fill runs on the main dispatcher; eventCfgLock guards the list it replaces.
     */
    private val scope = MainScope()
    /**
     * A coroutine Mutex, which is not reentrant. Calling withEventCfgListLock from inside another
     * withLock on it suspends forever.
     */
    val eventCfgLock = Mutex()
    /**
     * Read or change only while holding eventCfgLock.
     */
    val eventCfgList: MutableList<AdjustEventCfg> = mutableListOf()

    /**
     * Set only after initSdk. trackAdRevenue drops revenue while this is false instead of queuing
     * it.
     */
    @Volatile
    private var started = false
    /**
     * Set after the first fill and never cleared, so a later empty config does not hold events
     * back again.
     */
    @Volatile
    private var cfgFilled = false
    /**
     * Guarded by synchronizing on the list itself in send and flushIfReady.
     */
    private val pendingEvents = mutableListOf<AdjustEvent>()

    /**
     * Keeps the first call and the foreground retries from starting two uploads at once.
     */
    @Volatile
    private var uploadInProgress = false
    var appStatusListener: ActivityMgr.OnAppStatusListener? = null
        private set

    fun init(context: Context) {
        val appToken = EzCommerceSdk.getData().getAdjustAppToken()
        // With a blank token, started stays false, so events passed to send stay in memory because
        // flushIfReady requires started.
        if (appToken.isBlank()) {
            LogUtil.e(TAG, "Adjust appToken 为空，不初始化")
            return
        }
        val environment = if (EzCommerceSdk.debug) AdjustConfig.ENVIRONMENT_SANDBOX else AdjustConfig.ENVIRONMENT_PRODUCTION
        Adjust.initSdk(AdjustConfig(context, appToken, environment))
        started = true
        // A null or empty adid is ignored, so no upload is attempted.
        Adjust.getAdid { adid -> if (!adid.isNullOrEmpty()) onAdidRead(adid) }
        // The event config is filled again whenever the server config is parsed.
        ConfigManager.addListener(object : ConfigManager.ConfigListener {
            override fun onConfigFetchStart() {}
            override fun onConfigParsed() {
                scope.launch { fillKeyBehaviorEventCfg() }
            }
        })
        // The cold-start check runs only after the first fill, so it sees the configured events.
        scope.launch {
            fillKeyBehaviorEventCfg()
            KeyBehaviorMgr.checkKeyBehaviorWhenColdStart()
        }
    }

    suspend fun fillKeyBehaviorEventCfg() {
        val configStr = ConfigManager.getConfigValue("event_config")
        // A blank or "NOT_CONFIGURED" remote value falls back to the SDK's bundled event config.
        val list = parseEventCfgJson(
            if (configStr.isBlank() || configStr == ConfigManager.NOT_CONFIGURED) {
                EzCommerceSdk.getData().getAdjustEventCfg()
            } else {
                configStr
            }
        )
        // Replace the whole list under the lock so readers never see a half-filled configuration.
        eventCfgLock.withLock {
            // Each fill replaces the list, so an unparseable config leaves it empty.
            eventCfgList.clear()
            eventCfgList.addAll(list)
        }
        cfgFilled = true
        // Also sends anything queued before the config arrived, provided the SDK has started.
        flushIfReady()
    }

    /** A JSON array of {eventType, eventName, eventToken, value1, value2}; entries without a type are skipped. */
    fun parseEventCfgJson(json: String): List<AdjustEventCfg> {
        return try {
            // Invalid JSON gives an empty list. Array elements that are not objects are skipped,
            // and a missing field reads as "". For example, [{"eventType":""},{"eventType":"a"}]
            // yields one entry.
            val array = JSONArray(json)
            (0 until array.length()).mapNotNull { i ->
                val obj = array.optJSONObject(i) ?: return@mapNotNull null
                AdjustEventCfg(
                    obj.optString("eventType"),
                    obj.optString("eventName"),
                    obj.optString("eventToken"),
                    obj.optString("value1"),
                    obj.optString("value2")
                ).takeIf { it.eventType.isNotEmpty() }
            }
        } catch (e: JSONException) {
            LogUtil.e(TAG, "parseEventCfgJson error: $json", e)
            emptyList()
        }
    }

    suspend fun <R> withEventCfgListLock(block: List<AdjustEventCfg>.() -> R): R {
        // The block gets the live list as a read-only view and should not keep it beyond the call.
        return eventCfgLock.withLock { eventCfgList.block() }
    }

    /** Sends the events held back while the SDK was not started or the config not yet filled. */
    fun flushIfReady() {
        if (!started || !cfgFilled) return
        // The queue is copied and cleared under the monitor, and the SDK calls then run outside
        // it.
        val events = synchronized(pendingEvents) { pendingEvents.toList().also { pendingEvents.clear() } }
        events.forEach { Adjust.trackEvent(it) }
    }

    private fun send(event: AdjustEvent) {
        if (started && cfgFilled) {
            Adjust.trackEvent(event)
        } else {
            synchronized(pendingEvents) { pendingEvents.add(event) }
        }
    }

    fun trackEvent(eventName: String?, eventToken: String?) {
        // A null or blank token drops the event; eventName is only logged.
        if (eventToken.isNullOrBlank()) {
            LogUtil.e(TAG, "trackEvent $eventName: token 为空")
            return
        }
        LogUtil.i(TAG, "trackEvent $eventName token = $eventToken")
        send(AdjustEvent(eventToken))
    }

    /** One-shot key-behaviour events: sent once, then marked uploaded. */
    fun trackEventWithRevenue(eventName: String, eventToken: String, revenue: Double?, currency: String?) {
        if (eventToken.isBlank()) {
            LogUtil.e(TAG, "trackEventWithRevenue $eventName: token 为空")
            return
        }
        val event = AdjustEvent(eventToken)
        // With no revenue the event carries none, and a missing currency becomes "USD".
        if (revenue != null) {
            event.setRevenue(revenue, currency ?: "USD")
        }
        LogUtil.i(TAG, "trackEventWithRevenue $eventName token = $eventToken revenue = $revenue")
        send(event)
        // The event is flagged uploaded even when send has only queued it, and this method does
        // not check the flag itself.
        CommercePrefs.setBoolPref(KEY_EVENT_UPLOADED + eventName, true)
    }

    /**
     * False for any event that was never flagged.
     */
    fun isEventUploaded(eventName: String): Boolean = CommercePrefs.getBoolPref(KEY_EVENT_UPLOADED + eventName, false)

    fun trackAdRevenue(network: String?, adUnitId: String, placement: String?, revenue: Double) {
        if (!started) return
        // Revenue is always reported in USD with a fixed source name.
        val adRevenue = AdjustAdRevenue("applovin_max_sdk").apply {
            setRevenue(revenue, "USD")
            setAdRevenueNetwork(network)
            setAdRevenueUnit(adUnitId)
            setAdRevenuePlacement(placement)
        }
        Adjust.trackAdRevenue(adRevenue)
    }

    private fun onAdidRead(adid: String) {
        // The adid is stored and handed to HttpUtils on every read, even after it was uploaded.
        CommercePrefs.setAdId(adid)
        HttpUtils.updateAdId(adid)
        if (CommercePrefs.getBoolPref(KEY_ADID_UPLOADED, false)) return
        uploadAdId(adid)
        // A failed upload is tried again each time the app comes to the foreground.
        if (appStatusListener == null) {
            appStatusListener = object : ActivityMgr.OnAppStatusListener {
                override fun onAppForeground() = uploadAdId(adid)
                override fun onAppBackground() {}
            }.also { ActivityMgr.addAppStatusListener(it) }
        }
    }

    private fun uploadAdId(adId: String) {
        if (uploadInProgress || CommercePrefs.getBoolPref(KEY_ADID_UPLOADED, false)) return
        // Set before the async request; both callback paths clear it.
        uploadInProgress = true
        val appInstanceId = CommercePrefs.getAppInstanceId()
        HttpUtils.getAsync(
            HttpUtils.getUrl(HttpUtils.UrlType.UploadAdId),
            ResponseBean::class.java,
            HttpUtils.getUploadAdIdQueryParams(CommercePrefs.getGaid(), adId, appInstanceId),
            callback = AdIdUploadCallback(adId, appInstanceId)
        )
    }

    fun resetUploadInProgress() {
        uploadInProgress = false
    }

    fun markAdIdUploaded() {
        CommercePrefs.setBoolPref(KEY_ADID_UPLOADED, true)
    }

    fun clearAppStatusListener() {
        appStatusListener = null
    }

    /**
     * Any onSuccess call counts as uploaded, whatever code the response carries.
     */
    private class AdIdUploadCallback(
        private val adId: String,
        private val appInstanceId: String
    ) : HttpUtils.OkHttpCallback<ResponseBean> {
        /**
         * Declared for Java callers of the callback interface.
         */
        @Throws(JSONException::class)
        override fun onSuccess(response: ResponseBean) {
            LogUtil.i(
                TAG,
                "adId = $adId${if (appInstanceId.isEmpty()) "" else ", appInstanceId = $appInstanceId"}" + "，上传成功"
            )
            // The in-progress flag is cleared on both success and failure, so a later upload can start
            // either way.
            AdjustManager.resetUploadInProgress()
            // Flagged before the events are recorded, so a later read of the adid skips the
            // upload.
            AdjustManager.markAdIdUploaded()
            RecordMgr.recordEventWithDefaults(
                event = "upload_adjust_adid",
                remark = adId,
                remark2 = CommercePrefs.getFirstLaunchFlag()
            )
            RecordMgrNew.reportAdjustAdidUpload(adId, CommercePrefs.isFirstLaunch())
            // The app status listener is dropped only after a successful upload. After a failure it
            // stays registered.
            AdjustManager.appStatusListener?.let { ActivityMgr.removeAppStatusListener(it) }
            AdjustManager.clearAppStatusListener()
        }

        override fun onFailure(e: Exception) {
            // Only the flag is cleared; the foreground listener stays to retry.
            AdjustManager.resetUploadInProgress()
            LogUtil.e(TAG, "adId = $adId，上传失败", e)
        }
    }
}
