/*
 * Keeps per-ad-type preload and show settings and the interstitial-replacement settings, parsed
 * from JSON strings fetched from ABTestManager2. startLoadAdConfig runs a first load in the
 * background and then registers for NEW_AB changes. onConfigChanged repeats the same steps on each
 * change. Both run on Dispatchers.Default under a lock on this object. They compare each fetched
 * string with the last one stored and parse only when it differs. Readers get the current map
 * through an AtomicReference, so a parse swaps in a whole new map instead of editing the one being
 * read.
 */
package app.adconfig

import abtest2.ABTestManager2
import abtest2.ConfigListener
import abtest2.ConfigScope
import androidx.collection.ArrayMap
import com.ez.commerce.EzCommerceSdk
import com.ez.commerce.utils.LogUtil
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicReference
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.MainScope
import org.json.JSONObject

object AdConfigManager : ConfigListener {

    /**
     * Only parseAdConfig replaces this map, and it does so as a whole. Getters read whichever map
     * is current. An adType with no entry gives delays of 0L.
     */
    private val adConfigs = AtomicReference<ConcurrentHashMap<String, AdConfig>>(ConcurrentHashMap())

    @Volatile
    private var lastAdConfigJson: String? = null

    @Volatile
    private var interReplaceConfig: InterReplaceConfig? = null

    @Volatile
    private var lastInterReplaceJson: String? = null

    /**
     * MainScope is built on first use; each launch overrides its dispatcher with Default, so
     * fetching and parsing stay off the main thread.
     */
    private val scope: CoroutineScope by lazy { createScope() }

    private fun createScope(): CoroutineScope {
        return MainScope()
    }

    /**
     * Both loaders compare fetched strings against this value, so setting it from outside changes
     * whether the next fetch is parsed or skipped.
     */
    fun setLastAdConfigJson(json: String?) {
        lastAdConfigJson = json
    }

    fun getLastAdConfigJson(): String? = lastAdConfigJson

    fun setLastInterReplaceJson(json: String?) {
        lastInterReplaceJson = json
    }

    fun getLastInterReplaceJson(): String? = lastInterReplaceJson

    fun getInterReplaceConfig(): InterReplaceConfig? = interReplaceConfig

    fun getPreloadDelay(adType: String): Long {
        return adConfigs.get()[adType]?.preloadDelayTimeMilliSecond ?: 0L
    }

    fun getShowDelay(adType: String): Long {
        return adConfigs.get()[adType]?.showDelayTimeMilliSecond ?: 0L
    }

    fun isPreloadEnabled(adType: String): Boolean {
        // Only a preloadSwitch of exactly 1 enables preload. A missing entry compares null with 1
        // and gives false.
        return adConfigs.get()[adType]?.preloadSwitch == 1
    }

    override fun onConfigChanged() {
        LogUtil.d("AdConfigManager", "配置改变，开始解析")
        scope.launch(Dispatchers.Default) {
            // Taking the same lock as startLoadAdConfig keeps two loads from interleaving between
            // comparing the stored JSON, updating it and parsing.
            synchronized(AdConfigManager) {
                val newAdConfig = ABTestManager2.getAdConfig()
                // The string is stored before it is parsed, so a string that fails to parse is not
                // tried again until the fetched value changes.
                if (newAdConfig != getLastAdConfigJson()) {
                    setLastAdConfigJson(newAdConfig)
                    parseAdConfig(newAdConfig)
                } else {
                    LogUtil.w("AdConfigManager", "doParseConfig: adConfig 配置没有变更,跳过解析")
                }

                val newInterReplaceJson = ABTestManager2.getInterReplaceConfig()
                if (newInterReplaceJson != getLastInterReplaceJson()) {
                    setLastInterReplaceJson(newInterReplaceJson)
                    parseInterReplaceConfig(newInterReplaceJson)
                } else {
                    LogUtil.w("AdConfigManager", "doParseConfig: interReplace配置没有变更,跳过解析")
                }
            }
        }
    }

    private fun parseInterReplaceConfig(configJson: String) {
        try {
            // Malformed input falls back to the SDK default for this key. Any exception keeps the
            // previous interReplaceConfig.
            val json = configJson.parseOrDefault("inter_replace_config")
            interReplaceConfig = InterReplaceConfig.InterReplaceConfigParser.parse(json)
            LogUtil.d("AdConfigManager", "parseInterReplaceConfig: 插屏替换激励配置 = $interReplaceConfig")
        } catch (e: Exception) {
            LogUtil.e("AdConfigManager", "parseInterReplaceConfig: 加载配置异常", e)
        }
    }

    /**
     * Entries are collected into a fresh map, which is published only if it holds at least one
     * entry. A missing array, an empty array or a failure before the first entry keeps the old
     * map. A failure partway through publishes the entries read so far.
     */
    private fun parseAdConfig(configJson: String) {
        val newConfigs = ArrayMap<String, AdConfig>()

        try {
            val json = configJson.parseOrDefault("ad_config")
            val array = json.optJSONArray("ad_config")
            if (array == null) {
                LogUtil.w("AdConfigManager", "doParseConfig: 没有ad_config数组")
            } else {
                for (i in 0 until array.length()) {
                    // Elements that are not objects are skipped, and missing fields become 0
                    // through optInt and optLong.
                    val obj = array.optJSONObject(i) ?: continue
                    val adConfig = AdConfig(
                        adType = obj.optString("adType"),
                        preloadSwitch = obj.optInt("preloadSwitch"),
                        preloadDelayTimeMilliSecond = obj.optLong("preloadDelayTimeMilliSecond"),
                        showDelayTimeMilliSecond = obj.optLong("showDelayTimeMilliSecond")
                    )
                    // Entries with the same adType overwrite each other, so for two "banner"
                    // entries only the later one is kept.
                    newConfigs[adConfig.adType] = adConfig
                    LogUtil.d("AdConfigManager", "doParseConfig: 添加广告配置 $adConfig")
                }
            }
        } catch (e: Exception) {
            LogUtil.e("AdConfigManager", "doParseConfig: 解析广告配置异常", e)
        }

        if (newConfigs.isNotEmpty()) {
            // The collected entries are copied into a ConcurrentHashMap and published in one set
            // call, so readers see either the whole old map or the whole new one.
            adConfigs.set(ConcurrentHashMap(newConfigs))
        }
        LogUtil.d("AdConfigManager", "doParseConfig: 解析完成，广告配置数量 = ${newConfigs.size}")
    }

    // 解析 JSON，失败时回退到 SDK 内置的默认配置，再失败则返回空对象
    private fun String?.parseOrDefault(key: String): JSONObject {
        return try {
            JSONObject(this.orEmpty())
        } catch (e: Exception) {
            try {
                JSONObject(EzCommerceSdk.data.getDefaultConfig(key))
            } catch (ex: Exception) {
                JSONObject()
            }
        }
    }

    /**
     * The listener is added right after the launch, so a change can arrive while the first load is
     * still running. The shared lock makes that second pass wait, and it then skips any string
     * that has not changed.
     */
    fun startLoadAdConfig() {
        LogUtil.d("AdConfigManager", "开始加载广告相关配置")
        scope.launch(Dispatchers.Default) {
            synchronized(AdConfigManager) {
                val adConfigJson = ABTestManager2.getAdConfig()
                if (adConfigJson != lastAdConfigJson) {
                    lastAdConfigJson = adConfigJson
                    parseAdConfig(adConfigJson)
                } else {
                    LogUtil.w("AdConfigManager", "doParseConfig: adConfig 配置没有变更,跳过解析")
                }
                val interReplaceJson = ABTestManager2.getInterReplaceConfig()
                if (interReplaceJson != getLastInterReplaceJson()) {
                    setLastInterReplaceJson(interReplaceJson)
                    parseInterReplaceConfig(interReplaceJson)
                } else {
                    LogUtil.w("AdConfigManager", "doParseConfig: interReplace配置没有变更,跳过解析")
                }
            }
        }
        ABTestManager2.addListener(ConfigScope.NEW_AB, this)
    }
}
