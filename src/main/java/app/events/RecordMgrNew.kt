/*
 * Every tracking call becomes an Event and goes into one unlimited channel. A single consumer
 * coroutine, started by the first init, takes the events in order and calls dispatch once per
 * target platform key. dispatch applies the event straight to the platform's Analytics when it can
 * take it, and otherwise stores it through cache so order is kept. When a platform finishes
 * initializing, registerPlatformJob drains its stored rows page by page, and an applied user id
 * starts the pending check. platforms, platformJobs and cache are shared by the consumer, the
 * drain jobs and the pending check, all on the IO scope.
 */
package app.events

import android.content.Context
import app.commerce.CommercePrefs
import app.utils.roundDecimal
import com.ez.commerce.EzCommerceSdk
import com.ez.commerce.utils.LogUtil
import com.ez.commerce.utils.MemoryUtil
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.launch
import org.json.JSONObject
import java.util.concurrent.ConcurrentHashMap

/**
 * Tracks events and user properties on every registered platform. Each operation is applied at
 * once to a platform that is enabled and has nothing queued; otherwise it waits in
 * pending_record_operations until the platform's init or the 5 s pending check runs it.
 */
object RecordMgrNew {
    private const val TAG = "RecordMgrNew"
    const val PLATFORM_SERVER = "ServerNew"
    const val PLATFORM_SENSOR = "Sensor"
    /**
     * Rows read per page by registerPlatformJob.
     */
    private const val PAGE_SIZE = 50

    @JvmStatic
    val instance: RecordMgrNew get() = this

    /**
     * Holds operations that could not be applied yet, read and counted per platform key.
     */
    val cache = RecordOperationCacheMgr()

    /**
     * Maps platform key to implementation. It is concurrent because init writes it while the
     * consumer and drain jobs read it.
     */
    val platforms: MutableMap<String, BaseAnalytics> = ConcurrentHashMap()

    /**
     * SupervisorJob keeps a failed drain or check job from cancelling the consumer.
     */
    private val scope = CoroutineScope(Dispatchers.IO + SupervisorJob())

    /** Operations in the order they were enqueued, applied by one consumer. */
    private val operations = Channel<Pair<Event, Collection<String>?>>(Channel.UNLIMITED)

    /**
     * At most one active drain job per key. While it runs, dispatch sends new operations to the
     * store, so they land behind the rows being drained.
     */
    private val platformJobs = ConcurrentHashMap<String, Job>()

    @Volatile
    private var checkJob: Job? = null

    /**
     * Started once; later init calls only add platforms and initialize them.
     */
    private var consumer: Job? = null

    /**
     * Registers the platforms (ServerRecordMgr under PLATFORM_SERVER, SensorsRecordManager under
     * PLATFORM_SENSOR) and initializes each.
     */
    fun init(context: Context, vararg analytics: Pair<String, BaseAnalytics>) {
        // A key already present is replaced by the new implementation.
        platforms.putAll(analytics)
        if (consumer == null) consumer = scope.launch {
            // A null key list is resolved to the platforms registered when the event is consumed,
            // not when it was enqueued.
            for ((event, keys) in operations) (keys ?: getPlatformKeys()).forEach { dispatch(it, event) }
        }
        // One DeviceInfo is shared by every platform's initialize.
        val deviceInfo = DeviceInfo()
        platforms.forEach { (key, analytics) ->
            analytics.initialize(context, deviceInfo) { ok ->
                LogUtil.i(TAG, "$key initialized: $ok")
                // Runs the operations that waited for the init.
                if (ok) registerPlatformJob(key, analytics)
            }
        }
        scope.launch { startRamCollectorContinuation() }
        val moId = CommercePrefs.getMoId()
        // A saved non-blank moId is enqueued again at each init, so the UpdateUserId that enables
        // platforms reaches every registered one; a blank one is skipped.
        if (moId.isNotBlank()) updateUserId(moId, CommercePrefs.getGaid())
    }

    /**
     * A copy, so later registrations do not change a list already handed out.
     */
    fun getPlatformKeys(): List<String> = platforms.keys.toList()

    fun getNonSensorPlatformKeys(): List<String> = platforms.keys.filter { it != PLATFORM_SENSOR }

    /**
     * Without keys the operation goes to every platform registered when it is applied, so
     * operations enqueued before init are kept too.
     */
    @JvmOverloads
    fun enqueueOperation(event: Event, keys: Collection<String>? = null) {
        // With unlimited capacity trySend never waits or drops for lack of room, so this returns
        // at once on any thread.
        operations.trySend(event to keys)
    }

    private suspend fun dispatch(key: String, event: Event) {
        // An event for a key with no registered platform is dropped.
        val analytics = platforms[key] ?: return
        // The user id is what enables a platform, so it never waits behind the queue.
        val unlocks = event is Event.UpdateUserId && analytics.isInitialized
        // The event is applied now only when the platform is enabled, has no drain running and has
        // nothing stored; otherwise it joins the store. Example: an enabled platform with 3 stored
        // rows sends a new Track to the store as the 4th, so it runs after them.
        if (unlocks || (analytics.isEnabled && platformJobs[key]?.isActive != true &&
                    cache.getPendingOperationCount(key) == 0)
        ) {
            // A direct apply logs the current time; stored rows keep their create time instead.
            apply(analytics, event, System.currentTimeMillis())
            // The user id may have just enabled the platform, so the pending check is started to
            // run what waited for it.
            if (unlocks) startCheckPendingOperations()
        } else {
            addPendingOperationContinuation(key, event)
        }
    }

    /**
     * Maps each Event kind to one Analytics call, and only the two track kinds take logTime.
     * Exceptions are logged and swallowed, so one bad event cannot stop the consumer or a drain
     * loop.
     */
    private fun apply(analytics: Analytics, event: Event, logTime: Long) {
        try {
            when (event) {
                is Event.UpdateUserId -> analytics.updateUserId(event.moId, event.gaId)
                is Event.UpdateCountry -> analytics.updateCountry(event.country)
                is Event.UpdateThirdPartyId -> analytics.updateThirdPartyId(event.thirdPartyId)
                is Event.UpdateFirstRewardAdRevenue -> analytics.updateFirstRewardAdRevenue(event.revenue)
                is Event.UpdatePushPermission -> analytics.updatePushPermission(event.isGranted)
                is Event.ProfileSetOnce -> analytics.profileSetOnce(event.properties)
                is Event.ProfileSet -> analytics.profileSet(event.properties)
                is Event.Track -> analytics.track(event.eventName, event.properties, logTime)
                is Event.TrackWithEventType ->
                    analytics.trackWithProps(event.eventType, event.eventName, event.properties, event.revenue, logTime)
                is Event.UpdateAdId -> analytics.setAdId(event.adId)
                is Event.UpdateUserLevel -> analytics.setLevel(event.userLevel)
                is Event.UpdatePushTestTag -> analytics.updatePushTestTag(event.pushTestTag)
                is Event.UpdatePhoneTotalRam -> analytics.updatePhoneTotalRam(event.phoneTotalRam)
            }
        } catch (e: Exception) {
            LogUtil.e(TAG, "apply $event error", e)
        }
    }

    /**
     * Runs the platform's queued operations in order, page by page, each at its own create time.
     */
    fun registerPlatformJob(key: String, analytics: Analytics) {
        // A second init callback for the same key while a drain runs does not start another.
        if (platformJobs[key]?.isActive == true) return
        platformJobs[key] = scope.launch {
            while (true) {
                // Always reads from offset 0, because rows just applied are marked by
                // markWaitInitOperationsComplete before the next read. The loop stops only when a
                // read comes back empty, so marked rows must drop out of this query.
                val rows = cache.getPendingOperations(key, 0, 0, PAGE_SIZE)
                if (rows.isEmpty()) break
                // A row whose operation is null is skipped but still marked complete with the rest
                // of the page.
                rows.forEach { row -> row.operation?.let { apply(analytics, it, row.createTime) } }
                cache.markWaitInitOperationsComplete(rows)
            }
            // Trash is cleared only if no pending row for the key appeared after the last empty
            // read.
            if (cache.getPendingOperationCount(key) == 0) cache.clearTrash(key)
        }
    }

    fun startCheckPendingOperations() {
        // Only one pending check runs at a time; a call while it is active does nothing.
        if (checkJob?.isActive == true) return
        checkJob = scope.launch { startCheckPendingOperationsContinuation() }
    }

    fun cancelCheckPendingOperations() {
        // Clearing the reference lets a later startCheckPendingOperations launch a fresh check.
        checkJob?.cancel()
        checkJob = null
    }

    /** Hands the free RAM in GB to every platform. */
    fun updateMemoryLevel() {
        val info = MemoryUtil.getMemoryInfo(EzCommerceSdk.getContext())
        // availMem is free memory in bytes, divided by BYTES_PER_GB and rounded by roundDecimal.
        // The value goes to the platforms directly, bypassing the channel and the store, so a
        // platform not yet enabled gets it too.
        val ram = roundDecimal(info.availMem.toDouble() / BYTES_PER_GB)
        platforms.values.forEach { it.updateCurrentRam(ram) }
    }

    // ==================== user properties ====================

    fun updateUserId(moId: String, gaId: String) = enqueueOperation(Event.UpdateUserId(moId, gaId))

    /**
     * Like the other user properties here, it is enqueued without keys, so it goes to all
     * platforms.
     */
    fun updateUserLevel(level: Int) = enqueueOperation(Event.UpdateUserLevel(level))

    fun reportCountry(country: String) = enqueueOperation(Event.UpdateCountry(country))

    // ==================== events ====================

    private fun track(
        eventType: String,
        eventName: String,
        properties: JSONObject,
        revenue: Double? = null,
        keys: Collection<String>? = null,
        isImmediate: Boolean = false
    ) {
        // is_immediate is written into the caller's own JSONObject, so the object passed in comes
        // back changed.
        if (isImmediate) properties.put("is_immediate", true)
        enqueueOperation(Event.TrackWithEventType(eventType, eventName, properties, revenue), keys)
    }

    /**
     * Pairs with null values are left out, so an absent argument adds no property: props("adid" to
     * null, "first_launch" to true) gives {"first_launch":true}.
     */
    private fun props(vararg pairs: Pair<String, Any?>) =
        JSONObject().apply { pairs.forEach { (k, v) -> if (v != null) put(k, v) } }

    fun trackLevelEvent(eventName: String, data: JSONObject, keys: Collection<String>, isImmediate: Boolean) =
        track("level", eventName, data, null, keys, isImmediate)

    fun trackAppEventNamed(eventName: String, data: JSONObject, keys: Collection<String>, isImmediate: Boolean) =
        track("app", eventName, data, null, keys, isImmediate)

    /**
     * Revenue is taken from the data's "revenue" entry when present: {"revenue":0.02} passes 0.02,
     * and no entry passes null. optDouble yields NaN for a value that is not a number.
     */
    fun trackAdEvent(eventName: String, data: JSONObject, keys: Collection<String>, isImmediate: Boolean) =
        track("ad", eventName, data, if (data.has("revenue")) data.optDouble("revenue") else null, keys, isImmediate)

    /**
     * Empty properties; an event with no parameters still goes to every platform.
     */
    fun reportMaxInitStart() = track("app", "start_max_initialize_start", props())

    fun reportMaxInitFinish(network: String?, costTime: Long) =
        track("app", "start_max_initialize_finish", props("network" to network, "cost_time" to costTime))

    fun reportGoogleUmpCallback(consented: Boolean) =
        track("app", "start_googleUMP_callback", props("consented" to consented))

    /**
     * The time is the interval from app start as reported by EzCommerceSdk.
     */
    fun reportSensorsInitFinish() =
        track("app", "start_sensors_initialize_finish", props("time" to EzCommerceSdk.getIntervalFromAppStart()))

    fun reportUnityPageShow() =
        track("app", "start_unitypage_show", props("time" to EzCommerceSdk.getIntervalFromAppStart()))

    fun reportActivityResume() =
        track("app", "start_Activity_onResume", props("time" to EzCommerceSdk.getIntervalFromAppStart()))

    fun reportAppHotStart() = track("app", "app_hot_start", props())

    fun reportAdjustAdidUpload(adId: String?, firstLaunch: Boolean) =
        track("app", "adjust_adid_upload", props("adid" to adId, "first_launch" to firstLaunch))

    fun reportCountryResult(telephony: String?, ip: String?, locale: String?, timeZone: String?, network: String?) =
        track(
            "app", "get_country_result", props(
                "telephony_country" to telephony, "ip_country" to ip, "local_country" to locale,
                "timezone_country" to timeZone, "network_country" to network
            )
        )

    // ==================== ads ====================

    fun reportAdRequest(adType: String, entrance: String?, adId: String?, loadCount: Int) =
        track("ad", "ad_request", props("ad_type" to adType, "entrance" to entrance, "ad_id" to adId, "load_count" to loadCount))

    /**
     * Revenue travels as the separate revenue argument of TrackWithEventType, not inside the
     * properties.
     */
    fun reportAdPrepare(
        adType: String, entrance: String?, triggerCount: Int, adId: String?, network: String?, placement: String?,
        revenue: Double
    ) = track(
        "ad", "ad_prepare", props(
            "ad_type" to adType, "entrance" to entrance, "trigger_count" to triggerCount, "ad_id" to adId,
            "network" to network, "placement" to placement
        ), revenue
    )

    fun reportAdUnprepare(adType: String, entrance: String?, triggerCount: Int, errorCode: String?) =
        track(
            "ad", "ad_unprepare",
            props("ad_type" to adType, "entrance" to entrance, "trigger_count" to triggerCount, "error_code" to errorCode)
        )

    fun reportAdTrigger(adType: String, triggerCount: Int, entrance: String?) =
        track("ad", "ad_trigger", props("ad_type" to adType, "trigger_count" to triggerCount, "entrance" to entrance))

    fun reportAdClick(adType: String, entrance: String?, adId: String?, network: String?, placement: String?, revenue: Double) =
        track(
            "ad", "ad_click", props(
                "ad_type" to adType, "entrance" to entrance, "ad_id" to adId, "network" to network, "placement" to placement
            ), revenue
        )

    /**
     * time is nullable and, like the other null arguments, is omitted from the event when null.
     */
    fun reportAdError(
        adType: String, entrance: String?, adId: String?, network: String?, triggerCount: Int, placement: String?,
        errorDesc: String?, time: Long?
    ) = track(
        "ad", "ad_error", props(
            "ad_type" to adType, "entrance" to entrance, "ad_id" to adId, "network" to network,
            "trigger_count" to triggerCount, "placement" to placement, "error_desc" to errorDesc, "time" to time
        )
    )

    fun reportAdClose(
        adType: String, entrance: String?, adId: String?, network: String?, placement: String?, revenue: Double,
        showTime: Long
    ) = track(
        "ad", "ad_close", props(
            "ad_type" to adType, "entrance" to entrance, "ad_id" to adId, "network" to network,
            "placement" to placement, "show_time" to showTime
        ), revenue
    )

    fun reportAdFailed(adType: String, entrance: String?, adId: String?, loadCount: Int, consumeTime: Long, reason: String?) =
        track(
            "ad", "ad_failed", props(
                "ad_type" to adType, "entrance" to entrance, "ad_id" to adId, "load_count" to loadCount,
                "consume_time" to consumeTime, "reason" to reason
            )
        )

    fun reportAdLoaded(
        adType: String, entrance: String?, adId: String?, network: String?, loadCount: Int, placement: String?,
        revenue: Double, consumeTime: Long
    ) = track(
        "ad", "ad_loaded", props(
            "ad_type" to adType, "entrance" to entrance, "ad_id" to adId, "network" to network,
            "load_count" to loadCount, "placement" to placement, "consume_time" to consumeTime
        ), revenue
    )

    fun reportAdShow(
        adType: String, entrance: String?, adId: String?, network: String?, triggerCount: Int, placement: String?,
        revenue: Double, time: Long?
    ) = track(
        "ad", "ad_show", props(
            "ad_type" to adType, "entrance" to entrance, "ad_id" to adId, "network" to network,
            "trigger_count" to triggerCount, "placement" to placement, "time" to time
        ), revenue
    )

    fun reportAdReward(adType: String, entrance: String?, adId: String?, network: String?, placement: String?, revenue: Double) =
        track(
            "ad", "ad_reward", props(
                "ad_type" to adType, "entrance" to entrance, "ad_id" to adId, "network" to network, "placement" to placement
            ), revenue
        )

    // ==================== in-app purchases ====================

    fun reportIapPurchaseRequest(productId: String?, entrance: String?) =
        track("app", "iap_purchase_request", props("product_id" to productId, "entrance" to entrance))

    /**
     * In-app purchase events are typed "app" and go to every platform.
     */
    fun reportIapPurchaseFail(productId: String?, errorReason: String?, entrance: String?) =
        track("app", "iap_purchase_fail", props("product_id" to productId, "error_reason" to errorReason, "entrance" to entrance))

    /**
     * purchaseTime is a non-null Long, so it is always present, unlike the nullable fields around
     * it.
     */
    fun reportIapPurchaseSuccess(productId: String?, orderId: String?, purchaseToken: String?, purchaseTime: Long, entrance: String?) =
        track(
            "app", "iap_purchase_success", props(
                "product_id" to productId, "order_id" to orderId, "purchase_token" to purchaseToken,
                "purchase_time" to purchaseTime, "entrance" to entrance
            )
        )

    fun reportIapValidationRequest(productId: String?, orderId: String?, purchaseToken: String?, entrance: String?) =
        track(
            "app", "iap_validation_request", props(
                "product_id" to productId, "order_id" to orderId, "purchase_token" to purchaseToken, "entrance" to entrance
            )
        )

    fun reportIapValidationResult(productId: String?, orderId: String?, purchaseToken: String?, result: String?, entrance: String?) =
        track(
            "app", "iap_validation_result", props(
                "product_id" to productId, "order_id" to orderId, "purchase_token" to purchaseToken,
                "result" to result, "entrance" to entrance
            )
        )

    fun reportIapRestoreRequest(productId: String?, entrance: String?) =
        track("app", "iap_restore_request", props("product_id" to productId, "entrance" to entrance))

    fun reportIapRestoreValidation(
        productId: String?, orderId: String?, purchaseToken: String?, result: String?, entrance: String?, errorReason: String?
    ) = track(
        "app", "iap_restore_validation", props(
            "product_id" to productId, "order_id" to orderId, "purchase_token" to purchaseToken,
            "result" to result, "entrance" to entrance, "error_reason" to errorReason
        )
    )

    /**
     * result comes before orderId in this signature, unlike reportIapRestoreValidation; the
     * property names, not the argument positions, decide the output.
     */
    fun reportIapRestoreResult(
        productId: String?, result: String?, orderId: String?, purchaseToken: String?, entrance: String?, errorReason: String?
    ) = track(
        "app", "iap_restore_result", props(
            "product_id" to productId, "result" to result, "order_id" to orderId, "purchase_token" to purchaseToken,
            "entrance" to entrance, "error_reason" to errorReason
        )
    )
}
