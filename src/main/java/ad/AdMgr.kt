/*
 * Reads the ad unit configuration from the A/B test cache, initializes the AppLovin MAX SDK with
 * those unit ids, then builds one BaseAdLogic slot per ad type in adsByType and schedules its
 * preload. showAd is the single show path: it routes a request to a slot, may swap a rewarded ad
 * for a higher-paying interstitial, and either shows a cached ad, waits for a rewarded load behind
 * a loading dialog, or reloads and reports a close. adsByType, unitConfig and the main-thread
 * scope are shared by init, preloading and showing. Because slots exist only after the SDK
 * callback, earlier show requests find no slot and are closed at once.
 */
package ad

import abtest2.ABTestManager2
import abtest2.ConfigScope
import app.adconfig.AdConfigManager
import android.app.Activity
import android.content.Context
import android.net.Uri
import android.os.SystemClock
import android.util.ArrayMap
import android.view.Gravity
import android.view.ViewGroup
import android.widget.FrameLayout
import app.axon.AxonEventTracker
import com.applovin.sdk.AppLovinSdk
import com.applovin.sdk.AppLovinSdkConfiguration
import com.applovin.sdk.AppLovinSdkInitializationConfiguration
import com.ez.commerce.EzCommerceSdk
import com.ez.commerce.ad.IAdShowCallback
import com.ez.commerce.ad.config.AdUnit
import com.ez.commerce.ad.config.AdUnitConfig
import com.ez.commerce.ad.config.BannerUnitConfig
import com.ez.commerce.utils.ActivityMgr
import com.ez.commerce.utils.DisplayUtil
import com.ez.commerce.utils.LogUtil
import com.ez.commerce.utils.Utilktx
import app.events.Event
import app.events.RecordMgrNew
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeout
import app.commerce.CommercePrefs
import app.cache.RecordMgr
import kotlin.math.max
import kotlin.math.min

object AdMgr {

    const val TYPE_OPEN = "open"
    const val TYPE_REWARD = "reward"
    const val TYPE_INTER = "inter"
    const val TYPE_BANNER = "banner"
    const val TYPE_NATIVE = "native"

    private const val MEDIATION_PROVIDER = "max"
    private const val ABTESTKEY_AD_UNIT_CONFIG = "ad_unit_config"
    private const val KEY_FLOAT_FIRST_REWARD_AD_REVENUE = "commerce_key_float_first_reward_ad_revenue"

    /**
     * Returns the live internal map rather than a copy, so any change a caller makes to it changes
     * which slot showAd and isAdReady find.
     */
    fun getAdsByType(): HashMap<String, BaseAdLogic> {
        return adsByType
    }

    /**
     * Keyed by the TYPE_* constants and filled only by createAdSlot for types whose unit id is
     * non-blank, so a lookup for an unconfigured type returns null.
     */
    private val adsByType: HashMap<String, BaseAdLogic> = HashMap()
    /**
     * Written once init has parsed the config. It stays null before that, and getBannerRefreshCd
     * then falls back to its default.
     */
    @Volatile
    private var unitConfig: AdUnitConfig? = null

    fun setUnitConfig(unitConfig: AdUnitConfig) {
        this.unitConfig = unitConfig
    }

    /**
     * A blank SDK key reports false synchronously. Otherwise the config is parsed on
     * Dispatchers.Default and the rest runs on the main scope, so the true result arrives later
     * from onSdkInitialized and not from this call.
     */
    fun init(context: Context, onInitSuccess: (Boolean) -> Unit) {
        LogUtil.i("AdMgr", "开始初始化")
        val sdkKey: String = EzCommerceSdk.getData().getApplovinSdkKey()
        if (sdkKey.isBlank()) {
            LogUtil.i("AdMgr", "初始化广告失败，sdkKey 不能为空")
            onInitSuccess.invoke(false)
            return
        }
        scope.launch {
            val adUnitConfig = withContext(Dispatchers.Default) {
                loadAdUnitConfig()
            }
            // Stored before the SDK starts, so getBannerRefreshCd already sees the loaded banner
            // settings by the time the banner slot exists.
            setUnitConfig(adUnitConfig)
            initSdk(context, sdkKey, adUnitConfig, onInitSuccess)
        }
    }

    private fun initSdk(
        context: Context,
        sdkKey: String,
        adUnitConfig: AdUnitConfig,
        onInitSuccess: (Boolean) -> Unit
    ) {
        initAppLovin(context, sdkKey, adUnitConfig, onInitSuccess)
    }

    /**
     * 初始化 AppLovin MAX SDK，完成后回调 [onSdkInitialized]
     */
    private fun initAppLovin(
        context: Context,
        sdkKey: String,
        adUnitConfig: AdUnitConfig,
        onInitSuccess: (Boolean) -> Unit
    ) {
        val builder = AppLovinSdkInitializationConfiguration
            .builder(sdkKey)
            .setMediationProvider(MEDIATION_PROVIDER)
        // 只初始化已配置的广告单元 Id
        val adUnitIds: Iterable<String?> = listOf(
            adUnitConfig.open?.maxUnit,
            adUnitConfig.reward?.maxUnit,
            adUnitConfig.inter?.maxUnit,
            adUnitConfig.banner?.maxUnit,
            adUnitConfig.native?.maxUnit
        )
        // Drops null and empty ids, so only the types that actually have a unit are passed to the
        // SDK.
        val adUnitIdsFiltered = ArrayList<String>().apply {
            for (id in adUnitIds) {
                if (!id.isNullOrEmpty()) {
                    add(id)
                }
            }
        }
        // If every id was dropped, no ad unit list is set on the builder at all.
        if (adUnitIdsFiltered.isNotEmpty()) {
            builder.setAdUnitIds(adUnitIdsFiltered)
            LogUtil.i("AdMgr", "选择性初始化广告Id：$adUnitIdsFiltered")
        }
        val initConfig = builder.build()
        val sdk = AppLovinSdk.getInstance(context)
        val settings = sdk.getSettings()
        settings.setUserIdentifier(CommercePrefs.getMoId())
        settings.setVerboseLogging(EzCommerceSdk.debug)
        settings.setCreativeDebuggerEnabled(false)
        settings.getTermsAndPrivacyPolicyFlowSettings().setEnabled(true)
        settings.getTermsAndPrivacyPolicyFlowSettings().setPrivacyPolicyUri(Uri.parse(EzCommerceSdk.getData().getPrivacyPolicyUrl()))
        settings.getTermsAndPrivacyPolicyFlowSettings().setTermsOfServiceUri(Uri.parse(EzCommerceSdk.getData().getTermsOfServiceUrl()))
            RecordMgr.recordMaxInitStart()
            RecordMgrNew.reportMaxInitStart()
        // Taken right before initialize so that costMillis in the callback measures only the SDK's
        // own initialization time.
        val startTime = SystemClock.elapsedRealtime()
        sdk.initialize(initConfig) { config ->
            onSdkInitialized(context, startTime, adUnitConfig, config, onInitSuccess)
        }
    }

    /**
     * AppLovinSdk 初始化完成回调
     */
    private fun onSdkInitialized(
        context: Context,
        startTime: Long,
        adUnitConfig: AdUnitConfig,
        config: AppLovinSdkConfiguration,
        onInitSuccess: (Boolean) -> Unit
    ) {
        LogUtil.i("AdMgr", "初始化成功 countryCode = ${config.countryCode}")
        AxonEventTracker.init(context)
        // 耗时检测数据上报
        val costMillis = SystemClock.elapsedRealtime() - startTime
            RecordMgr.recordMaxInitFinish(config.countryCode, costMillis)
            RecordMgrNew.reportMaxInitFinish(config.countryCode, costMillis)
        // Consent is read only after SDK initialization and is reported together with the init
        // timing.
        val hasConsent = hasUserConsent(context)
            RecordMgr.recordUmpCallback(hasConsent)
            RecordMgrNew.reportGoogleUmpCallback(hasConsent)
        // 初始化广告加载器，须在 SDK 初始化完成后
        createAdSlot(TYPE_OPEN, adUnitConfig)
        createAdSlot(TYPE_REWARD, adUnitConfig)
        createAdSlot(TYPE_INTER, adUnitConfig)
        createAdSlot(TYPE_BANNER, adUnitConfig)
        createAdSlot(TYPE_NATIVE, adUnitConfig)
        // Exceptions thrown by the caller's callback are swallowed so that the preload scheduling
        // below still runs.
        try {
            onInitSuccess.invoke(true)
        } catch (e: Exception) {
            // 忽略回调中的异常
        }
        LogUtil.i("AdMgr", "开始检查预加载广告配置")

        // 尚无首个激励广告记录且存在激励广告逻辑时，优先预加载激励广告
        val rewardFirstReExist = CommercePrefs.getFirstLoadRewardVideoEcpmString().isNotEmpty()
        val rewardAdLogic = adsByType[TYPE_REWARD]
        val needPriorityReward = !rewardFirstReExist && rewardAdLogic != null
        LogUtil.i("AdMgr", "rewardFirstReExist = $rewardFirstReExist, existRewardLogic = ${rewardAdLogic != null}, needPriorityReward = $needPriorityReward")
        // The deferred exists only in the priority case. With null, preloadAdWithDelay skips its
        // wait and loads right after its configured delay.
        val rewardLoadDeferred: CompletableDeferred<Unit>? = if (needPriorityReward) CompletableDeferred() else null
        if (needPriorityReward && rewardAdLogic != null) {
            scope.launch(Dispatchers.Default) {
                loadRewardWithTimeout(rewardAdLogic, rewardLoadDeferred)
            }
        }

        // Each slot is checked in turn. The reward slot is skipped when it is already loading
        // under priority, the open slot is skipped on first launch, and any type with preload
        // switched off is skipped. Every remaining slot gets its own coroutine.
        adsByType.forEach { (adType, adLogic) ->
            // 1. 激励广告已在优先流程中预加载，跳过
            if (adType == TYPE_REWARD && needPriorityReward) {
                return@forEach
            }
            // 2. 如果是开屏类型，并且是首次启动APP，则不预加载开屏广告
            if (adType == TYPE_OPEN && CommercePrefs.isFirstLaunch()) {
                LogUtil.i("AdMgr", "APP首次启动，不预加载开屏广告")
                return@forEach
            }
            // 3. 检查开关，如果某条广告没有开启预加载，则不执行后续预加载流程
            if (!AdConfigManager.isPreloadEnabled(adType)) {
                LogUtil.i("AdMgr", "广告类型 ${adType} 未开启，不预加载")
                return@forEach
            }

            scope.launch(Dispatchers.Default) {
                preloadAdWithDelay(adType, rewardLoadDeferred, adLogic)
            }
        }
    }

    /**
     * Reads the stored purpose-consent string from the app's default preferences file. It returns
     * true only when the string is non-empty and its first character is '1'; a missing key becomes
     * an empty string and gives false.
     */
    private fun hasUserConsent(context: Context): Boolean {
        val sharedPreferences = context.getSharedPreferences(context.packageName + "_preferences", Context.MODE_PRIVATE)
        val iab = sharedPreferences.getString("IABTCF_PurposeConsents", "") ?: ""
        val hasConsent = iab.isNotEmpty() && iab.first() == '1'
        LogUtil.i("AdMgr", "IABTCF_PurposeConsents = $iab, hasConsent = $hasConsent")
        return hasConsent
    }

    /**
     * Idempotent: an existing slot is never replaced. A null or blank unit id creates no slot, so
     * later showAd calls for that type close immediately.
     */
    private fun createAdSlot(adType: String, adUnitConfig: AdUnitConfig) {
        if (adsByType[adType] != null) {
            return
        }
        val unitKey: String? = when (adType) {
            TYPE_OPEN -> adUnitConfig.open?.maxUnit
            TYPE_REWARD -> adUnitConfig.reward?.maxUnit
            TYPE_INTER -> adUnitConfig.inter?.maxUnit
            TYPE_BANNER -> adUnitConfig.banner?.maxUnit
            TYPE_NATIVE -> adUnitConfig.native?.maxUnit
            else -> EzCommerceSdk.getData().getApplovinAdId(TYPE_OPEN)
        }
        if (unitKey == null || unitKey.isBlank()) {
            return
        }
        val ad: BaseAdLogic? = when (adType) {
            TYPE_OPEN -> AppOpenAd(unitKey)
            TYPE_REWARD -> RewardedAd(unitKey)
            TYPE_INTER -> InterstitialAd(unitKey)
            TYPE_BANNER -> BannerAdLogic(unitKey)
            TYPE_NATIVE -> NativeAd(unitKey)
            else -> null
        }
        if (ad == null) {
            return
        }
        adsByType[adType] = ad
    }

    /**
     * 内部使用，展示广告统一入口
     */
    fun showAd(adType: String, entrance: String, callback: IAdShowCallback?, adHolder: ViewGroup? = null, activity: Activity? = ActivityMgr.getCurActivity(), adParams: Map<String, Any?>? = null) {
        // Order matters here: the trigger is recorded first, then the slot's own filter runs, then
        // the optional reward/interstitial swap, then a cached show, and finally the no-cache
        // handling. Every early exit reports onAdClose(false, 0) so the caller is never left
        // waiting.
        LogUtil.i("AdMgr", "showAd adType = $adType, entrance = $entrance")
        val adLogic = adsByType[adType]
        if (adLogic == null) {
            LogUtil.e("AdMgr", "无广告逻辑 $adType, entrance = $entrance，回调广告关闭")
            callback?.onAdClose(false, 0)
            return
        }
        // Called before canShow, so a trigger is recorded even when the show is then blocked.
        adLogic.onAdTriggered(entrance)
        // 对应广告位自己内部有拦截过滤器，若无法展示，则直接回调关闭
        if (!adLogic.canShow(entrance)) {
            LogUtil.e("AdMgr", "广告已拦截展示$adType, entrance = $entrance，回调广告关闭")
            // 对于banner广告，无法展示时隐藏
            if (adType == TYPE_BANNER) {
                hideAd(adType)
            }
            callback?.onAdClose(false, 0)
            return
        }
        // 对于激励广告，检查开关是否开启，如果开启则进行后续处理
        var handledByReplaceLogic = false
        // The swap applies only to rewarded requests and only while the replace switch is on. A
        // null config counts as off.
        if (adType == TYPE_REWARD) {
            val replaceConfig = AdConfigManager.getInterReplaceConfig()
            if (replaceConfig?.isSwitchOn() == true) {
                val rewardAdLogic = adsByType[TYPE_REWARD]
                val interstitialAdLogic = adsByType[TYPE_INTER]
                val rewardReady = rewardAdLogic?.isReady() == true
                val interstitialReady = interstitialAdLogic?.isReady() == true
                when {
                    // With both cached, the interstitial revenue is scaled by replacePercentage
                    // and compared to the rewarded revenue. Example: rewarded 0.02, interstitial
                    // 0.03, percentage 0.5 gives 0.015, which is not greater than 0.02, so the
                    // rewarded ad is shown. A tie also goes to the rewarded ad.
                    rewardAdLogic != null && rewardReady && interstitialAdLogic != null && interstitialReady -> {
                        val rewardEcpm = rewardAdLogic.revenue
                        val interstitialEcpm = interstitialAdLogic.revenue
                        val adjustedInterstitialEcpm = interstitialEcpm * replaceConfig.replacePercentage
                        LogUtil.i("AdMgr", "插屏替换激励比价 - 激励ecpm: $rewardEcpm, 插屏ecpm: $interstitialEcpm, 调整后插屏ecpm: $adjustedInterstitialEcpm, 比例: ${replaceConfig.replacePercentage}")

                        // 如果两者revenue都为0，展示激励广告
                        if (rewardEcpm == 0.0 && interstitialEcpm == 0.0) {
                            LogUtil.i("AdMgr", "插屏替换激励：展示激励广告, revenue都为0")
                            rewardAdLogic.reportAdPrepare()
                            rewardAdLogic.showAd(entrance, callback, adHolder, activity, adParams)
                        } else if (adjustedInterstitialEcpm > rewardEcpm) {
                            LogUtil.i("AdMgr", "插屏替换激励：展示插屏广告（插屏ecpm: $adjustedInterstitialEcpm > 激励ecpm: $rewardEcpm）")
                            interstitialAdLogic.reportAdPrepare()
                            interstitialAdLogic.showAd(entrance, callback, adHolder, activity, adParams)
                            // For the substitute interstitial, markRewarded is called right
                            // after showAd returns, not on close.
                            interstitialAdLogic.markRewarded()
                        } else {
                            LogUtil.i("AdMgr", "插屏替换激励：展示激励广告（插屏ecpm: $adjustedInterstitialEcpm <= 激励ecpm: $rewardEcpm）")
                            rewardAdLogic.reportAdPrepare()
                            rewardAdLogic.showAd(entrance, callback, adHolder, activity, adParams)
                        }
                        handledByReplaceLogic = true
                    }
                    // Reached when the rewarded ad is not cached, or the rewarded logic is
                    // missing. The interstitial is shown and marked rewarded, just as in the
                    // comparison branch.
                    interstitialAdLogic != null && interstitialReady -> {
                        LogUtil.i("AdMgr", "插屏替换激励：仅缓存插屏广告，展示插屏广告")
                        interstitialAdLogic.reportAdPrepare()
                        interstitialAdLogic.showAd(entrance, callback, adHolder, activity, adParams)
                        interstitialAdLogic.markRewarded()
                        handledByReplaceLogic = true
                    }
                    rewardAdLogic != null && rewardReady -> {
                        LogUtil.i("AdMgr", "插屏替换激励：仅缓存激励广告，展示激励广告")
                        rewardAdLogic.reportAdPrepare()
                        rewardAdLogic.showAd(entrance, callback, adHolder, activity, adParams)
                        handledByReplaceLogic = true
                    }
                    else -> {
                        // Nothing is cached, so the code falls through. The rewarded slot is not
                        // ready there either, so it reaches the reload-and-wait path below.
                        LogUtil.i("AdMgr", "插屏替换激励：都没有缓存，继续下面的逻辑（发起激励广告请求）")
                    }
                }
            } else {
                LogUtil.i("AdMgr", "插屏替换激励：开关关闭")
            }
        }

        // Prevents a second show of the same request once one of the swap branches has already
        // shown an ad.
        if (handledByReplaceLogic) {
            return
        }

        // 有缓存则直接展示
        if (adLogic.isReady()) {
            LogUtil.i("AdMgr", "有广告缓存 $adType, entrance = $entrance")
            adLogic.reportAdPrepare()
            adLogic.showAd(entrance, callback, adHolder, activity, adParams)
            return
        }
        // Only rewarded requests wait for a fresh load; every other type is closed immediately
        // after a reload is started.
        if (adType == TYPE_REWARD) {
            // 尝试重新加载
            adLogic.loadAd()
            LogUtil.e("AdMgr", "无广告缓存 $adType, entrance = $entrance，等待5秒")
            if (activity == null) {
                LogUtil.e("AdMgr", "waitRewardAd error, activity = $activity")
                callback?.onAdClose(false, 0)
            } else {
                LogUtil.i("AdMgr", "[$entrance] 显示loading弹窗 $activity")
                // The dialog stays up while polling and is dismissed on both the success and the
                // give-up path.
                val dialog = LoadingDialog(activity)
                dialog.show()
                scope.launch {
                    var count = 0
                    // Ten polls spaced 500 ms apart give roughly a five-second wait. The slot is
                    // looked up again on each poll rather than reusing adLogic.
                    while (count < 10) {
                        val rewardAdLogic = adsByType[TYPE_REWARD]
                        if (rewardAdLogic != null && rewardAdLogic.isReady()) {
                            LogUtil.i("AdMgr", "[$entrance] 广告已有缓存，直接展示")
                            rewardAdLogic.reportAdPrepare()
                            if (dialog.isShowing) {
                                dialog.dismiss()
                            }
                            // After waiting, the ad is shown with a null holder rather than the
                            // adHolder the caller passed in.
                            rewardAdLogic.showAd(entrance, callback, null, activity, adParams)
                            return@launch
                        } else {
                            count++
                            LogUtil.i("AdMgr", "[$entrance] 广告仍然无缓存，等待 count = $count")
                            delay(500)
                        }
                    }
                    LogUtil.e("AdMgr", "[$entrance] 等待无缓存，回调广告关闭")
                    if (dialog.isShowing) {
                        dialog.dismiss()
                    }
                    // The unprepare report uses the slot's load state as it stands when waiting
                    // ends.
                    adsByType[TYPE_REWARD]?.apply {
                        reportAdUnprepare(loadState)
                    }
                    callback?.onAdClose(false, 0)
                }
            }
        } else {
            // loadState is read before loadAd is called, so the report carries the state that left
            // the slot empty.
            adLogic.reportAdUnprepare(adLogic.loadState)
            adLogic.loadAd()
            LogUtil.e("AdMgr", "无广告缓存 $adType, entrance = $entrance，回调广告关闭")
            callback?.onAdClose(false, 0)
        }
    }

    /**
     * Only banner and native slots have views to hide; for any other type, or a missing slot, this
     * does nothing.
     */
    fun hideAd(adType: String) {
        val adLogic = adsByType[adType]
        if (adLogic is BannerAdLogic) {
            adLogic.hideAd()
        } else if (adLogic is NativeAd) {
            adLogic.hideAdView()
        }
    }

    /**
     * Sizes are in pixels. A non-positive adSize or gameMargin closes at once without building any
     * view.
     */
    fun showNativeAd(
        scene: String,
        adSize: Int,
        nativeTop: Boolean,
        gameMargin: Int,
        callback: IAdShowCallback?,
    ) {
        if (adSize <= 0 || gameMargin <= 0) {
            callback?.onAdClose(false, 0)
            return
        }

        val activity = ActivityMgr.getUnityActivity()
        if (activity == null) {
            LogUtil.e("AdMgr", "showNativeAds 获取当前Activity失败")
            callback?.onAdClose(false, 0)
            return
        }

        // 使用Activity的内容根视图，在屏幕顶层添加Native广告View
        val contentView: ViewGroup? = activity.findViewById(android.R.id.content)
        // Converts the fixed template title bar height and the minimum media height from dp to
        // pixels for this activity.
        val titleBarHeight = DisplayUtil.dip2px(activity, 39f)
        val minMediaHeight = DisplayUtil.dip2px(activity, 159f)
        val screenWidth = DisplayUtil.getScreenWidth(activity)

        // 计算媒体高度：需要比Native广告视图小一个模板标题栏的高度
        val candidateMediaHeight = max(adSize - titleBarHeight, 0)
        val maxMediaHeightByWidth = (screenWidth - screenWidth * 0.2f).toInt() * 9 / 16
        // Media height is the requested size minus the title bar, capped by a 16:9 box over 80% of
        // the screen width, with a floor of the minimum media height minus the title bar. Example:
        // adSize 600, title bar 100, minimum 400, width 1000 gives candidate 500, cap 800*9/16=450
        // and floor 300, so the media height is 450.
        val mediaHeight = max(
            min(candidateMediaHeight, maxMediaHeightByWidth),
            max(minMediaHeight - titleBarHeight, 0)
        )

        val showViewHeight = mediaHeight + titleBarHeight
        // Continuing the example, the view is 550 tall and 450*16/9=800 wide; integer division
        // truncates.
        val showViewWidth = mediaHeight * 16 / 9 // 媒体宽高比
        // Centers the shrunken view inside the requested band and then adds the caller's margin.
        // Example: (600-550)/2 + 20 = 45; a negative result is clamped to 0.
        val showMargin = max((adSize - showViewHeight) / 2 + gameMargin, 0)

        LogUtil.d(
            "AdMgr",
            "showNativeAd: adHeightPx=$adSize, marginPx=$gameMargin, isTop=$nativeTop, showWidthPx=$showViewWidth, showHeightPx=$showViewHeight, verticalMarginPx=$showMargin"
        )

        // The container is found by tag, so it is created only once per content view and later
        // calls only replace its layout params. If the content view is null, showAd receives a
        // null holder.
        val targetParent: ViewGroup? = contentView?.run {
            val tag = "commerce_native_ad_container"
            val existing = findViewWithTag<ViewGroup?>(tag)
            val layoutParams = FrameLayout.LayoutParams(showViewWidth, showViewHeight).apply {
                if (nativeTop) {
                    gravity = Gravity.CENTER_HORIZONTAL or Gravity.TOP
                    topMargin = showMargin
                } else {
                    gravity = Gravity.CENTER_HORIZONTAL or Gravity.BOTTOM
                    bottomMargin = showMargin
                }
            }

            if (existing == null) {
                FrameLayout(activity).also {
                    it.tag = tag
                    addView(it, layoutParams)
                }
            } else {
                existing.layoutParams = layoutParams
                existing
            }
        }

        showAd(TYPE_NATIVE, scene, callback, targetParent, activity)
    }

    /**
     * Created lazily on first use. MainScope runs on the main dispatcher with a supervisor job, so
     * one failing launch does not cancel the others.
     */
    private val scope: CoroutineScope by lazy { createScope() }
    /**
     * True until the first markColdStartOpen call; that call lets it tell the first cold-start
     * mark apart from later ones.
     */
    private var coldStart = true

    /**
     * False both when the type has no slot and when its slot has nothing cached.
     */
    fun isAdReady(adType: String): Boolean {
        return adsByType[adType]?.isReady() == true
    }

    /**
     * Uses the configured banner refresh interval in seconds. A missing config, a missing value or
     * a value of 0 or less all give 30.
     */
    fun getBannerRefreshCd(): Int {
        val refreshCdSecond: Int = unitConfig?.banner?.refreshCD?.takeIf { it > 0 } ?: 30
        LogUtil.i("AdMgr", "getBannerRefreshCdSecond: $refreshCdSecond s")
        return refreshCdSecond
    }

    /**
     * Falls back to defaultAdUnitConfig when the cached string is empty, when parsing throws, or
     * when parsing returns null. The parse error is logged only in debug builds.
     */
    private fun loadAdUnitConfig(): AdUnitConfig {
        val defaultValue: String = EzCommerceSdk.getData().getDefaultConfig(ABTESTKEY_AD_UNIT_CONFIG)
        val adUnitConfigJsonStr = ABTestManager2.getValueFromCache(ConfigScope.NEW_AB, defaultValue, ABTESTKEY_AD_UNIT_CONFIG)
        LogUtil.i("AdMgr", "getAdUnitConfig, adUnitConfigJsonStr = $adUnitConfigJsonStr")
        val adUnitConfig = if (adUnitConfigJsonStr.isEmpty()) {
            LogUtil.e("AdMgr", "getAdUnitConfig error, 配置没配或没请求到")
            defaultAdUnitConfig()
        } else {
            val config = try {
                Utilktx.gson.fromJson(adUnitConfigJsonStr, AdUnitConfig::class.java)
            } catch (e: Exception) {
                if (EzCommerceSdk.debug) {
                    LogUtil.e("Utilktx", "fromJson error:$e")
                }
                null
            } ?: defaultAdUnitConfig()
            LogUtil.i("AdMgr", "getAdUnitConfig, adUnitConfig = $config")
            config
        }
        return adUnitConfig
    }

    /**
     * Builds a config from the per-type ad ids held in EzCommerceSdk data, with the banner refresh
     * interval fixed at 30 seconds.
     */
    fun defaultAdUnitConfig(): AdUnitConfig {
        return AdUnitConfig(
            reward = AdUnit(maxUnit = EzCommerceSdk.getData().getApplovinAdId(TYPE_REWARD)),
            inter = AdUnit(maxUnit = EzCommerceSdk.getData().getApplovinAdId(TYPE_INTER)),
            banner = BannerUnitConfig(maxUnit = EzCommerceSdk.getData().getApplovinAdId(TYPE_BANNER), refreshCD = 30),
            native = AdUnit(maxUnit = EzCommerceSdk.getData().getApplovinAdId(TYPE_NATIVE)),
            open = AdUnit(maxUnit = EzCommerceSdk.getData().getApplovinAdId(TYPE_OPEN)),
            null
        )
    }

    /**
     * -1 is the "not saved yet" marker, so any stored value of 0 or more counts as already
     * recorded.
     */
    fun getFirstRewardRevenue(): Float {
        return CommercePrefs.getFloatPref(KEY_FLOAT_FIRST_REWARD_AD_REVENUE, -1f)
    }

    /**
     * Keeps only the first revenue ever saved: once a value of 0 or more is stored, later calls
     * return without writing or reporting. The value is stored as a Float but reported as the
     * Double that was passed in.
     */
    fun saveFirstRewardRevenue(revenue: Double) {
        val oldRevenue: Float = getFirstRewardRevenue()
        if (oldRevenue >= 0) {
            return
        }
        CommercePrefs.setFloatPref(KEY_FLOAT_FIRST_REWARD_AD_REVENUE, revenue.toFloat())
            RecordMgrNew.enqueueOperation(Event.UpdateFirstRewardAdRevenue(revenue), RecordMgrNew.getPlatformKeys())
    }

    /**
     * Every call flags the open slot as a cold start. The first call only clears coldStart; later
     * calls also reload the open ad if it is not ready and its preload is enabled. Without an
     * AppOpenAd slot, only the flag is updated.
     */
    fun markColdStartOpen() {
        val wasColdStart = coldStart
        if (wasColdStart) {
            coldStart = false
        }
        val adLogic = adsByType[TYPE_OPEN] ?: return
        if (adLogic is AppOpenAd) {
            adLogic.isColdStart = true
            LogUtil.i(adLogic.logTag, "标记当前为冷启动开屏")
            // 首次调用时不重试加载
            if (!wasColdStart && AdConfigManager.isPreloadEnabled(TYPE_OPEN)) {
                adLogic.loadAdIfNotReadyAsync()
            }
        }
    }

    private fun createScope() = MainScope()

    /**
     * Returns with only a log when there is no current activity.
     */
    fun showMediationDebugger() {
        val activity = ActivityMgr.getCurActivity()
        if (activity == null) {
            LogUtil.e("AdMgr", "showAdDebugger error, activity is null")
            return
        }
        AppLovinSdk.getInstance(activity).showMediationDebugger()
    }

    /**
     * Entries with switch "1" are on, and any entry that is on sets needLoadAd. If the same
     * entrance appears twice, the later entry wins. A missing or empty array gives an empty map
     * with needLoadAd false.
     */
    suspend fun getBannerConfig(): BannerConfig {
        val configObj = ABTestManager2.getBannerConfig()
        val switchConfigs = configObj?.optJSONArray("bannerswitch")
        val switchMap = ArrayMap<String, BannerSwitchConfig>()
        var needLoadAd = false
        if (switchConfigs != null && switchConfigs.length() > 0) {
            for (index in 0 until switchConfigs.length()) {
                val item = switchConfigs.optJSONObject(index) ?: continue
                val entrance = item.optString("entrance") ?: continue
                val isSwitchOn = item.optString("switch") == "1"
                switchMap[entrance] = BannerSwitchConfig(entrance, isSwitchOn)
                if (isSwitchOn) {
                    needLoadAd = true
                }
            }
        }
        LogUtil.i("AdMgr", "switchConfigs = $switchConfigs, 成功解析 ${switchMap.size} 条")
        return BannerConfig(switchMap, needLoadAd)
    }

    /**
     * Runs on Dispatchers.Default. It waits the configured delay first and only then checks the
     * reward deferred, so the reward wait adds to the delay rather than overlapping it.
     */
    private suspend fun preloadAdWithDelay(
        adType: String,
        rewardLoadDeferred: Deferred<Unit>?,
        adLogic: BaseAdLogic
    ) {
        val delay: Long = AdConfigManager.getPreloadDelay(adType)
        LogUtil.i("AdMgr", "广告类型 " + adType + " 预加载延迟 " + delay + " 毫秒")
        if (delay > 0) {
            kotlinx.coroutines.delay(delay)
        }

        // 等待激励视频加载完成（如果有正在进行的加载任务）
        if (rewardLoadDeferred != null && !rewardLoadDeferred.isCompleted) {
            LogUtil.i("AdMgr", "广告类型 " + adType + " 倒计时结束，等待激励视频加载完成")
            rewardLoadDeferred.await()
            LogUtil.i("AdMgr", "广告类型 " + adType + " 等待激励视频已完成，继续预加载")
        }

        LogUtil.i("AdMgr", "预加载广告 " + adType)
        // Slot loads are switched to the main thread, matching how loadRewardWithTimeout calls
        // loadAd.
        withContext(Dispatchers.Main) {
            adLogic.loadAdIfNotReadyAsync()
        }
    }

    /**
     * Waits 5 s, starts the load, then polls readiness every 100 ms for up to 5 s. The finally
     * block completes the deferred on success, timeout or any other exception, so preloads waiting
     * in preloadAdWithDelay are never stuck.
     */
    private suspend fun loadRewardWithTimeout(adLogic: BaseAdLogic, rewardLoadDeferred: CompletableDeferred<Unit>?) {
        try {
            // 激励视频优先加载逻辑
            LogUtil.i("AdMgr", "激励视频优先加载，延迟 5 秒后请求")
            delay(5000) // 5秒后再请求
            LogUtil.i("AdMgr", "开始优先预加载激励视频")
            // The caller runs on Dispatchers.Default, so loadAd() is switched to Main.
            withContext(Dispatchers.Main) {
                adLogic.loadAd()
            }
            // 最多等待 5 秒，直到广告加载完成
            withTimeout(5000) {
                while (!adLogic.isReady()) {
                    delay(100)
                }
            }
        } catch (e: TimeoutCancellationException) {
            LogUtil.i("AdMgr", "激励视频加载超时（5秒）")
        } finally {
            // 无论成功、失败还是超时，都标记为已执行
            rewardLoadDeferred?.complete(Unit)
        }
    }

    /**
     * One entrance's banner switch as parsed from the bannerswitch array.
     */
    data class BannerSwitchConfig(
        val entrance: String,
        val switchOn: Boolean
    )

    /**
     * Banner 各展示入口的开关 map，以及是否有任一入口开启（需要加载 Banner）。
     */
    data class BannerConfig(
        private val showSwitchMap: Map<String, BannerSwitchConfig>,
        val needLoadAd: Boolean
    ) {
        /**
         * Entrances absent from the map count as off.
         */
        fun isEntranceOn(entrance: String): Boolean {
            return showSwitchMap[entrance]?.switchOn == true
        }
    }
}
