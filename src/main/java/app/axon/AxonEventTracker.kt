/*
 * Forwards named analytics events to the AppLovin SDK event service and holds them in a queue
 * until the service is confirmed. init probes the service, sets the shared ready flag and drains
 * the queue. reportEvent either queues an event (up to 50) or passes it straight to trackEvent.
 * The level helpers first check a remote config switch and then the first-week window from
 * CommercePrefs. Because of that second check, they report nothing before CommercePrefs is
 * initialized.
 */
package app.axon

import abtest2.ABTestManager2
import abtest2.ConfigScope
import android.content.Context
import app.commerce.CommercePrefs
import com.applovin.sdk.AppLovinSdk
import com.ez.commerce.EzCommerceSdk
import com.ez.commerce.utils.LogUtil
import org.json.JSONObject
import java.util.LinkedHashMap
import java.util.concurrent.ConcurrentLinkedQueue
import java.util.concurrent.atomic.AtomicBoolean

/**
 * 单例 Axon Event 工具类：统一管理初始化与事件上报。
 */
object AxonEventTracker {
    @Volatile
    private var initialized = AtomicBoolean(false)
    /**
     * Pairs of event name and raw data map, with null values kept; those are filtered out only
     * when trackEvent sends the event.
     */
    private val pendingEvents = ConcurrentLinkedQueue<Pair<String, Map<String, Any?>?>>()

    /**
     * Calling it again after a success sets the flag again and flushes anything still queued; on
     * failure the flag stays false and reports keep queuing.
     */
    fun init(context: Context) {
        try {
            // 能取到 eventService 即视为服务可用
            AppLovinSdk.getInstance(context).eventService
            initialized.set(true)
            LogUtil.i("AxonMgr", "Axon Event 服务可用")
            // Queued events are sent only after the flag is set, so any new event goes straight to
            // trackEvent.
            flushPendingEvents()
        } catch (e: Throwable) {
            LogUtil.e("AxonMgr", "Axon Event 服务不可用", e)
        }
    }

    fun reportEvent(eventName: String, eventData: Map<String, Any?>?) {
        // Blank names are dropped silently, before any queuing.
        if (eventName.isBlank()) return
        if (!initialized.get()) {
            // SDK/服务未就绪：少量事件先入队，就绪后补发
            if (pendingEvents.size < 50) {
                pendingEvents.offer(eventName to eventData)
                LogUtil.i("AxonMgr", "Event 未就绪，已入队: $eventName (pending=${pendingEvents.size})")
                // init may have set the flag and flushed between the check above and the offer.
                if (initialized.get()) flushPendingEvents()
            } else {
                LogUtil.w("AxonMgr", "Event 未就绪且队列已满，丢弃: $eventName")
            }
            return
        }
        trackEvent(eventName, eventData)
    }

    /**
     * Sends level_start with the level as its value, so level 3 becomes {"value": 3}; the config
     * switch is checked first, then the first-week window.
     */
    fun reportLevelStart(level: Int) {
        if (!isSwitchEnabled()) {
            LogUtil.i("AxonMgr", "Axon 事件上报开关关闭，不上报")
            return
        }
        if (!CommercePrefs.isWithinFirstWeek()) {
            LogUtil.i("AxonMgr", "用户不在新增 7*24 小时内，不上报")
            return
        }
        reportEvent(
            eventName = "level_start",
            eventData = mapOf("value" to level)
        )
    }

    fun reportLevelComplete(level: Int) {
        if (!isSwitchEnabled()) {
            LogUtil.i("AxonMgr", "Axon 事件上报开关关闭，不上报")
            return
        }
        if (!CommercePrefs.isWithinFirstWeek()) {
            LogUtil.i("AxonMgr", "用户不在新增 7*24 小时内，不上报")
            return
        }
        reportEvent(
            eventName = "level_complete",
            eventData = mapOf("value" to level)
        )
    }

    /**
     * axonevent_config 中 axoneventswitch.switch == 1 时开启
     */
    private fun isSwitchEnabled(): Boolean {
        // Expects config text like {"axoneventswitch":{"switch":1}}; a null cache value,
        // unparsable JSON, a missing node or any switch value other than 1 all give false.
        return try {
            // The SDK's default config serves as the fallback for the cached AB value.
            val defaultJson = EzCommerceSdk.getData().getDefaultConfig("axonevent_config")
            val json = ABTestManager2.getValueFromCache<String>(
                ConfigScope.SELF,
                defaultJson,
                "axonevent_config"
            ) ?: return false
            val obj = JSONObject(json)
            val switchNode = obj.optJSONObject("axoneventswitch") ?: return false
            val value = switchNode.optInt("switch", 0)
            value == 1
        } catch (e: Throwable) {
            false
        }
    }

    private fun flushPendingEvents() {
        // 每次最多补发 50 条未就绪期间入队的事件
        var sent = 0
        // The count limits one flush even if reports keep adding items during it; anything left
        // over stays queued.
        while (pendingEvents.isNotEmpty() && sent < 50) {
            val item = pendingEvents.poll() ?: break
            trackEvent(item.first, item.second)
            sent++
        }
        if (sent > 0) LogUtil.i("AxonMgr", "补发未就绪期间事件: $sent 条")
    }

    /**
     * Null or empty data uses the name-only SDK call; otherwise entries with null values are
     * dropped, keeping insertion order, because the map passed on holds only non-null values.
     * Errors are logged and swallowed, so a failed event is not requeued.
     */
    private fun trackEvent(eventName: String, eventData: Map<String, Any?>?) {
        try {
            if (eventData == null || eventData.isEmpty()) {
                AppLovinSdk.getInstance(EzCommerceSdk.getContext()).eventService.trackEvent(eventName)
            } else {
                val filtered = LinkedHashMap<String, Any>()
                for ((k, v) in eventData) {
                    if (v != null) filtered[k] = v
                }
                AppLovinSdk.getInstance(EzCommerceSdk.getContext()).eventService.trackEvent(eventName, filtered)
            }
            LogUtil.i("AxonMgr", "trackEvent: $eventName, data: $eventData")
        } catch (e: Throwable) {
            LogUtil.e("AxonMgr", "trackEvent 异常: $eventName, error: $e")
        }
    }
}
