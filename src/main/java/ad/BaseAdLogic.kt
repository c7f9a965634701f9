/*
 * Runs the load and show lifecycle of one MAX ad unit and reports each step to RecordMgr and
 * RecordMgrNew. Subclasses supply the loader through prepareLoader, isLoaderCreated and doLoad,
 * and this class handles the rest. loadAd resets per-request state and starts a load. onAdLoaded
 * and onAdLoadFailed then set the volatile ready, loading and loadFailed flags, and a failure
 * schedules an exponential-backoff retry on a main-thread Handler. showAd stores the callback and
 * entrance; onAdDisplayed or onAdRevenuePaid lead to handleAdShow; onAdHidden reports the close
 * and schedules a preload. For full-screen types, the instance listens to app foreground and
 * background changes while shown, so background time is removed from the reported show duration.
 */
package ad

import android.app.Activity
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.view.ViewGroup
import adjust.AdjustManager
import adjust.KeyBehaviorMgr
import app.adconfig.AdConfigManager
import app.cache.RecordMgr
import app.events.RecordMgrNew
import app.firebase.FirebaseUtil
import com.applovin.mediation.MaxAd
import com.applovin.mediation.MaxAdListener
import com.applovin.mediation.MaxAdRevenueListener
import com.applovin.mediation.MaxAdWaterfallInfo
import com.applovin.mediation.MaxError
import com.applovin.mediation.MaxNetworkResponseInfo
import com.ez.commerce.EzCommerceSdk
import com.ez.commerce.ad.IAdShowCallback
import com.ez.commerce.inter.IAppStatusWithTimeListener
import com.ez.commerce.utils.ActivityMgr
import com.ez.commerce.utils.LogUtil
import com.ez.commerce.utils.TimeIntervalUtils
import java.util.Locale
import java.util.concurrent.TimeUnit
import kotlin.math.pow

abstract class BaseAdLogic(val adType: String, val adId: String) : MaxAdListener, MaxAdRevenueListener, IAppStatusWithTimeListener {

    /**
     * loading, ready and loadFailed change together in loadAd, onAdLoaded and onAdLoadFailed.
     * loadAd does not clear loadFailed, so it stays true until a load succeeds, and loadState
     * reads "1" while a retry is waiting.
     */
    @Volatile
    protected var loadFailed = false
    @Volatile
    protected var ready = false
    @Volatile
    protected var loading = false
    /**
     * Makes onAdClicked report only the first click after each request or load; loadAd and
     * onAdLoaded reset it.
     */
    protected var clicked = false
    val logTag = "AdLogic_$adType"

    /**
     * loadCount grows once per request that reaches doLoad and is never reset; triggerCount grows
     * once per onAdTriggered. Both go into the reported events.
     */
    protected var loadCount = 0
    protected var triggerCount = 0
    /**
     * Label on every recorded event; showAd and onAdTriggered overwrite it, so later callbacks
     * report the most recent entrance.
     */
    var entrance = "unknown_entrance"

    /**
     * Filled from the loaded ad in onAdLoaded and cleared to null by each new request in loadAd.
     */
    var networkName: String? = null
        private set
    var placement: String? = null
        private set
    /**
     * requestTime is the start point for the consumeTime reported on load success or failure.
     * showStartTime, set by startShowTimer, is the start point for the display call time of
     * full-screen ads.
     */
    protected var requestTime = 0L
    protected var showStartTime = 0L
    /**
     * Set to 0 on each request, then taken from the loaded ad, refreshed by showAd from currentAd,
     * and refreshed again in handleAdShow.
     */
    var revenue = 0.0
        private set

    /**
     * Bound to the main looper, so retries and the preload after a close run on the main thread.
     */
    private val handler = Handler(Looper.getMainLooper())

    /**
     * retryRunnable sets this so loadAd can tell a retry apart from a normal call. Only a retry
     * keeps retryCount and any pending retry. Any other call that is not blocked cancels the
     * pending retry and restarts the count at 0.
     */
    protected var skipRetryDelay = false
    private var retryCount = 0
    private val retryRunnable = Runnable {
        skipRetryDelay = true
        loadAd()
    }

    /**
     * Set in onAdLoaded; cleared on load failure, in onAdHidden and by clearCurrentAd.
     */
    var currentAd: MaxAd? = null
        private set
    /**
     * Open so subclasses can add their own readiness checks; loadAdIfNotReadyAsync relies on it.
     */
    open fun isReady(): Boolean = ready

    fun clearCurrentAd() {
        currentAd = null
    }

    // "2" while loading, "1" after a failed load, "3" otherwise
    val loadState: String
        get() = if (loading) "2" else if (loadFailed) "1" else "3"

    /**
     * Read right after prepareLoader; when false, loadAd logs and sends no request.
     */
    abstract val isLoaderCreated: Boolean

    /**
     * Banner and native ads skip the background listener and show timing, and a failed reload does
     * not close them while they are showing.
     */
    val isInlineAd: Boolean
        get() = adType == AdMgr.TYPE_BANNER || adType == AdMgr.TYPE_NATIVE

    /**
     * Called on every loadAd that is neither blocked nor already loading, before isLoaderCreated
     * is checked.
     */
    abstract fun prepareLoader()

    /**
     * Called only after the per-request state has been reset and ad_request has been recorded.
     */
    abstract fun doLoad()

    /**
     * The display call time is measured from the last call here; if it was never called,
     * showStartTime is still 0.
     */
    fun startShowTimer() {
        showStartTime = SystemClock.elapsedRealtime()
    }

    /**
     * Reward ads skip the ad-free check. Every type is blocked while one of its ads is showing.
     */
    open fun shouldBlockLoad(): Boolean {
        val isRewardType = adType == "reward"
        if (!isRewardType) {
            val provider = EzCommerceSdk.adFreeProvider
            if (provider != null && provider.isAdFree()) {
                LogUtil.i(logTag, "AdFree enabled, intercepting ad load: $adType")
                return true
            }
        }

        if (showing) {
            LogUtil.i(logTag, "当前 $adType 广告正在展示，不加载广告")
            return true
        }

        return false
    }

    open fun logLoadBlocked() {
        LogUtil.e(logTag, "已拦截 $adType 广告加载")
    }

    /**
     * Order of checks: blocked, then the retry flag, then duplicate loading, then loader creation.
     * Only when all pass are the state reset, the request recorded and doLoad called.
     */
    fun loadAd() {
        LogUtil.i(logTag, "loadAd")

        if (shouldBlockLoad()) {
            logLoadBlocked()
        } else {
            // A retry consumes the flag and keeps the backoff count. Any other call drops the
            // pending retry and starts counting from 0 again.
            if (skipRetryDelay) {
                skipRetryDelay = false
            } else {
                handler.removeCallbacks(retryRunnable)
                retryCount = 0
            }

            // Cleared even when the request below is refused because a load is already running.
            rewarded = false

            // A second call while loading is ignored, and the load in flight keeps its own state.
            if (loading) {
                LogUtil.e(logTag, "广告正在加载中，请勿重复加载")
            } else {
                prepareLoader()
                if (isLoaderCreated) {
                    LogUtil.i(logTag, "onAdRequest")
                    revenue = 0.0
                    networkName = null
                    placement = null
                    loading = true
                    ready = false
                    clicked = false
                    // The show duration of the next ad must not include background time left over
                    // from a previous ad.
                    backgroundDuration = 0L
                    requestTime = SystemClock.elapsedRealtime()
                    loadCount ++

                    RecordMgr.recordEventWithDefaults(
                        event = "ad_request",
                        entrance = entrance,
                        location = "MAX",
                        remark = platformName
                    )
                    // loadCount has already been increased, so the first request reports 1.
                    RecordMgrNew.reportAdRequest(adTypeName, entrance, adId, loadCount)

                    doLoad()

                } else {
                    LogUtil.e(logTag, "广告加载器未初始化，请先初始化加载器")
                }
            }
        }
    }

    /**
     * The base version only records the callback and entrance and refreshes revenue. The actual
     * display is up to the subclass.
     */
    open fun showAd(
        entrance: String,
        callback: IAdShowCallback?,
        container: ViewGroup?,
        activity: Activity?,
        extras: Map<String, Any?>?
    ) {
        this.callback = callback
        // An interstitial shown in place of a reward ad takes this call's entrance too.
        this.entrance = entrance

        LogUtil.i(logTag, "showAd entrance = $entrance, callback = $callback")
        // Falls back to 0 when no ad is loaded.
        revenue = currentAd?.getRevenue() ?: 0.0
    }

    /**
     * Set true by handleAdShow and false by onAdHidden or onAdDisplayFailed. While true,
     * shouldBlockLoad refuses loads.
     */
    var showing = false

    protected var callback: IAdShowCallback? = null

    /**
     * Full-screen ads always unregister the background listener, even when there is no callback.
     * The callback is nulled after it runs, so a second close for the same show reaches nobody.
     */
    fun notifyAdClose(fromAd: Boolean, rewardCount: Int) {
        if (!isInlineAd) {
            ActivityMgr.removeAppStatusWithTimeListener(this)
        }
        if (callback == null) return
        LogUtil.i(logTag, "回调广告关闭 fromAd = $fromAd, rewardCount = $rewardCount")
        callback?.onAdClose(fromAd, rewardCount)
        callback = null
    }

    abstract val platformName: String

    /**
     * Maps "open" to "appopen"; an unlisted type such as "x" gives "unknown_ad_type_x".
     */
    val adTypeName: String
        get() = when (adType) {
            "banner" -> "banner"
            "native" -> "native"
            "reward" -> "reward"
            "open" -> "appopen"
            "inter" -> "inter"
            else -> "unknown_ad_type_$adType"
        }

    /**
     * Reports the network, placement and revenue of the most recent load, with the current
     * triggerCount.
     */
    fun reportAdPrepare() {
        RecordMgr.recordEventWithDefaults(
            event = "ad_prepare",
            entrance = entrance,
            location = "MAX",
            remark = platformName,
            remark2 = placement,
            currCount = triggerCount.toString(),
            adNetwork = networkName,
            revenue = revenue
        )

        RecordMgrNew.reportAdPrepare(adTypeName, entrance, triggerCount, adId, networkName, placement, revenue)
    }

    /**
     * Sends the given error code with the current trigger count and no ad details.
     */
    fun reportAdUnprepare(errorCode: String) {
        RecordMgr.recordEventWithDefaults(
            event = "ad_unprepare",
            entrance = entrance,
            remark = platformName,
            remark2 = errorCode,
            currCount = triggerCount.toString()
        )

        RecordMgrNew.reportAdUnprepare(adTypeName, entrance, triggerCount, errorCode)
    }

    /**
     * triggerCount is increased before recording, so the first trigger is reported as 1.
     */
    open fun onAdTriggered(entrance: String) {
        this.triggerCount++
        this.entrance = entrance

        RecordMgr.recordEventWithDefaults(
            event = "ad_trigger",
            entrance = entrance,
            remark = platformName,
            currCount = triggerCount.toString()
        )

        RecordMgrNew.reportAdTrigger(adTypeName, triggerCount, entrance)
    }

    /**
     * Only the ad-free rule is applied here, and reward ads are exempt from it. Subclasses may add
     * more conditions.
     */
    open fun canShow(entrance: String): Boolean {
        val isRewardType = adType == "reward"
        if (!isRewardType) {
            val provider = EzCommerceSdk.adFreeProvider
            if (provider != null && provider.isAdFree()) {
                LogUtil.i(logTag, "AdFree enabled, cannot show ad: $adType, entrance=$entrance")
                return false
            }
        }
        return true
    }

    final override fun onAdClicked(maxAd: MaxAd) {
        LogUtil.i(logTag, "onAdClicked maxAd = $maxAd，hadClicked = $clicked")
        if (!clicked) {
            clicked = true
            RecordMgr.recordEventWithDefaults(
                event = "ad_click",
                entrance = entrance,
                location = "MAX",
                remark = platformName,
                remark2 = placement,
                adNetwork = networkName
            )

            RecordMgrNew.reportAdClick(adTypeName, entrance, adId, networkName, placement, revenue)

            callback?.onAdClicked()
        }
    }

    /**
     * Ends the show as failed. Timing is reported only for full-screen ads, and the callback
     * receives a close with fromAd false and 0 rewards.
     */
    final override fun onAdDisplayFailed(maxAd: MaxAd, error: MaxError) {
        val errorDesc = "${error.getCode()}-${error.getMessage()}"
        val time = if (!isInlineAd) SystemClock.elapsedRealtime() - showStartTime else null
        LogUtil.e(logTag, "onAdLoadFailed displayCallTime = $time ms, maxAd = $maxAd, error = $errorDesc")
        showing = false

        RecordMgr.recordEventWithDefaults(
            event = "ad_error",
            entrance = entrance,
            location = "MAX",
            remark = platformName,
            remark2 = placement,
            transCount = time?.toString(),
            adNetwork = networkName
        )

        RecordMgrNew.reportAdError(adTypeName, entrance, adId, networkName, triggerCount, placement, errorDesc, time)

        notifyAdClose(false, 0)
    }

    /**
     * Banners are left out here because their show is handled in onAdRevenuePaid; native and
     * full-screen ads are handled here.
     */
    override fun onAdDisplayed(maxAd: MaxAd) {
        LogUtil.i(logTag, "onAdDisplayed maxAd = $maxAd")
        backgroundDuration = 0L
        if (!isInlineAd) {
            ActivityMgr.addAppStatusWithTimeListener(this)
        }
        if (adType != AdMgr.TYPE_BANNER) {
            // onAdHidden reads this per-type time point to work out how long the ad was shown.
            TimeIntervalUtils.saveTimePoint("ad_key_show_start_time_$adType")
            handleAdShow(maxAd)
        }
    }

    /**
     * For full-screen ads, time on screen is the time since onAdDisplayed minus background time,
     * not below 0. For example, 30000 ms elapsed with 12000 ms in background gives 18000 ms.
     */
    final override fun onAdHidden(maxAd: MaxAd) {
        val adShowTime = if (!isInlineAd) {
            (TimeIntervalUtils.getIntervalFromNow("ad_key_show_start_time_$adType") - backgroundDuration).coerceAtLeast(0L)
        } else {
            0L
        }
        LogUtil.i(logTag, "onAdHidden maxAd = $maxAd, adShowTime = $adShowTime ms, appBgDuration = $backgroundDuration")
        showing = false

        RecordMgr.recordEventWithDefaults(
            event = "ad_close",
            entrance = entrance,
            location = "MAX",
            remark = platformName,
            remark2 = placement,
            adNetwork = networkName
        )

        RecordMgrNew.reportAdClose(adTypeName, entrance, adId, networkName, placement, revenue, adShowTime)

        // The reward count is 1 only if markRewarded ran after the last load or request.
        notifyAdClose(true, if (rewarded) 1 else 0)

        // Cleared after the close is reported, so isReady-based preloading requests a fresh ad.
        currentAd = null
        // Every type except banner preloads after a close. A configured delay above 0 posts the
        // load to the handler; otherwise it runs right away on this thread.
        if (adType != AdMgr.TYPE_BANNER) {
            val delayTime = AdConfigManager.getShowDelay(adType)
            LogUtil.i(logTag, "广告类型 $adType 展示后预加载延迟 $delayTime 毫秒")
            Runnable {
                loadAdIfNotReadyAsync()
            }.let { runnable ->
                if (delayTime > 0) {
                    handler.postDelayed(runnable, delayTime)
                } else {
                    runnable.run()
                }
            }
        }
    }

    /**
     * Returns true only if an ad is already ready. Otherwise it returns false after calling
     * loadAd, which may still be blocked or ignored.
     */
    fun loadAdIfNotReadyAsync(): Boolean {
        if (isReady()) {
            return true
        } else {
            loadAd()
            return false
        }
    }

    /**
     * Marks the load as failed, reports the reason and elapsed time, and, for error code -5001,
     * adds a breakdown per network. It then closes any pending callback and schedules the next
     * retry.
     */
    final override fun onAdLoadFailed(adUnitId: String, error: MaxError) {
        currentAd = null
        LogUtil.e(logTag, "onAdLoadFailed adUnitId = $adUnitId, error = ${error.getCode()}-${error.getMessage()}")
        loadFailed = true
        loading = false
        ready = false

        val errorReason = "${error.getCode()}_${error.getMessage() ?: "unknownMsg"}"

        RecordMgr.recordEventWithDefaults(
            event = "ad_failed",
            entrance = entrance,
            location = "MAX",
            remark = platformName,
            remark2 = errorReason
        )

        val consumeTime = SystemClock.elapsedRealtime() - requestTime

        RecordMgrNew.reportAdFailed(adTypeName, entrance, adId, loadCount, consumeTime, errorReason)

        // Only for this code is the waterfall read. A missing waterfall, or a missing or empty
        // response list, is recorded as a reason instead of per-network detail.
        if (error.getCode() == -5001) {
            try {
                val waterfallErrorReason = "${error.getCode()}_${error.getMessage() ?: "unknownMsg"}"
                val waterfall: MaxAdWaterfallInfo? = error.getWaterfall()
                if (waterfall == null) {
                    LogUtil.d(logTag, "reportWaterfallMaxError: waterfall is null, report skip reason")
                    RecordMgr.recordEventWithDefaults(
                        event = "ad_getwaterfall_maxerror",
                        entrance = entrance,
                        location = "MAX",
                        remark = platformName,
                        currCount = waterfallErrorReason,
                        transCount = "waterfall_null"
                    )
                } else {
                    val responses = waterfall.getNetworkResponses()
                    if (responses == null) {
                        LogUtil.d(logTag, "reportWaterfallMaxError: networkResponses is null, report skip reason")
                        RecordMgr.recordEventWithDefaults(
                            event = "ad_getwaterfall_maxerror",
                            entrance = entrance,
                            location = "MAX",
                            remark = platformName,
                            currCount = waterfallErrorReason,
                            transCount = "networkResponses_null"
                        )
                    } else if (responses.isEmpty()) {
                        LogUtil.d(logTag, "reportWaterfallMaxError: networkResponses is empty, report skip reason")
                        RecordMgr.recordEventWithDefaults(
                            event = "ad_getwaterfall_maxerror",
                            entrance = entrance,
                            location = "MAX",
                            remark = platformName,
                            currCount = waterfallErrorReason,
                            transCount = "networkResponses_empty"
                        )
                    } else {
                        // Records one event per network that failed to load; every other network
                        // is only logged.
                        for (response in responses) {
                            // only networks that failed to load are reported
                            if (response.getAdLoadState() == MaxNetworkResponseInfo.AdLoadState.FAILED_TO_LOAD) {
                                val mediatedNetworkName = response.getMediatedNetwork()?.getName() ?: "unknown"
                                val placementIdParam = response.getCredentials()?.getString("placement_id")
                                val info = response.getError()
                                // Missing parts become empty, so a response with no error info
                                // gives "_".
                                val errorSingleReason = "${info?.getCode() ?: ""}_${info?.getMediatedNetworkErrorCode() ?: ""}"
                                val extras = "${info?.getMessage() ?: ""}_${info?.getMediatedNetworkErrorMessage() ?: ""}"

                                RecordMgr.recordEventWithDefaults(
                                    event = "ad_getwaterfall_maxerror",
                                    entrance = entrance,
                                    location = "MAX",
                                    remark = platformName,
                                    remark2 = placementIdParam,
                                    currCount = errorSingleReason,
                                    transCount = extras,
                                    adNetwork = mediatedNetworkName,
                                    revenue = 0.0
                                )
                            } else {
                                LogUtil.d(logTag, "reportWaterfallMaxError: skip network ${response.getMediatedNetwork()?.getName()}, adLoadState=${response.getAdLoadState()?.ordinal}")
                            }
                        }
                    }
                }
            } catch (t: Throwable) {
                LogUtil.e(logTag, "reportWaterfallMaxError failed: ${t.message}")
            }
        }

        // Here the entrance field carries the outcome "false" rather than an entrance; onAdLoaded
        // sends "true".
        RecordMgr.recordEventWithDefaults(
            event = "ad_callback",
            entrance = false.toString(),
            location = "MAX",
            remark = platformName,
            remark2 = consumeTime.toString()
        )

        // An inline ad that is on screen keeps its callback when a reload fails. Full-screen ads,
        // and inline ads not yet shown, get a close with 0 rewards.
        if (!isInlineAd || !showing) {
            notifyAdClose(fromAd = false, rewardCount = 0)
        }

        // 指数退避重试机制
        retryCount++
        if (retryCount >= 8) {
            // After 8 failures in a row no retry is posted; only an outside loadAd call starts
            // loading again.
            LogUtil.e(logTag, "加载广告失败超过次数限制：8")
        } else {
            // The delay is 2^min(6, retryCount) seconds: 2 s after the first failure, 4 s, 8 s and
            // so on, up to 64 s from the sixth failure on.
            val delaySecond = 2.0.pow(6.coerceAtMost(retryCount)).toLong()
            val delayMillis = TimeUnit.SECONDS.toMillis(delaySecond)
            LogUtil.i(logTag, "广告加载失败，重试次数:$retryCount, 当前重试延迟时间：$delaySecond s")
            handler.postDelayed(retryRunnable, delayMillis)
        }
    }

    /**
     * A successful load resets the retry count and all request flags, then records the network,
     * placement and revenue.
     */
    override fun onAdLoaded(maxAd: MaxAd) {
        LogUtil.i(logTag, "onAdLoaded maxAd = $maxAd, mCallback = $callback, revenue = ${maxAd.getRevenue()}")
        currentAd = maxAd
        retryCount = 0
        loadFailed = false
        ready = true
        rewarded = false
        loading = false
        clicked = false

        // The mapping compares the lowercased network name. Any name it does not list is used
        // lowercased, and a null name becomes "network_name_null".
        networkName = maxAd.getNetworkName()?.lowercase(Locale.getDefault())?.let {
            when (it) {
                "unity ads" -> "unity"
                "dt exchange" -> "fyber"
                "liftoff monetize" -> "vungle"
                else -> it
            }
        } ?: "network_name_null"
        // third-party placement id taken from the ad's description, up to the next comma
        placement = maxAd.toString().substringAfter("thirdPartyAdPlacementId=", "").substringBefore(',')
        revenue = maxAd.getRevenue()

        RecordMgr.recordEventWithDefaults(
            event = "ad_loaded",
            entrance = entrance,
            location = "MAX",
            remark = platformName,
            remark2 = placement,
            adNetwork = networkName,
            revenue = revenue
        )

        // Measured from requestTime, so it covers any retry delays only if requestTime was reset
        // by the retry's own loadAd call.
        val consumeTime = SystemClock.elapsedRealtime() - requestTime

        RecordMgrNew.reportAdLoaded(adTypeName, entrance, adId, networkName, loadCount, placement, revenue, consumeTime)

        RecordMgr.recordEventWithDefaults(
            event = "ad_callback",
            entrance = true.toString(),
            location = "MAX",
            remark = platformName,
            remark2 = consumeTime.toString()
        )
    }

    /**
     * Revenue is passed to FirebaseUtil for every type. For banners, this is also where the show
     * is reported.
     */
    final override fun onAdRevenuePaid(maxAd: MaxAd) {
        LogUtil.i(logTag, "onAdRevenuePaid maxAd = $maxAd, revenue = ${maxAd.getRevenue()}")
        FirebaseUtil.addAdRevenue(maxAd)

        if (adType == AdMgr.TYPE_BANNER) {
            handleAdShow(maxAd)
        }
    }

    /**
     * Sets showing, which blocks further loads of this type until close or display failure. It
     * also reports the show and passes revenue to Adjust tracking and KeyBehaviorMgr before
     * notifying the callback.
     */
    fun handleAdShow(ad: MaxAd) {
        showing = true
        revenue = ad.getRevenue()

        val time = if (!isInlineAd) SystemClock.elapsedRealtime() - showStartTime else null
        LogUtil.i(logTag, "doAdShowLogic displayCallTime = $time ms, maxAd = $ad")

        RecordMgr.recordEventWithDefaults(
            event = "ad_show",
            entrance = entrance,
            location = "MAX",
            remark = platformName,
            remark2 = placement,
            currCount = triggerCount.toString(),
            transCount = time?.toString(),
            adNetwork = networkName,
            revenue = revenue
        )

        RecordMgrNew.reportAdShow(adTypeName, entrance, adId, networkName, triggerCount, placement, revenue, time)

        // Uses the ad's own network, unit and placement values rather than the normalized
        // networkName and the parsed placement.
        AdjustManager.trackAdRevenue(ad.networkName, ad.adUnitId, ad.placement, revenue)
        KeyBehaviorMgr.checkKeyBehaviorWhenAdShow(adType, revenue)

        callback?.onAdShow()
    }

    /**
     * Total time spent in background while a full-screen ad is shown. It is reset in loadAd and
     * onAdDisplayed and subtracted in onAdHidden.
     */
    private var backgroundDuration = 0L
    final override fun onAppBackground(actName: String, fgTimeMillis: Long) {
        LogUtil.i(logTag, "onAppBackground actName = $actName, fgTimeMillis = $fgTimeMillis")
    }

    /**
     * Adds each background stretch, so leaving the app twice for 5000 ms and 3000 ms gives a total
     * of 8000 ms.
     */
    final override fun onAppForeground(actName: String, bgTimeMillis: Long) {
        backgroundDuration += bgTimeMillis
        LogUtil.i(logTag, "onAppForeground actName = $actName, bgTimeMillis = $bgTimeMillis, totalBgDuration = $backgroundDuration")
    }

    /**
     * Cleared by loadAd and onAdLoaded; onAdHidden reads it to pass a reward count of 1 or 0.
     */
    protected var rewarded = false
    fun markRewarded() {
        LogUtil.i(logTag, "onUserRewarded")
        rewarded = true
    }
}
