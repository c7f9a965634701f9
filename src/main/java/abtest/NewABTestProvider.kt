/*
 * Serves AB values per key from an in-memory map backed by SharedPreferences, refreshed by one
 * encrypted traffic request at a time. onInitialize must run first: it sets prefs, restores the
 * queued confirmations and starts a fetch. Reads go through cachedCfg, and a value flagged for
 * confirmation starts a background confirm on its first read. When a fetch ends, finishFetch runs
 * the callers waiting on it and, after a successful save, retries the queued confirmations.
 * saveTraffic merges each response into the cache and keeps an already confirmed variant from
 * being confirmed again.
 */
package abtest

import abtest2.ABTestFetchStrategy
import abtest2.AbProviderBase
import abtest2.ProviderConfig
import android.content.Context
import android.content.SharedPreferences
import app.net2.ResponseBean
import com.ez.commerce.config.testlayer.nab.bean.CfgBean
import com.ez.commerce.config.testlayer.nab.bean.TrafficContentBean
import com.ez.commerce.net.HttpUtils
import com.ez.commerce.net.RequestOptions
import com.ez.commerce.utils.DESUtil
import com.ez.commerce.utils.Utilktx
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import org.json.JSONObject

/**
 * The new AB service: experiment values come from `/api/app/ab/traffic` and are kept per key; a
 * value that needs confirmation is confirmed into its group at `/api/app/ab/variant/confirm` when
 * first read, and failed confirmations are queued, persisted and retried.
 */
class NewABTestProvider : AbProviderBase("NewABTestProvider") {

    /**
     * Java-style receiver for the value asyncFetchABTest resolves; it is called once per request.
     */
    interface ResultCallback<T> {
        fun onResult(result: T)
    }

    /**
     * One queued confirmation; pendingConfirms keys it by its key, so each key holds at most one
     * entry.
     */
    data class PendingConfirmItem(val experimentId: String, val variantId: String, val key: String)

    /**
     * In-memory front of the prefs entries stored under "cfg_" plus the key; cachedCfg fills it
     * lazily and saveTraffic fills it eagerly.
     */
    internal val cfgCache = ConcurrentHashMap<String, CfgBean>()
    /**
     * put returns the previous value, so a key already mapped to true is not launched again by
     * confirmIntoGroup.
     */
    val confirmingMap = ConcurrentHashMap<String, Boolean>()
    /**
     * Restored from KEY_PENDING in onInitialize and rewritten whole by persistPendingConfirms
     * after each change.
     */
    val pendingConfirms: MutableMap<String, PendingConfirmItem> = ConcurrentHashMap()

    /**
     * Assigned in onInitialize; every write, and any read that misses cfgCache, throws
     * UninitializedPropertyAccessException if it comes before that.
     */
    private lateinit var prefs: SharedPreferences
    /**
     * SupervisorJob keeps one failed confirm coroutine from cancelling the others; the IO
     * dispatcher carries the blocking callPerformConfirm.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    /**
     * True while a traffic request is in flight; compareAndSet lets only one caller start a
     * request.
     */
    private val fetching = AtomicBoolean(false)
    /**
     * Callbacks that run when the current fetch ends. CopyOnWriteArrayList lets callers add while
     * finishFetch takes its snapshot.
     */
    private val trafficWaiters = CopyOnWriteArrayList<() -> Unit>()

    /**
     * prefs is set first because both the restore and the fetch need it. The queue is restored
     * before the fetch, so a successful save can retry it.
     */
    override fun onInitialize(context: Context, config: ProviderConfig) {
        prefs = context.getSharedPreferences("commerce_new_ab", Context.MODE_PRIVATE)
        prefs.getString(KEY_PENDING, null)?.let { json ->
            Utilktx.gson.fromJson<List<PendingConfirmItem>>(json, PendingEntryListType().type)
                ?.forEach { pendingConfirms[it.key] = it }
        }
        // No waiter is passed: this call only refreshes the cache.
        fetchTraffic(null)
    }

    override fun prepare() {}

    @Suppress("UNCHECKED_CAST")
    override fun <T> getValue(key: String, defaultValue: T): T {
        // An unknown key returns the default and starts no confirmation.
        val cfg = cachedCfg(key) ?: return defaultValue
        // Confirmation starts on a read of a flagged value even when the conversion below fails
        // and the default is returned.
        if (cfg.needConfirmation) confirmIntoGroup(cfg)
        // Converted by the runtime type of the default, as the SELF provider does.
        val value: Any? = when (defaultValue) {
            is Int -> cfg.value.toIntOrNull()
            is Boolean -> cfg.value.toBooleanStrictOrNull()
            is String, null -> cfg.value
            else -> null
        }
        logInfo("getValue key=$key -> $value")
        // With default 5 and a stored "12" this returns 12; with "abc", toIntOrNull gives null and
        // 5 comes back. Boolean accepts only exact "true" or "false". A default of any other type,
        // such as Long, always gets the default, and a null default gets the raw string.
        return (value ?: defaultValue) as T
    }

    @Suppress("UNCHECKED_CAST")
    override fun <T> getValueAsync(key: String, defaultValue: T, callback: (T) -> Unit, strategy: ABTestFetchStrategy) {
        // A new AsyncFetchFunction serves each call, and its Any? result is cast to T without a
        // check.
        AsyncFetchFunction(this).invoke(key, defaultValue, strategy, ResultCallbackAdapter { callback(it as T) })
    }

    /**
     * Suspends until ResultLogCallback, which holds the continuation, receives the result.
     */
    override suspend fun fetchValue(key: String, defaultValue: String?, strategy: ABTestFetchStrategy): Any? {
        return suspendCancellableCoroutine { continuation ->
            AsyncFetchFunction(this).invoke(key, defaultValue, strategy, ResultLogCallback(this, key, strategy, continuation))
        }
    }

    /** CACHE answers at once; ASYNC after a traffic request; FAST at once when the key is known. */
    fun asyncFetchABTest(key: String, defaultValue: Any?, strategy: ABTestFetchStrategy, callback: ResultCallback<Any?>) {
        logInfo("asyncFetchABTest key=$key strategy=$strategy")
        // answer reads through getValue, so a flagged value is confirmed here too. After a failed
        // fetch the caller still gets the cached value or the default.
        val answer = { callback.onResult(getValue(key, defaultValue)) }
        when (strategy) {
            ABTestFetchStrategy.CACHE -> answer()
            // ASYNC joins a fetch that is already running instead of starting another, and is
            // answered when that fetch ends.
            ABTestFetchStrategy.ASYNC -> fetchTraffic(answer)
            ABTestFetchStrategy.FAST -> if (cachedCfg(key) != null) answer() else fetchTraffic(answer)
        }
    }

    /** One traffic request at a time; callers arriving meanwhile wait for its end. */
    private fun fetchTraffic(onDone: (() -> Unit)?) {
        // The waiter is registered before the compare-and-set, so a caller that loses the race is
        // run by the fetch already in flight.
        onDone?.let { trafficWaiters.add(it) }
        if (!fetching.compareAndSet(false, true)) return
        HttpUtils.getAsync(
            HttpUtils.getUrl(HttpUtils.UrlType.NewAb), ResponseBean::class.java, null, RequestOptions.NEW_API,
            object : HttpUtils.OkHttpCallback<ResponseBean> {
                override fun onSuccess(result: ResponseBean) {
                    val saved = try {
                        // A null decrypt result is turned into an exception, so it takes the same
                        // path as a parse error: saved is false and nothing is merged.
                        val json = DESUtil.decrypt(result.content.orEmpty()) ?: error("content not decrypted")
                        saveTraffic(Utilktx.gson.fromJson(json, TrafficContentListType().type))
                        true
                    } catch (e: Exception) {
                        logError("fetchTraffic parse error", e)
                        false
                    }
                    finishFetch(saved)
                }

                override fun onFailure(e: Exception) {
                    logError("fetchTraffic failed", e)
                    // A network failure still releases the flag and runs every waiter.
                    finishFetch(false)
                }
            })
    }

    private fun finishFetch(saved: Boolean) {
        // Clearing the flag first lets a waiter start a new fetch.
        fetching.set(false)
        val waiters = trafficWaiters.toList()
        // The snapshot and removeAll leave waiters that arrive during this call for the next
        // fetch.
        trafficWaiters.removeAll(waiters)
        // Queued confirmations are retried only after a response was saved. The retry is launched
        // in the background, so the waiters below do not wait for it.
        if (saved) processPendingConfirms()
        waiters.forEach { it() }
    }

    /**
     * Each parameter of each assigned variant becomes one key; a confirmed variant stays confirmed.
     * The listeners are told only when a stored value changed.
     */
    private fun saveTraffic(traffic: List<TrafficContentBean>?) {
        var changed = false
        traffic?.forEach { bean ->
            val experimentId = bean.experimentId ?: return@forEach
            val variantId = bean.variantId ?: return@forEach
            bean.parameters?.forEach { (key, value) ->
                val old = cachedCfg(key)
                // Example: the old value has e1/v2 and is confirmed, and the server sends e1/v2
                // with needConfirmation true; confirmed is true, so the key is stored unflagged.
                // If the variant becomes v3, the key is flagged again.
                val confirmed = old != null && old.experimentId == experimentId && old.variantId == variantId &&
                    !old.needConfirmation
                val cfg = CfgBean(experimentId, variantId, key, value, bean.needConfirmation == true && !confirmed)
                // A key seen for the first time always counts as changed, because old is null;
                // otherwise CfgBean's equals decides.
                changed = changed || cfg != old
                saveCfg(cfg)
                // Keys absent from this response keep their previous values.
                cfgCache[key] = cfg
            }
        }
        logInfo("saveTraffic size=${traffic?.size} changed=$changed")
        if (changed) notifyConfigChanged()
    }

    private fun confirmIntoGroup(cfg: CfgBean) {
        // Only the first caller for a key gets null back from put and launches the confirm.
        if (confirmingMap.put(cfg.key, true) == true) return
        scope.launch { confirmIntoGroupInternal(cfg) }
    }

    private fun processPendingConfirms() {
        if (pendingConfirms.isEmpty()) return
        // The keys are passed as a snapshot, so entries added while it runs wait for the next
        // successful fetch.
        scope.launch { processPendingConfirmIntoGroupInternal(pendingConfirms.keys.toList()) }
    }

    /** Blocking; true when the server took the confirmation. */
    fun callPerformConfirm(experimentId: String, variantId: String, key: String): Boolean {
        return try {
            // The body has the form {"experimentId":...,"variantId":...}.
            val body = JSONObject().put("experimentId", experimentId).put("variantId", variantId).toString()
            HttpUtils.postJsonSync(
                HttpUtils.getUrl(HttpUtils.UrlType.NewAbConfirm), ResponseBean::class.java, body, null, RequestOptions.NEW_API
            )
            logInfo("callPerformConfirm success key=$key")
            // Any return without an exception counts as accepted; the response is not inspected.
            true
        } catch (e: Exception) {
            logError("callPerformConfirm failed key=$key", e)
            false
        }
    }

    internal fun saveCfg(cfg: CfgBean) {
        // apply writes to disk in the background, but readCfg sees the new value at once.
        prefs.edit().putString(KEY_CFG_PREFIX + cfg.key, Utilktx.gson.toJson(cfg)).apply()
    }

    /**
     * A prefs hit is kept in cfgCache. A miss is not remembered, so it is read from prefs again on
     * every call.
     */
    private fun cachedCfg(key: String): CfgBean? = cfgCache[key] ?: readCfg(key)?.also { cfgCache[key] = it }

    internal fun readCfg(key: String): CfgBean? {
        // A corrupt entry makes readCfg return null, and the key is then treated as unknown.
        val json = prefs.getString(KEY_CFG_PREFIX + key, null) ?: return null
        return try {
            Utilktx.gson.fromJson(json, CfgBean::class.java)
        } catch (e: Exception) {
            logError("readCfg key=$key error", e)
            null
        }
    }

    internal fun enqueuePendingConfirm(entry: CfgBean) {
        // An entry for the same key replaces the older one, and the queue is written at once so it
        // survives a restart.
        pendingConfirms[entry.key] = PendingConfirmItem(entry.experimentId, entry.variantId, entry.key)
        persistPendingConfirms()
    }

    fun removePendingConfirmsForVariant(experimentId: String, variantId: String) {
        // Removes every queued key of this experiment and variant, not only one key.
        pendingConfirms.values.removeAll { it.experimentId == experimentId && it.variantId == variantId }
        persistPendingConfirms()
    }

    fun persistPendingConfirms() {
        // The whole queue is rewritten each time; an empty queue is saved as an empty JSON array.
        prefs.edit().putString(KEY_PENDING, Utilktx.gson.toJson(pendingConfirms.values.toList())).apply()
    }

    /**
     * A value for key "x" is stored under "cfg_x".
     */
    private companion object {
        const val KEY_PENDING = "pending_confirms"
        const val KEY_CFG_PREFIX = "cfg_"
    }
}
