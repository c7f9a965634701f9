/*
 * Keeps the server's function-module to action map in configMap and answers lookups from it, after
 * first filling it from the prefs copy of the last good response. requestConfig lets only one
 * request run at a time through the requesting flag, and skips once fetched is set unless forced.
 * It tells listeners the fetch started and hands a RetryRequestTask to the country look-up.
 * requestConfigFromServer does the HTTP call: a good answer is decrypted, parsed, saved and
 * announced on the main thread, while a bad one bumps retryCount and, when asked to, schedules
 * DelayRetryRequest.
 */
package app.config2

import app.commerce.CommercePrefs
import app.net2.ResponseBean
import com.ez.commerce.EzCommerceSdk
import com.ez.commerce.net.CountryManager
import com.ez.commerce.net.HttpUtils
import com.ez.commerce.utils.DESUtil
import com.ez.commerce.utils.HandlerUtil
import com.ez.commerce.utils.LogUtil
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import org.json.JSONArray

/**
 * The server config (`/sp/api/ez/config/server`): a list of {function_module, action} entries, kept
 * in memory and in prefs. It is requested once the country is known, retried with a growing delay,
 * and requested again when the attribution poll reports an attributed user.
 */
object ConfigManager {
    private const val TAG = "ConfigManager"
    /**
     * Returned by resolveValue in place of null when the key is absent, so callers compare against
     * this string.
     */
    const val NOT_CONFIGURED = "NOT_CONFIGURED"
    private const val KEY_CONFIG_JSON = "commerce_key_str_server_config"
    private const val KEY_CONFIG_SUCCESS = "commerce_key_bool_get_config_success_flag"

    interface ConfigListener {
        fun onConfigFetchStart()
        fun onConfigParsed()
    }

    /** Failed requests in a row; DelayRetryRequest waits 2^retryCount s before the next one. */
    @Volatile
    var retryCount = 0

    /**
     * Maps function_module to action, and a null action is stored as an empty string. It is
     * concurrent because lookups read it while the network callback rewrites it.
     */
    private val configMap = ConcurrentHashMap<String, String>()
    private val listeners = CopyOnWriteArrayList<ConfigListener>()
    /**
     * True from the start of a request until its success or failure callback; a second caller in
     * that window only logs and returns.
     */
    private val requesting = AtomicBoolean(false)
    private val cacheLoaded = AtomicBoolean(false)
    @Volatile
    private var fetched = false
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    /** Started by EzCommerceSdk.init: the first request and the attribution poll. */
    fun init() {
        requestConfig("init")
        // The first lambda ignores its first argument and runs checkAttribution with the poll's
        // result callback. The second gets the outcome and forces a fresh request even if a config
        // is already held.
        PollingHelper.create({ _, result -> checkAttribution(result) }) { attributed ->
            if (attributed) requestConfig("attribution", forceFetch = true)
        }.start()
    }

    fun addListener(listener: ConfigListener) {
        if (!listeners.contains(listener)) listeners.add(listener)
    }

    fun getConfigValue(key: String): String = resolveValue(key, true)

    /**
     * The value of [key], or NOT_CONFIGURED. With throughCache false a missing key also asks the
     * server, unless a config already came this run.
     */
    fun resolveValue(key: String, throughCache: Boolean): String {
        loadCache()
        val value = configMap[key]
        // Example: resolveValue("x", false) with no "x" starts a request (a no-op once fetched)
        // but still returns NOT_CONFIGURED now; the value only shows up in later lookups.
        if (value == null && !throughCache) requestConfig("resolveValue")
        return value ?: NOT_CONFIGURED
    }

    fun requestConfig(from: String, forceFetch: Boolean = false) {
        if (fetched && !forceFetch) return
        if (!requesting.compareAndSet(false, true)) {
            LogUtil.i(TAG, "requestConfig from = $from, already requesting")
            return
        }
        LogUtil.i(TAG, "requestConfig from = $from, forceFetch = $forceFetch")
        // A forced request counts the config as stale until it succeeds, so its retries go on.
        if (forceFetch) fetched = false
        listeners.forEach { it.onConfigFetchStart() }
        // The config depends on the country, so the request waits for the country look-up.
        val task = RetryRequestTask(from, true)
        // When tryGetCountryInfo returns false, the task is run here at once rather than later by
        // the look-up.
        if (!CountryManager.tryGetCountryInfo(false, task)) task.onCountryResult()
    }

    fun requestConfigFromServer(entrance: String, retry: Boolean) {
        val params = mapOf("project_id" to EzCommerceSdk.data.getCfgProjectId())
        HttpUtils.getAsync(
            HttpUtils.getUrl(HttpUtils.UrlType.Config), ResponseBean::class.java, params,
            callback = object : HttpUtils.OkHttpCallback<ResponseBean> {
                override fun onSuccess(result: ResponseBean) {
                    val json = result.content?.takeIf { it.isNotBlank() }?.let { DESUtil.decrypt(it) }
                    // parseConfig fails only when the text is not a JSON array; "[]" succeeds and
                    // empties configMap.
                    if (json.isNullOrEmpty() || !parseConfig(json)) {
                        onFailure(IllegalStateException("config content invalid: ${result.content}"))
                        return
                    }
                    CommercePrefs.setStringPref(KEY_CONFIG_JSON, json)
                    CommercePrefs.setBoolPref(KEY_CONFIG_SUCCESS, true)
                    // fetched is set before requesting is cleared, so any caller that reads
                    // fetched after this point returns before touching requesting.
                    fetched = true
                    retryCount = 0
                    requesting.set(false)
                    LogUtil.i(TAG, "requestConfigFromServer success entrance = $entrance, config = $json")
                    HandlerUtil.postMain { listeners.forEach { it.onConfigParsed() } }
                }

                override fun onFailure(e: Exception) {
                    LogUtil.e(TAG, "requestConfigFromServer failed entrance = $entrance", e)
                    // Example: after three failures in a row retryCount is 3, so the next wait is
                    // 8 s; a success resets it to 0.
                    retryCount++
                    requesting.set(false)
                    // With retry false a failure is only logged and counted; either way requesting
                    // is already cleared before any delay starts.
                    if (retry) scope.launch { with(DelayRetryRequest(entrance)) { execute() } }
                }
            })
    }

    /** Polled by PollingHelper: whether the server has attributed this user yet. */
    private fun checkAttribution(callback: (Boolean) -> Unit) {
        HttpUtils.getAsync(
            HttpUtils.getUrl(HttpUtils.UrlType.AdjustInfo), ResponseBean::class.java,
            callback = AttributionCallback(callback)
        )
    }

    private fun parseConfig(json: String): Boolean {
        val array = try {
            JSONArray(json)
        } catch (e: Exception) {
            LogUtil.e(TAG, "parseConfig error", e)
            return false
        }
        val map = HashMap<String, String>()
        // Entries that ConfigBean.Parser rejects are skipped, and a later entry with the same
        // function_module wins: [{a,1},{a,2}] leaves a = 2.
        for (i in 0 until array.length()) {
            ConfigBean.Parser.parse(array.optString(i))?.let { map[it.functionModule] = it.action ?: "" }
        }
        // Stale keys are dropped and then the rest overwritten, rather than clearing first, so a
        // key present in both configs stays readable throughout the update.
        configMap.keys.retainAll(map.keys)
        configMap.putAll(map)
        return true
    }

    /** The config of the last run, until the server answers. */
    private fun loadCache() {
        if (!CommercePrefs.isPreferenceReady() || !cacheLoaded.compareAndSet(false, true)) return
        val json = CommercePrefs.getStringPref(KEY_CONFIG_JSON, "")
        // The isEmpty check keeps the cached copy from overwriting a server config that arrived
        // first.
        if (json.isNotEmpty() && configMap.isEmpty()) parseConfig(json)
    }
}
