/*
 * Drives one AppLovin MAX banner. prepareLoader builds a MaxAdView from the current Activity with
 * auto-refresh stopped, doLoad sizes and loads it, and showAd moves it into the caller's container
 * and restarts refresh. Banner config is fetched off the main thread and applied on the main
 * scope, at construction and on each AB config change. That config gates loading through
 * needLoadAd and showing through isEntranceOn. A blocked load is remembered in loadPending and
 * replayed by handleBannerConfigUpdate once config and preload settings allow it, while hideAd
 * detaches the view, stops refresh and reports a close.
 */
package ad

import android.app.Activity
import android.view.Gravity
import android.view.ViewGroup
import android.widget.FrameLayout
import abtest2.ABTestManager2
import abtest2.ConfigListener
import abtest2.ConfigScope
import app.adconfig.AdConfigManager
import app.commerce.CommercePrefs
import com.applovin.mediation.MaxAd
import com.applovin.mediation.MaxAdViewAdListener
import com.applovin.mediation.ads.MaxAdView
import com.applovin.sdk.AppLovinSdkUtils
import com.ez.commerce.EzCommerceSdk
import com.ez.commerce.ad.IAdShowCallback
import com.ez.commerce.inter.BridgeManager
import com.ez.commerce.utils.ActivityMgr
import com.ez.commerce.utils.LogUtil
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class BannerAdLogic(adId: String) :
    BaseAdLogic(AdMgr.TYPE_BANNER, adId),
    MaxAdViewAdListener,
    ConfigListener {

    private val scope = MainScope()

    override val platformName = "mobpub_media_banner"

    private var adView: MaxAdView? = null
    override val isLoaderCreated: Boolean
        get() = adView != null

    /**
     * Set when a load is blocked and cleared by doLoad or by the replay in
     * handleBannerConfigUpdate, so a blocked load is retried at most once per block.
     */
    private var loadPending = AtomicBoolean(false)
    override fun logLoadBlocked() {
        super.logLoadBlocked()
        loadPending.set(true)
    }

    override fun doLoad() {
        loadPending.set(false)
        val adView = adView ?: return
        val context = EzCommerceSdk.getContext()
        val isTablet = AppLovinSdkUtils.isTablet(context)
        // Banner height is 90dp on tablets and 50dp otherwise, converted to pixels; at a density
        // of 2.0, a phone gets 100px.
        val height = AppLovinSdkUtils.dpToPx(
            context,
            if (isTablet) 90 else 50
        )

        LogUtil.i(
            logTag,
            "BannerAdLogic init bannerAdView, isTablet = $isTablet, height: $height"
        )

        adView.layoutParams = FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.MATCH_PARENT,
            height
        ).apply {
            // Full width, pinned to the bottom centre when the parent is a FrameLayout.
            gravity = Gravity.BOTTOM or Gravity.CENTER_HORIZONTAL
        }

        val rCd = AdMgr.getBannerRefreshCd()
        // rCd is passed as text, in seconds.
        this.adView?.let {
            // Set before loadAd so the first request already uses the current refresh cooldown.
            it.setExtraParameter("ad_refresh_seconds", rCd.toString())
            LogUtil.i(logTag, "已修改BannerAutoRefresh时间：$rCd s")
        }
        adView.loadAd()
    }

    override fun shouldBlockLoad(): Boolean {
        val disabled = EzCommerceSdk.getAdFreeProvider()?.isAdFree()
        if (disabled == true) {
            LogUtil.i(logTag, "AdFree enabled, intercepting ad load: Banner")
            return true
        }
        // A config not yet fetched (null) blocks loading; only needLoadAd == true lets it through.
        return bannerConfig?.needLoadAd != true
    }

    private var bannerConfig: AdMgr.BannerConfig? = null
    init {
        entrance = "entrance_default_banner"

        scope.launch {
            // The config is fetched on Dispatchers.Default and applied on the main scope. The AB
            // listener is registered only after this first config is applied.
            handleBannerConfigUpdate(withContext(Dispatchers.Default) {
                AdMgr.getBannerConfig()
            })

            ABTestManager2.addListener(ConfigScope.NEW_AB, this@BannerAdLogic)
        }
    }

    private var unityNotifyPending = false
    override fun onAdTriggered(entrance: String) {
        super.onAdTriggered(entrance)
        // Makes the next onAdLoaded message Unity; showAd clears it, so a load finishing after a
        // show sends nothing.
        unityNotifyPending = true
    }

    override fun showAd(
        entrance: String,
        callback: IAdShowCallback?,
        container: ViewGroup?,
        activity: Activity?,
        showExtParams: Map<String, Any?>?
    ) {
        super.showAd(entrance, callback, container, activity, showExtParams)
        val adView = adView
        // Without a container or a created view, the base showAd has already run but showing stays
        // false and nothing is attached.
        if (container == null || adView == null) {
            LogUtil.e(
                logTag,
                "adContainer = $container, curAdView = $adView"
            )
            return
        }

        showing = true
        unityNotifyPending = false
        val rCd = AdMgr.getBannerRefreshCd()
        this.adView?.let {
            it.setExtraParameter("ad_refresh_seconds", rCd.toString())
            LogUtil.i(logTag, "已修改BannerAutoRefresh时间：$rCd s")
        }

        startShowTimer()
        // A View can have only one parent, so it is detached from any old parent before addView;
        // otherwise addView would throw. The container is also emptied so the banner is its only
        // child.
        if (container.indexOfChild(adView) == -1) {
            (adView.parent as? ViewGroup)?.removeView(adView)
            container.removeAllViews()
            adView.setPlacement("${CommercePrefs.getInstallDays()}")
            container.addView(adView)
            LogUtil.i(
                logTag,
                "MaxAdView成功添加到 $container 中"
            )
        } else {
            LogUtil.i(
                logTag,
                "MaxAdView已添加到 $container 中"
            )
        }

        // Refresh is stopped at creation and in hideAd, so every show has to restart it.
        this.adView?.startAutoRefresh()
    }

    override fun prepareLoader() {
        if (adView == null) {
            val curActivity = ActivityMgr.getCurActivity()
            if (adView == null && curActivity != null) {
                // Needs a current Activity. Without one, adView stays null and isLoaderCreated
                // reports false.
                adView = MaxAdView(adId, curActivity).apply {
                    setListener(this@BannerAdLogic)
                    setRevenueListener(this@BannerAdLogic)

                    // 允许立即暂停自动刷新
                    setExtraParameter("allow_pause_auto_refresh_immediately", "true")

                    // Created with refresh off so nothing refreshes before the first showAd.
                    stopAutoRefresh()
                }
            }
        }
    }

    // 隐藏且清空
    fun hideAd() {
        LogUtil.i(
            logTag,
            "hideAd"
        )
        // Cleared even when no view exists, so a config update will not try to hide again.
        showing = false
        val adView = adView ?: return
        (adView.parent as? ViewGroup)?.apply {
            if (indexOfChild(adView) != -1) {
                removeView(adView)
            }
        } ?: return

        // Reached only when the view had a parent; a second hideAd finds none and returns before
        // notifyAdClose, so the close is reported once per attach.
        adView.stopAutoRefresh()
        notifyAdClose(true, 0)
    }

    override fun canShow(entrance: String): Boolean {
        val disabled = EzCommerceSdk.getAdFreeProvider()?.isAdFree()
        if (disabled == true) {
            LogUtil.i(logTag, "AdFree enabled, cannot show ad: banner, entrance=$entrance")
            return false
        }
        // With no config yet, every entrance is refused.
        return bannerConfig?.run {
            val b = isEntranceOn(entrance)
            LogUtil.i(
                logTag,
                "entrance[$entrance] canShowAd $b"
            )
            b
        } ?: false
    }

    override fun onAdLoaded(maxAd: MaxAd) {
        super.onAdLoaded(maxAd)
        LogUtil.i(
            logTag,
            "当前是否需要通知Unity： $unityNotifyPending"
        )
        if (unityNotifyPending) {
            BridgeManager.sendMessageToUnity("122")
        }
    }

    override fun onAdCollapsed(ad: MaxAd) {}
    override fun onAdExpanded(ad: MaxAd) {}

    override fun onConfigChanged() {
        LogUtil.i(
            logTag,
            "onCfgUpdated"
        )
        // Uses the same fetch-then-apply path as the init block.
        scope.launch {
            handleBannerConfigUpdate(withContext(Dispatchers.Default) {
                AdMgr.getBannerConfig()
            })
        }
    }

    companion object {
        /**
         * Runs on the main scope. It replaces the config, hides a showing banner whose entrance is
         * now off, and replays a pending load when allowed.
         */
        private fun BannerAdLogic.handleBannerConfigUpdate(config: AdMgr.BannerConfig) {
            bannerConfig = config
            LogUtil.i(
                logTag,
                "handleBannerConfigUpdate: bannerConfig = $bannerConfig, showing = $showing"
            )

            /** 当前入口已关闭且正在展示时隐藏 */
            if (!config.isEntranceOn(entrance) && showing) {
                hideAd()
            }

            /** 之前被拦截的加载在配置允许后重新触发 */
            if (AdConfigManager.isPreloadEnabled(AdMgr.TYPE_BANNER)) {
                // The flag is cleared before loading so a later config update cannot replay the
                // same blocked load again.
                if (config.needLoadAd && loadPending.get()) {
                    loadPending.set(false)
                    loadAdIfNotReadyAsync()
                }
            }
        }
    }

}
