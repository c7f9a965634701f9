/*
 * Routes A/B test lookups to one provider per ConfigScope and reports the group each result
 * carries. initialize builds SELF, NEW_AB and SENSORS into the shared providers map and then
 * requests ad_config from SENSORS; getProvider can also build SELF and NEW_AB later, but never
 * SENSORS. Each getter calls prepare, checks isInitialized, and returns either the provider's
 * value or the caller's default. Group reporting parses the result as JSON and records an event
 * when the platform's group field is present.
 */
package abtest2

import android.content.Context
import abtest.NewABTestProvider
import app.cache.RecordMgr
import com.ez.commerce.EzCommerceSdk
import com.ez.commerce.inter.BridgeManager
import com.ez.commerce.utils.LogUtil
import com.ez.commerce.utils.Utilktx
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import org.json.JSONObject
import java.util.concurrent.ConcurrentHashMap

object ABTestManager2 {

    /**
     * One provider per scope; a missing SENSORS entry also means its server URL was blank at
     * initialize.
     */
    private val providers = ConcurrentHashMap<ConfigScope, AbProvider>()

    /**
     * Set once, so later initialize calls return at once and ignore a changed config.
     */
    private var initialized = false
    /**
     * Created on first use; it only launches group reporting on Dispatchers.IO so callers do not
     * wait for it.
     */
    private val scope by lazy { MainScope() }

    // 默认使用的AB SDK
    private var defaultSdk = ConfigScope.SENSORS

    fun initialize(context: Context, config: ABTestConfig, debug: Boolean) {
        if (initialized) return
        LogUtil.i("ABTestManager", "initialize start")

        // Each provider is created only if absent, because getProvider may already have built SELF
        // or NEW_AB before this runs.
        if (providers[ConfigScope.SELF] == null) {
            initSelfProvider(context, debug)
        }
        if (providers[ConfigScope.NEW_AB] == null) {
            initNewAbProvider(context, debug)
        }
        if (providers[ConfigScope.SENSORS] == null) {
            initSensorsProvider(context, debug)
        }

        // Only refreshSensorsConfig reads defaultSdk, so this decides which provider that refresh
        // asks.
        defaultSdk = config.defPlatform
        initialized = true
        BridgeManager.sendMessageToUnity("104")

        LogUtil.i("ABTestManager", "initialize done")

        // Runs after initialized is set; if SENSORS was skipped, onFetchEnd gets an empty string
        // straight away.
        fetchAdConfig()
    }

    private fun initSelfProvider(
        context: Context,
        debug: Boolean
    ) {
        if (providers[ConfigScope.SELF] != null) return
        val config = ProviderConfig(apiUrl = "", debug = debug, extraJson = null)
        val provider = SelfABTestProvider()
        provider.initialize(context, config)
        providers[ConfigScope.SELF] = provider
        LogUtil.i("ABTestManager", "initSelfProvider done")
    }

    private fun initNewAbProvider(
        context: Context,
        debug: Boolean
    ) {
        if (providers[ConfigScope.NEW_AB] != null) return
        val config = ProviderConfig(debug)
        val provider = NewABTestProvider()
        provider.initialize(context, config)
        providers[ConfigScope.NEW_AB] = provider
        LogUtil.i("ABTestManager", "initNewAbProvider done")
    }

    private fun initSensorsProvider(
        context: Context,
        debug: Boolean
    ) {
        if (providers[ConfigScope.SENSORS] != null) return

        val abUrl = EzCommerceSdk.data.getSensorABTestServerUrl()
        // Without a URL no SENSORS provider exists, and since getProvider will not build one,
        // every SENSORS lookup returns its default.
        if (abUrl.isBlank()) {
            LogUtil.e("ABTestManager", "initSensorsProvider: abServerUrl is blank, skip")
            return
        }

        val json = ABTestManager.buildCustomProperties(context)
        val config = ProviderConfig(apiUrl = abUrl, debug = debug, extraJson = json)
        val provider = SensorsABTestProvider()
        provider.initialize(context, config)
        providers[ConfigScope.SENSORS] = provider
        LogUtil.i("ABTestManager", "initSensorsProvider done")
    }

    fun notifyPrivacyFlowFinished() {
        // Only providers already in the map are told; one built later by getProvider does not get
        // this call.
        providers.values.forEach { it.onPrivacyFlowFinished() }
    }

    /**
     * Builds SELF or NEW_AB on demand from the SDK context and debug flag; SENSORS, like any other
     * scope, stays null unless initialize built it.
     */
    private fun getProvider(platform: ConfigScope): AbProvider? {
        if (providers[platform] == null) {
            when (platform) {
                ConfigScope.SELF -> {
                    LogUtil.w("ABTestManager", "getProvider null, initSelfProvider")
                    initSelfProvider(EzCommerceSdk.getContext(), EzCommerceSdk.debug)
                }

                ConfigScope.NEW_AB -> {
                    LogUtil.w("ABTestManager", "getProvider null, initNewAbProvider")
                    initNewAbProvider(EzCommerceSdk.getContext(), EzCommerceSdk.debug)
                }

                else -> {
                    // 神策SDK只能在initialize中初始化
                    LogUtil.w("ABTestManager", "还没初始化神策AB SDK，不允许提前初始化")
                }
            }
        }
        return providers[platform]
    }

    /**
     * 添加配置变化监听
     */
    fun addListener(platform: ConfigScope, listener: ConfigListener) {
        // With no provider the listener is dropped silently.
        getProvider(platform)?.addListener(listener)
    }

    /**
     * 从本地缓存同步获取，未初始化则直接返回默认值
     */
    fun <T> getValueFromCache(
        platform: ConfigScope,
        defValue: T,
        key: String
    ): T {
        LogUtil.i("ABTestManager", "本地缓存同步获取 $key")
        getProvider(platform)?.prepare()
        // Example: a ready NEW_AB holding "{"servicetest_group":"B"}" for key returns that string
        // and reports group B in the background; a missing or unready provider returns defValue.
        if (providers[platform] != null && providers[platform]!!.isInitialized()) {
            val result = providers[platform]!!.getValue(key, defValue)
            //上报分组信息
            scope.launch(Dispatchers.IO) {
                reportGroup(platform, key, result)
            }
            return result
        } else {
            LogUtil.i("ABTestManager", "platform($platform) is not initialized return $defValue")
            return defValue
        }
    }

    /**
     * 异步获取，结果通过callback返回，未初始化则直接返回默认值
     */
    fun <T> getValueAsync(
        key: String,
        defValue: T,
        callback: (T) -> Unit,
        platform: ConfigScope,
        strategy: ABTestFetchStrategy
    ) {
        LogUtil.i("ABTestManager", "异步获取 $key")
        getProvider(platform)?.prepare()
        if (providers[platform] != null && providers[platform]!!.isInitialized()) {
            // storeAndNotify starts the report and then hands the provider's result to the
            // caller's callback.
            providers[platform]!!.getValueAsync(
                key = key,
                defaultValue = defValue,
                callback = { result -> storeAndNotify(callback, platform, key, result) },
                strategy = strategy
            )
        } else {
            LogUtil.i("ABTestManager", "platform($platform) is not initialized return $defValue")
            // Here the callback runs synchronously, before getValueAsync returns.
            callback(defValue)
        }
    }

    /**
     * 获取值
     */
    suspend fun getValueSuspend(
        key: String,
        defValue: String?,
        platform: ConfigScope,
        strategy: ABTestFetchStrategy
    ): Any? {
        LogUtil.i("ABTestManager", "异步获取 $key")
        getProvider(platform)?.prepare()
        return if (providers[platform] != null && providers[platform]!!.isInitialized()) {
            val result = providers[platform]!!.fetchValue(key, defValue, strategy)
            // Unlike the other getters, reporting runs inline in the caller's coroutine before the
            // value is returned.
            reportGroupInfo(platform, result, key)
            result
        } else {
            LogUtil.i("ABTestManager", "platform($platform) is not initialized return $defValue")
            defValue
        }
    }

    /**
     * 配置变化通知
     */
    fun notifyConfigChange(platform: ConfigScope) {
        getProvider(platform)?.notifyConfigChanged()
    }

    // 上报分组信息
    private fun reportGroup(
        platform: ConfigScope,
        key: String,
        result: Any?
    ) {
        reportGroupInfo(platform, result, key)
    }

    // 上报分组信息
    private fun reportGroupInfo(
        platform: ConfigScope,
        result: Any?,
        key: String
    ) {
        var json: JSONObject? = null
        // Only a non-empty String that parses as JSON, or a JSONObject, can carry a group; other
        // types count as having none.
        if (result is String && result.isNotEmpty()) {
            try {
                json = JSONObject(result)
            } catch (e: Exception) {
                // A parse failure leaves json null, so the value is then logged as having no
                // group.
                LogUtil.e("ABTestManager", "上报ABTest分组信息 $key -> 配置信息解析失败", e)
            }
        } else if (result is JSONObject) {
            json = result
        }

        // Example: SENSORS result {"sensors_group":"exp_a"} records sensors_group_upload with the
        // key and exp_a; SELF and NEW_AB use the servicetest field and event code.
        val groupKey =
            if (platform == ConfigScope.SENSORS) "sensors_group" else "servicetest_group"
        if (json != null && json.has(groupKey)) {
            val filter = json.optString(groupKey)
            if (filter.isNotEmpty()) {
                LogUtil.i("ABTestManager", "上报ABTest分组信息 $key -> $filter")
                val groupEventCode =
                    if (platform == ConfigScope.SENSORS) "sensors_group_upload"
                    else "servicetest_group_unload"
                RecordMgr.recordEventWithDefaults(groupEventCode, key, filter)
            } else {
                LogUtil.i("ABTestManager", "上报ABTest分组信息 $key -> 分组信息为空")
            }
        } else {
            LogUtil.i("ABTestManager", "上报ABTest分组信息 $key -> 没有分组信息")
        }
    }

    // 上报分组信息并通知外部调用者
    private fun <T> storeAndNotify(
        callback: (T) -> Unit,
        platform: ConfigScope,
        key: String,
        result: T
    ) {
        // The report is only launched, so it may finish before or after the callback runs.
        scope.launch(Dispatchers.IO) {
            reportGroup(platform, key, result)
        }
        callback(result)
    }

    //拉取广告配置
    private fun fetchAdConfig() {
        LogUtil.d("ABTestManager", "拉取ABTest配置 start")
        // onFetchEnd only logs, so the fetched ad_config is not used here.
        getValueAsync(
            "ad_config",
            "",
            ::onFetchEnd,
            ConfigScope.SENSORS,
            ABTestFetchStrategy.FAST
        )
    }

    /**
     * 获取广告配置，使用同步的方法，同步只查看本地，不查看在线
     */
    fun getAdConfig(): String {
        // Reads only the local NEW_AB cache. The result needs both the stored value and the default
        // to be Strings, otherwise it throws ClassCastException.
        return getValueFromCache(
            ConfigScope.NEW_AB,
            EzCommerceSdk.data.getDefaultConfig("ad_config"),
            "ad_config"
        )
    }

    /**
     * Reads only the local NEW_AB cache; the stored value must be a String, or the unchecked
     * generic return throws ClassCastException.
     */
    @JvmStatic
    fun getInterReplaceConfig(): String {
        return getValueFromCache(
            ConfigScope.NEW_AB,
            EzCommerceSdk.data.getDefaultConfig("inter_replace_config"),
            "inter_replace_config"
        )
    }

    /**
     * The fetch result is cast to String?, so a non-String value throws ClassCastException before
     * reaching Utilktx.safeCallForJSONObject.
     */
    @JvmStatic
    suspend fun getBannerConfig(): JSONObject? {
        val defConfig = EzCommerceSdk.data.getDefaultConfig("banner_config")
        return Utilktx.safeCallForJSONObject(
            getValueSuspend(
                "banner_config",
                defConfig,
                ConfigScope.NEW_AB,
                ABTestFetchStrategy.FAST
            ) as String?, defConfig
        )
    }

    /**
     * 在线获取新的神策AB测试配置
     */
    fun refreshSensorsConfig() {
        LogUtil.i("ABTestManager", "refreshSensorsConfig start")

        // Asks defaultSdk, not always SENSORS; if that provider is missing or unready the callback
        // runs at once with an empty string.
        getValueAsync(
            "ad_config",
            "",
            ::onSensorsConfigRefresh,
            defaultSdk,
            ABTestFetchStrategy.ASYNC
        )
    }

    /**
     * The value is ignored; SENSORS listeners are notified and message 105 sent whichever provider
     * answered.
     */
    private fun onSensorsConfigRefresh(value: String) {
        LogUtil.i("ABTestManager", "refreshSensorsConfig end")
        LogUtil.i("ABTestManager", "notifySensorsConfigChange")

        notifyConfigChange(ConfigScope.SENSORS)

        BridgeManager.sendMessageToUnity("105")
    }

    private fun onFetchEnd(value: String) {
        LogUtil.d("ABTestManager", "拉取ABTest配置 end")
    }


}
