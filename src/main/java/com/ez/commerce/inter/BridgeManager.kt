/*
 * Exposes a flat set of static entry points that turn simple string, number and callback arguments
 * into calls on the SDK's ad, billing, config, A/B test, analytics and device helpers, and can
 * send a string message back to Unity. Device and app queries read through to CommercePrefs,
 * AppUtil, HttpUtils and MemoryUtil and return at once. Ad show calls first pass
 * AppUtil.isFastDoubleInvoke and then post the AdMgr call to the main thread. Billing calls check
 * their inputs and EzCommerceSdk.getBillingService() before delegating, and private adapters
 * reduce the detailed ad and billing callbacks to the plain interfaces declared at the end. Event
 * calls route to RecordMgr, RecordMgrNew, AxonEventTracker, AdjustManager or FirebaseUtil,
 * depending on the method.
 */
package com.ez.commerce.inter

import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.SystemClock
import android.os.VibrationEffect
import android.os.Vibrator
import android.util.ArrayMap
import android.view.Gravity
import android.view.ViewGroup
import android.widget.FrameLayout

import androidx.annotation.Keep

import com.ez.commerce.EzCommerceSdk
import com.ez.commerce.ad.AdCloseCallback
import com.ez.commerce.ad.IAdShowCallback
import com.ez.commerce.api.BillingCallback
import com.ez.commerce.api.ProductInfo
import com.ez.commerce.api.PurchaseInfo
import com.ez.commerce.net.HttpUtils
import com.ez.commerce.utils.ActivityMgr
import com.ez.commerce.utils.AppUtil
import com.ez.commerce.utils.HandlerUtil
import com.ez.commerce.utils.LogUtil
import com.ez.commerce.utils.MemoryUtil
import com.ez.commerce.utils.NetworkUtil
import com.ez.commerce.utils.Utilktx.toJSONObject
import com.unity3d.player.UnityPlayer

import ad.AdMgr
import ad.AppOpenAd

import abtest2.ABTestFetchStrategy
import abtest2.ABTestManager2
import abtest2.AbTestCallback
import abtest2.ConfigScope

import adjust.AdjustManager

import app.axon.AxonEventTracker
import app.cache.RecordMgr
import app.commerce.CommercePrefs
import app.config2.ConfigManager
import app.events.RecordMgrNew
import app.firebase.FirebaseUtil

import java.util.TimeZone

import org.json.JSONObject

object BridgeManager {

    /**
     * 获取手机国家
     */
    @JvmStatic
    fun country(): String = CommercePrefs.getTelephonyCountry()

    /**
     * 获取手机语言
     */
    @JvmStatic
    fun language(): String = AppUtil.getLanguage(EzCommerceSdk.getContext())

    /**
     * 获取app版本号
     */
    @JvmStatic
    fun appVersion(): Int = AppUtil.getVersionCode(EzCommerceSdk.getContext())

    /**
     * Returns the mobile URL string that HttpUtils builds for the server package name, and logs it
     * on the way out.
     */
    @JvmStatic
    fun getUrlMobileStr(): String {
        val urlMoStr = HttpUtils.getUrlMoStrForServerPkgName()
        LogUtil.i("BridgeManager", "getUrlMobileStr: $urlMoStr")
        return urlMoStr
    }

    /**
     * Serializes the same request parameter map HttpUtils uses, through the toJSONObject
     * extension, into one JSON string.
     */
    @JvmStatic
    fun getMobileJson(): String = HttpUtils.getRequestParam().toJSONObject().toString()

    @JvmStatic
    fun gaid(): String = CommercePrefs.getGaid()

    /**
     * 获取安装时间 (单位: 天)
     */
    @JvmStatic
    fun installDays(): Int = CommercePrefs.getInstallDays()

    @JvmStatic
    fun isNetConnected() = NetworkUtil.getConnected()

    /**
     * 初始化接口请求是否成功
     */
    @JvmStatic
    fun hadGetServerConfig(): Boolean {
        // Defaults to false, so this stays false until something has stored the config-success
        // flag under this key.
        val success = CommercePrefs.getBoolPref("commerce_key_bool_get_config_success_flag", false)
        LogUtil.i("BridgeManager", "hadGetAttrSuccess: $success")
        return success
    }

    @JvmStatic
    fun getIntervalFromAppStart(): Long = EzCommerceSdk.getIntervalFromAppStart()

    @JvmStatic
    fun getTimeMillisSinceLastHotOpenAdShow(): Long {
        // Looks up the "open" entry in AdMgr's ad map with a safe cast; a missing entry or one
        // that is not an AppOpenAd yields 0.
        return (AdMgr.getAdsByType()["open"] as? AppOpenAd)?.let {
            val curElapsedRealtime = SystemClock.elapsedRealtime()
            val valueLastDisplayTime = it.lastDisplayTime
            // lastDisplayTime is compared against elapsedRealtime, so wall-clock changes do not
            // skew the gap. A value of 0 or less means no display was recorded and gives 0.
            // Example: now 50,000 and last 20,000 gives 30,000 ms.
            val time = if (valueLastDisplayTime > 0) curElapsedRealtime - valueLastDisplayTime else 0L
            LogUtil.i(it.logTag, "当前距离上一次热启动开屏展示间隔: $time ms")
            time
        } ?: 0L
    }

    @JvmStatic
    fun hideNativeAd() {
        // The native unit is hidden on the main thread.
        HandlerUtil.postMain {
            AdMgr.hideAd("native")
        }
    }

    @JvmStatic
    fun hideBannerAds() {
        // Posted to the main thread in the same way as hideNativeAd.
        HandlerUtil.postMain {
            AdMgr.hideAd("banner")
        }
    }

    @JvmStatic
    fun goToBillingTest() {
        HandlerUtil.postMain {
            try {
                // A null class means no billing test activity is registered. return@postMain then
                // leaves only the posted lambda.
                val cls = EzCommerceSdk.billingTestActivityClass
                if (cls == null) {
                    LogUtil.w("BridgeManager", "goToBillingTest: no billing test activity registered (billing module not added?)")
                    return@postMain
                }
                val context = EzCommerceSdk.getContext()
                val intent = Intent(context, cls)
                // The SDK context may not be an Activity, and starting an activity from a
                // non-Activity context needs FLAG_ACTIVITY_NEW_TASK.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                context.startActivity(intent)
                LogUtil.d("BridgeManager", "goToBillingTest")
            } catch (e: Exception) {
                LogUtil.e("BridgeManager", "goToBillingTest error", e)
            }
        }
    }

    @JvmStatic
    fun goToStorageManagement(): Boolean {
        // Any exception is swallowed, so a false return means either that AppUtil reported failure
        // or that it threw.
        try {
            LogUtil.i("BridgeManager", "goToStorageManagement")
            return AppUtil.goToStorageManagement(EzCommerceSdk.getContext())
        } catch (e: Exception) {
        }
        return false
    }

    @JvmStatic
    fun openGooglePlayStore() {
        // Opens the store page for the package name the server reported, not necessarily this
        // app's own package.
        val pkgName = EzCommerceSdk.getServerPkgName()
        LogUtil.i("BridgeManager", "openGooglePlayStore pkgName: $pkgName")
        AppUtil.goToGooglePlayStore(EzCommerceSdk.getContext(), pkgName)
    }

    @JvmStatic
    fun getAvailableSpace(): Double {
        val storageInfo = MemoryUtil.getStorageInfo()
        // Only the available space in MB is returned; total and used space are fetched just for
        // the log line.
        val availableSpaceMB = storageInfo.getAvailableSpaceMB()
        LogUtil.i(
            "BridgeManager",
            "getAvailableSpace: ${storageInfo.getTotalSpaceMB()} | $availableSpaceMB | ${storageInfo.getUsedSpaceMB()}"
        )
        return availableSpaceMB
    }

    @JvmStatic
    fun requestAppReview(listener: IRequestAppReviewListener?) {
        // The listener may be null; the SDK call is posted to the main thread either way.
        HandlerUtil.postMain {
            EzCommerceSdk.requestAppReview(listener)
        }
    }

    /**
     * No-listener overload for callers that cannot pass a callback; it behaves like passing null.
     */
    @JvmStatic
    fun requestAppReview() {
        HandlerUtil.postMain {
            EzCommerceSdk.requestAppReview(null)
        }
    }

    /**
     * 广告是否准备好
     * @param adUnitType 广告类型
     * @return Boolean
     */
    @JvmStatic
    fun isAdReady(adUnitType: String?): Boolean {
        // Only these four unit names reach AdMgr. Null or any other name, such as "native",
        // returns false without a lookup.
        val unit = when (adUnitType) {
            "open", "inter", "reward", "banner" -> adUnitType
            else -> return false
        }
        return AdMgr.isAdReady(unit)
    }

    /**
     * 展示横幅广告
     * @param entrance 广告入口
     * @param callback 广告展示回调
     */
    @JvmStatic
    @JvmOverloads
    fun showBannerAds(entrance: String?, callback: IAdShowCallback? = null) {
        // A throttled banner call is dropped silently and the callback is never invoked, unlike
        // the inter, reward and open paths.
        if (AppUtil.isFastDoubleInvoke()) return
        HandlerUtil.postMain {
            // If the Unity activity or its content view is missing, bannerContainer stays null and
            // AdMgr receives a null holder.
            val activity = ActivityMgr.getUnityActivity()
            val contentView = activity?.findViewById<ViewGroup>(android.R.id.content)
            var bannerContainer: ViewGroup? = null
            if (activity != null && contentView != null) {
                // 复用已添加的横幅容器，没有则在页面底部新建一个
                bannerContainer = contentView.findViewWithTag("commerce_banner_ad_container")
                if (bannerContainer == null) {
                    val newContainer = FrameLayout(activity)
                    // The tag lets the next call find this container with findViewWithTag and
                    // reuse it, so repeated calls do not stack containers.
                    newContainer.tag = "commerce_banner_ad_container"
                    val params = FrameLayout.LayoutParams(
                        FrameLayout.LayoutParams.MATCH_PARENT,
                        FrameLayout.LayoutParams.WRAP_CONTENT
                    )
                    // The container spans the full width with wrap-content height and is pinned to
                    // the bottom of the content FrameLayout.
                    params.gravity = Gravity.BOTTOM
                    contentView.addView(newContainer, params)
                    bannerContainer = newContainer
                }
            }
            AdMgr.showAd(
                "banner",
                entrance ?: "",
                callback,
                adHolder = bannerContainer,
                activity = activity
            )
        }
    }

    /**
     * 展示插屏广告（AdCloseCallback 版本）
     * @param entranceType 广告入口
     * @param close 广告关闭回调
     */
    @JvmStatic
    fun showInterAd(entranceType: String?, close: AdCloseCallback?) {
        // The adapter accepts a null close callback and drops onAdShow and onAdClicked, so only
        // the close event reaches the caller.
        showInterAd(entranceType, AdCloseCallbackAdapter(close))
    }

    /**
     * 展示插屏广告（IAdShowCallback 版本，支持 onAdShow/onAdClicked）
     * @param entranceType 广告入口
     * @param callback 广告展示回调
     */
    @JvmStatic
    fun showInterAd(entranceType: String?, callback: IAdShowCallback?) {
        // A throttled call still reports a close with fromAd=false and rewardCount=0, so a caller
        // waiting for the close is not left hanging.
        if (AppUtil.isFastDoubleInvoke()) {
            LogUtil.e("AdMgr", "showInterAd拦截快速点击 entrance = $entranceType")
            // 快速连续点击被拦截时，通知回调广告关闭
            callback?.onAdClose(false, 0)
            return
        }
        HandlerUtil.postMain {
            AdMgr.showAd("inter", entranceType ?: "", callback)
        }
    }

    /**
     * 展示原生广告
     *
     * @param entrance 广告入口
     * @param templateType 模板类型
     * @param autoClose 是否自动关闭
     * @param prefetchCount 预加载数量
     * @param callback 广告回调
     */
    @JvmStatic
    fun showNativeAd(
        entrance: String?,
        templateType: Int,
        autoClose: Boolean,
        prefetchCount: Int,
        callback: IAdShowCallback? = null
    ) {
        // Like banners, a throttled native call is dropped with no callback.
        if (AppUtil.isFastDoubleInvoke()) return
        HandlerUtil.postMain {
            // templateType and prefetchCount are passed through unchecked; a null entrance becomes
            // "".
            AdMgr.showNativeAd(entrance ?: "", templateType, autoClose, prefetchCount, callback)
        }
    }


    /**
     * 展示激励广告
     * @param entrance 广告入口
     * @param close 广告关闭回调
     */
    @JvmStatic
    fun showRewardAd(entrance: String?, close: AdCloseCallback?) {
        // Wraps the close-only callback in the same adapter that showInterAd uses.
        showRewardAd(entrance, AdCloseCallbackAdapter(close))
    }

    /**
     * 展示激励广告（带 IAdShowCallback，支持 onAdShow/onAdClicked）
     * @param entrance 广告入口
     * @param callback 广告展示回调
     */
    @JvmStatic
    fun showRewardAd(entrance: String?, callback: IAdShowCallback?) {
        if (AppUtil.isFastDoubleInvoke()) {
            LogUtil.e("AdMgr", "showRewardAd拦截快速点击 entrance = $entrance")
            // A throttled reward call reports a close with zero reward.
            callback?.onAdClose(false, 0)
            return
        }
        HandlerUtil.postMain {
            AdMgr.showAd("reward", entrance ?: "", callback)
        }
    }

    /**
     * 展示开屏广告
     * @param isColdOpen 是否是冷启动, true: 冷启动, false: 热启动
     * @param entrance 广告入口
     * @param callback 广告展示回调
     */
    @JvmStatic
    fun showOpenAd(isColdOpen: Boolean, entrance: String?, callback: IAdShowCallback?) {
        // 快速点击拦截
        if (AppUtil.isFastDoubleInvoke()) {
            LogUtil.e("AdMgr", "showOpenAd 拦截快速点击 entrance = $entrance")
            callback?.onAdClose(false, 0)
            return
        }
        HandlerUtil.postMain {
            // The cold/hot flag travels to AdMgr in this map under "key_bool_is_cold_open". The
            // current activity is used here, not the Unity activity.
            val data = ArrayMap<String, Any?>()
            data["key_bool_is_cold_open"] = isColdOpen
            AdMgr.showAd(
                "open",
                entrance ?: "",
                callback,
                adHolder = null,
                activity = ActivityMgr.getCurActivity(),
                adParams = data
            )
        }
    }

    /**
     * 获取配置值
     * @param key 配置key
     * @return String 配置value
     */
    @JvmStatic
    fun getConfigValue(key: String): String {
        val value = ConfigManager.getConfigValue(key)
        LogUtil.i("BridgeManager", "getConfigValue key = $key, value = $value")
        return value
    }

    /**
     * 广告调试器弹窗展示
     * @param entrance 广告入口（暂时无用）
     */
    @JvmStatic
    fun showAdDebugger(entrance: String?) {
        // With debug off the call does nothing, and nothing is posted.
        if (!EzCommerceSdk.debug) {
            return
        }
        HandlerUtil.postMain {
            AdMgr.showMediationDebugger()
        }
    }

    @JvmStatic
    fun purchaseProduct(productId: String?, payload: String?, callback: IBillingCallback?) {
        // The checks run in this order: product id, current activity, billing service. Each
        // failure calls onPurchaseFailed synchronously and returns, so no purchase is attempted.
        if (productId.isNullOrBlank()) {
            LogUtil.e("BridgeManager", "purchaseProduct: productId is null or empty")
            callback?.onPurchaseFailed()
            return
        }
        val activity = ActivityMgr.getCurActivity()
        if (activity == null) {
            LogUtil.e("BridgeManager", "purchaseProduct: Activity is null")
            callback?.onPurchaseFailed()
            return
        }
        val billingService = EzCommerceSdk.getBillingService()
        if (billingService == null) {
            LogUtil.e("BridgeManager", "purchaseProduct: billing module not registered")
            callback?.onPurchaseFailed()
            return
        }
        HandlerUtil.postMain {
            // The activity was captured before the post. A null payload becomes "unity_purchase".
            billingService.purchaseProduct(
                activity, productId, payload ?: "unity_purchase",
                PurchaseCallbackAdapter(callback)
            )
        }
    }

    @JvmStatic
    fun isProductValid(productId: String): Boolean {
        return EzCommerceSdk.getAdFreeProvider()?.isAdFree() == true
    }

    /**
     * 查询所有商品信息
     */
    @JvmStatic
    fun queryAllProducts(listener: IProductQueryCallback?) {
        // With no configured product infos, the call fails before the billing service is even
        // looked up.
        val productIds = EzCommerceSdk.getData().getBillingProductInfos()
        if (productIds.isEmpty()) {
            LogUtil.e("BridgeManager", "queryAllProducts: No products configured")
            listener?.onQueryFailed()
            return
        }
        val billingService = EzCommerceSdk.getBillingService()
        if (billingService == null) {
            LogUtil.e("BridgeManager", "queryAllProducts: billing module not registered")
            listener?.onQueryFailed()
            return
        }
        // Runs on the caller's thread, not a main-thread post. The product list, error code and
        // message are dropped, so the listener only learns success or failure.
        billingService.queryProducts(productIds, object : BillingCallback.IProductQueryCallback {
            override fun onQuerySuccess(products: List<ProductInfo>) {
                listener?.onQuerySuccess()
            }

            override fun onQueryFailed(code: Int, errorMessage: String) {
                listener?.onQueryFailed()
            }
        })
    }

    /**
     * 恢复购买
     */
    @JvmStatic
    fun restorePurchases(payload: String?, listener: IRestoreCallback?) {
        // A missing billing service fails straight away through onRestoreFailed.
        val billingService = EzCommerceSdk.getBillingService()
        if (billingService == null) {
            LogUtil.e("BridgeManager", "restorePurchases: billing module not registered")
            listener?.onRestoreFailed()
            return
        }
        // A null payload becomes "unity_restore". Each of the three billing outcomes maps
        // one-to-one onto the listener, and purchase details and error codes are discarded.
        billingService.restorePurchases(
            payload ?: "unity_restore",
            object : BillingCallback.IRestoreCallback {
                override fun onRestoreSuccess(purchases: List<PurchaseInfo>) {
                    listener?.onRestoreSuccess()
                }
                override fun onRestoreEmpty() {
                    listener?.onRestoreEmpty()
                }
                override fun onRestoreFailed(code: Int, errorMessage: String) {
                    listener?.onRestoreFailed()
                }
            }
        )
    }

    /**
     * 获取商品i18n格式化价格
     * @param productId 商品id
     * @return String 格式化后的商品价格
     */
    @JvmStatic
    fun getProductFormattedPrice(productId: String): String {
        // Returns an empty string when no billing service is registered.
        return EzCommerceSdk.getBillingService()?.getProductFormattedPrice(productId) ?: ""
    }

    /**
     * 触发手机震动
     */
    @JvmStatic
    fun vibrate() {
        // 高版本震动 100 毫秒，低版本震动 25 毫秒，使用默认振幅
        val config = VibrationConfig(
            highApiDuration = 100L,
            lowApiDuration = 25L,
            amplitude = VibrationEffect.DEFAULT_AMPLITUDE
        )
        // Example: on API 26 or above this vibrates 100 ms at default amplitude; below API 26 it
        // vibrates 25 ms.
        vibrateWithConfig(config)
    }

    /**
     * 触发手机震动
     */
    @JvmStatic
    fun vibrate(
        highApiDuration: Long,
        lowApiDuration: Long,
        amplitude: Int
    ) {
        // Caller values are not validated here. On API 26 and above, VibrationEffect.createOneShot
        // throws IllegalArgumentException for a non-positive duration or an amplitude outside
        // 1..255 that is not DEFAULT_AMPLITUDE, and the catch below logs it.
        val config = VibrationConfig(
            highApiDuration = highApiDuration,
            lowApiDuration = lowApiDuration,
            amplitude = amplitude
        )
        vibrateWithConfig(config)
    }

    /**
     * 根据配置触发手机震动
     * @param config 震动参数配置
     */
    private fun vibrateWithConfig(config: VibrationConfig) {
        LogUtil.i("BridgeManager", "vibrate : $config")

        val context = EzCommerceSdk.getContext()
        val vibratorService = context.getSystemService(Context.VIBRATOR_SERVICE)
        // The safe cast plus the hasVibrator check make a missing service or a device without
        // hardware return early instead of failing.
        val vibrator = vibratorService as? Vibrator

        if (vibrator?.hasVibrator() != true) {
            LogUtil.e("BridgeManager", "No vibrator available")
            return
        }

        try {
            // Only one of the two durations is used. API 26 (O) and above take highApiDuration
            // with the amplitude, while older versions use the legacy vibrate(long) with
            // lowApiDuration and ignore the amplitude.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                vibrator.vibrate(
                    VibrationEffect.createOneShot(
                        config.highApiDuration,
                        config.amplitude
                    )
                )
            } else {
                vibrator.vibrate(config.lowApiDuration)
            }
        } catch (e: Exception) {
            LogUtil.e("BridgeManager", "Vibrate error: ${e.message}")
        }
    }

    /**
     * 震动参数配置
     * @param highApiDuration 26以上的震动时长
     * @param lowApiDuration 25以下的震动时长
     * @param amplitude 震动强度
     */
    data class VibrationConfig(
        val highApiDuration: Long,
        val lowApiDuration: Long,
        val amplitude: Int
    )


    @JvmStatic
    fun registerAppStatusWithTimeListener(listener: IAppStatusWithTimeListener) {
        /**
         * The listener is stored in ActivityMgr; pair it with the unregister call below to remove
         * it.
         */
        ActivityMgr.addAppStatusWithTimeListener(listener)
    }

    @JvmStatic
    fun unregisterAppStatusWithTimeListener(listener: IAppStatusWithTimeListener) {
        ActivityMgr.removeAppStatusWithTimeListener(listener)
    }

    /**
     * 设置时区
     * @param timeZone 时区
     */
    @JvmStatic
    fun setTimeZone(timeZone: String?) {
        // Null is stored as an empty string.
        CommercePrefs.setTimeZone(timeZone ?: "")
    }

    /**
     * 获取配置的时区
     */
    @JvmStatic
    fun getTimeZone(): String = CommercePrefs.getTimeZone()

    @JvmStatic
    fun getTimeOffset(timeMillis: Long): Long {
        // Java's TimeZone.getTimeZone returns GMT for an ID it does not recognize, including an
        // empty one, so the offset is then 0. The offset includes daylight saving at the given
        // instant. Example: "Asia/Shanghai" gives 28,800,000.
        return TimeZone.getTimeZone(CommercePrefs.getTimeZone()).getOffset(timeMillis).toLong()
    }

    /**
     * 发送消息给Unity,调用对应的方法
     * @param messageCode 消息
     */
    @JvmStatic
    fun sendMessageToUnity(messageCode: String) {
        LogUtil.i("BridgeManager", "sendMessageToUnity messageCode:$messageCode")
        try {
            // UnitySendMessage calls method "OnReceiveMsg" on the Unity GameObject named
            // "Messenger" with messageCode as its string argument. Failures are logged, not
            // thrown.
            UnityPlayer.UnitySendMessage(
                "Messenger",
                "OnReceiveMsg",
                messageCode
            )
        } catch (e: Exception) {
            LogUtil.e("BridgeManager", "sendMessageToUnity error", e)
        }
    }

    @JvmStatic
    fun isDebug(): Boolean {
        return EzCommerceSdk.debug
    }

    @JvmStatic
    fun isBillingConnected(): Boolean {
        // Returns false when no billing service is registered.
        return EzCommerceSdk.getBillingService()?.isConnected() == true
    }

    @JvmStatic
    fun mobileId(): String = CommercePrefs.getMoId()

    /**
     * 异步获取ab测试配置
     */
    @JvmStatic
    @JvmOverloads
    fun getAbTestConfigAsync(
        key: String,
        default: String,
        callback: AbTestCallback,
        platform: String = "sensors"
    ) {
        // The fetched value is not passed to callback.onResult(). A platform string is mapped to a
        // ConfigScope, with unknown strings falling back to SENSORS.
        ABTestManager2.getValueAsync(
            key, default,
            { callback.onResult() },
            toABTestPlatform(platform), ABTestFetchStrategy.ASYNC
        )
    }

    @JvmStatic
    @JvmOverloads
    fun getAbTestConfigFast(
        key: String,
        default: String,
        callback: AbTestCallback,
        platform: String = "sensors"
    ) {
        // Identical to the async variant except that it uses ABTestFetchStrategy.FAST; the
        // difference between the strategies lies inside ABTestManager2.
        ABTestManager2.getValueAsync(
            key, default,
            { callback.onResult() }, toABTestPlatform(platform), ABTestFetchStrategy.FAST
        )
    }

    /**
     * 快速获取ab测试值
     */
    @JvmStatic
    @JvmOverloads
    fun getAbTestConfigCache(
        key: String,
        default: String,
        platform: String = "sensors"
    ): String {
        // 从缓存中获取值，如果缓存中没有，则使用传入的默认值
        return ABTestManager2.getValueFromCache(
            toABTestPlatform(platform), default, key
        )
    }

    /**
     * 将 Unity 平台类型转换为 ConfigScope
     */
    private fun toABTestPlatform(platformType: String): ConfigScope = when (platformType) {
        "sensors" -> ConfigScope.SENSORS
        "AB" -> ConfigScope.SELF
        "newAB" -> ConfigScope.NEW_AB
        else -> ConfigScope.SENSORS // 默认选择神策平台
    }

    @Keep
    interface IProductQueryCallback {
        fun onQuerySuccess()
        fun onQueryFailed()
    }

    @Keep
    interface IRestoreCallback {
        /**
         * There is one method per restore outcome; onRestoreEmpty is separate from failure.
         */
        fun onRestoreSuccess()
        fun onRestoreEmpty()
        fun onRestoreFailed()
    }

    @Keep
    interface IBillingCallback {
        /**
         * There is one method per purchase outcome; the adapter below carries no purchase data or
         * error codes into them.
         */
        fun onPurchaseSuccess()
        fun onPurchasePending()
        fun onPurchaseFailed()
        fun onPurchaseCancelled()
    }

    /**
     * 关闭回调适配器
     * 将 AdCloseCallback 适配为 IAdShowCallback
     */
    private class AdCloseCallbackAdapter(private val closeCallback: AdCloseCallback?) : IAdShowCallback {
        override fun onAdShow() {}
        /**
         * Forwards only the close event with its fromAd flag and reward count; the closeCallback
         * may be null.
         */
        override fun onAdClose(fromAd: Boolean, rewardCount: Int) { closeCallback?.onAdClose(fromAd, rewardCount) }
        override fun onAdClicked() {}
    }

    /**
     * 购买回调适配器
     * 将 IBillingCallback 适配为 BillingCallback.IPurchaseCallback
     */
    private class PurchaseCallbackAdapter(private val callback: IBillingCallback?) : BillingCallback.IPurchaseCallback {
        /**
         * Each billing outcome maps to the matching no-argument callback; PurchaseInfo, codes and
         * messages are dropped.
         */
        override fun onPurchaseSuccess(purchaseInfo: PurchaseInfo) { callback?.onPurchaseSuccess() }
        override fun onPurchasePending(purchaseInfo: PurchaseInfo) { callback?.onPurchasePending() }
        override fun onPurchaseFailed(code: Int, errorMessage: String) { callback?.onPurchaseFailed() }
        override fun onPurchaseCancelled(code: Int) { callback?.onPurchaseCancelled() }
    }

    // ==================== 事件上报接口 ====================

    /**
     * 上报事件
     * @param eventName 事件名称
     */
    @JvmStatic
    @JvmOverloads
    fun statEvent(
        eventName: String?,
        jsonStr: String?,
        adJson: String?,
        purchaseJson: String?,
        isSensors: Boolean = false
    ) {
        // jsonStr goes in the same slot as eventJson in the longer overload; the moParams and
        // eventConfig slots get null, and 0.0 fills the numeric slot.
        RecordMgr.recordEventWithDefaults(
            eventName, null, null, jsonStr, adJson, purchaseJson, null, null, 0.0, isSensors
        )
    }

    /**
     * 上报事件
     * @param eventName 事件名称
     * @param moParams Mo参数
     * @param eventJson 事件参数 JSON
     * @param adJson 广告参数 JSON
     * @param purchaseJson 购买参数 JSON
     * @param eventConfig 事件配置
     */
    @JvmStatic
    @JvmOverloads
    fun statEvent(
        eventName: String?,
        moParams: String?,
        eventJson: String?,
        adJson: String?,
        purchaseJson: String?,
        eventConfig: String?,
        isSensors: Boolean = false
    ) {
        // Same call as the shorter overload but with moParams and eventConfig filled.
        // @JvmOverloads on both overloads yields distinct Java signatures because their parameter
        // counts differ.
        RecordMgr.recordEventWithDefaults(
            eventName, null, moParams, eventJson, adJson, purchaseJson, eventConfig, null, 0.0, isSensors
        )
    }

    // ==================== 按分类上报 ====================

    /**
     * 统一事件上报（按 eventType 分类，自动选择平台）
     * @param eventName 事件名称
     * @param jsonStr 事件参数
     * @param eventType 分类: "level"/"app"/"ad"
     * @param isSensor true=非神策平台, false=全平台
     */
    @JvmStatic
    fun statEventNew(
        eventName: String?,
        jsonStr: String?,
        eventType: String?,
        isSensors: Boolean,
        isSensor: Boolean
    ) {
        // A null name reports nothing. isSensor picks the platform key set, and isSensors is
        // forwarded separately to the tracker.
        if (eventName == null) return
        val keys = if (isSensor) {
            RecordMgrNew.getNonSensorPlatformKeys()
        } else {
            RecordMgrNew.getPlatformKeys()
        }
        // A null jsonStr becomes an empty JSONObject. An eventType other than "level", "app" or
        // "ad", including null, matches no branch and nothing is reported.
        val safeData = jsonStr?.toJSONObject() ?: JSONObject()
        when (eventType) {
            "level" -> RecordMgrNew.trackLevelEvent(eventName, safeData, keys, isSensors)
            "app" -> RecordMgrNew.trackAppEventNamed(eventName, safeData, keys, isSensors)
            "ad" -> RecordMgrNew.trackAdEvent(eventName, safeData, keys, isSensors)
        }
    }

    /**
     * 统一事件上报（接收 JSONObject）
     */
    @JvmStatic
    fun statEventNew(
        eventName: String?,
        data: org.json.JSONObject?,
        eventType: String?,
        isSensors: Boolean,
        isSensor: Boolean
    ) {
        // Same routing as the string overload, but takes the JSONObject directly.
        if (eventName == null) return
        val keys = if (isSensor) {
            RecordMgrNew.getNonSensorPlatformKeys()
        } else {
            RecordMgrNew.getPlatformKeys()
        }
        // A null data object becomes an empty JSONObject before dispatch.
        val safeData = data ?: org.json.JSONObject()
        when (eventType) {
            "level" -> RecordMgrNew.trackLevelEvent(eventName, safeData, keys, isSensors)
            "app" -> RecordMgrNew.trackAppEventNamed(eventName, safeData, keys, isSensors)
            "ad" -> RecordMgrNew.trackAdEvent(eventName, safeData, keys, isSensors)
        }
    }

    /**
     * 设置用户等级
     * @param level 用户等级（整数）
     */
    @JvmStatic
    fun setUserLevel(level: Int) {
        LogUtil.i("BridgeManager", "setUserLevel: $level")
        // Updates the tracker's level first, then persists it under "commerce_key_int_user_level".
        RecordMgrNew.updateUserLevel(level)
        CommercePrefs.setIntPref(level, "commerce_key_int_user_level")
    }

    // ==================== Axon 特有事件 ====================

    /**
     * 上报 Axon 关卡开始事件
     * @param level 关卡等级
     */
    @JvmStatic
    fun reportLevelStart(level: Int) {
        LogUtil.i("BridgeManager", "reportLevelStart: $level")
        // Delegates to AxonEventTracker with the level unchanged.
        AxonEventTracker.reportLevelStart(level)
    }

    /**
     * 上报 Axon 关卡完成事件
     * @param level 关卡等级
     */
    @JvmStatic
    fun reportLevelComplete(level: Int) {
        LogUtil.i("BridgeManager", "reportLevelComplete: $level")
        // Mirrors reportLevelStart for the completion event.
        AxonEventTracker.reportLevelComplete(level)
    }

    // ==================== Adjust SDK 调用 ===================

    @JvmStatic
    fun trackEvent(eventName: String?, isReturning: String?) {
        // Both values are passed to AdjustManager as given, nulls included.
        AdjustManager.trackEvent(eventName, isReturning)
    }

    @JvmStatic
    fun setFirebaseUserProperty(key: String?, value: String?) {
        // A null or blank key is rejected. A null value is passed through to FirebaseUtil as is.
        if (key.isNullOrBlank()) {
            LogUtil.e("BridgeManager","setFirebaseUserProperty key is null")
            return
        }
        FirebaseUtil.setAnalyticsUserProperty(key, value)
    }
}
