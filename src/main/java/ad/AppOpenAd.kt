/*
 * Loads and shows an AppLovin MAX app-open ad through the shared BaseAdLogic flow. The SDK object
 * is created lazily in prepareLoader, which registers this object for ad and revenue callbacks.
 * The isColdStart flag links the calls. It starts true, so the first finished load messages Unity.
 * showAd then resets it from the caller's params, and onAdDisplayed either clears it or, for a
 * non-cold show, stamps lastDisplayTime.
 */
package ad

import android.app.Activity
import android.os.SystemClock
import android.view.ViewGroup
import com.applovin.mediation.MaxAd
import com.applovin.mediation.ads.MaxAppOpenAd
import com.ez.commerce.ad.IAdShowCallback
import com.ez.commerce.inter.BridgeManager
import com.ez.commerce.utils.LogUtil

/**
 * 开屏广告加载、展示
 */
class AppOpenAd(adId: String) : BaseAdLogic(AdMgr.TYPE_OPEN, adId) {

    private var appOpenAd: MaxAppOpenAd? = null

    // 标识本次是否是冷启动开屏广告，默认 true
    var isColdStart = true

    /**
     * Elapsed-realtime milliseconds of the last non-cold-start display; it stays 0 until one
     * happens, and only this class sets it.
     */
    var lastDisplayTime: Long = 0
        private set

    init {
        entrance = "entrance_default_open"
    }
    override fun doLoad() {
        appOpenAd?.loadAd()
    }

    override fun showAd(
        entrance: String,
        callback: IAdShowCallback?,
        container: ViewGroup?,
        activity: Activity?,
        params: Map<String, Any?>?
    ) {
        super.showAd(entrance, callback, container, activity, params)

        // Any call without a true Boolean under this key makes this a warm show, null params
        // included: null as? Boolean gives null, and null == true is false.
        isColdStart = params?.get("key_bool_is_cold_open") as? Boolean == true
        LogUtil.i(logTag, "当前为冷启动开屏: $isColdStart")
        if (isReady()) {
            LogUtil.i(logTag, "调用广告展示接口")
            super.startShowTimer()
            appOpenAd?.showAd()
        }
    }

    override fun prepareLoader() {
        if (appOpenAd == null) {
            appOpenAd = MaxAppOpenAd(adId).apply {
                setListener(this@AppOpenAd)
                setRevenueListener(this@AppOpenAd)
            }
        }
    }

    override val platformName: String
        get() = "mobpub_media_open"

    override val isLoaderCreated: Boolean
        get() = appOpenAd != null

    override fun isReady(): Boolean {
        return appOpenAd?.isReady ?: false
    }

    override fun onAdLoaded(maxAd: MaxAd) {
        super.onAdLoaded(maxAd)
        LogUtil.i(logTag, "开屏广告加载完毕，是否需要通知Unity: $isColdStart")
        if (isColdStart) {
            BridgeManager.sendMessageToUnity("121")
        }
    }

    override fun onAdDisplayed(maxAd: MaxAd) {
        super.onAdDisplayed(maxAd)
        if (!isColdStart) {
            lastDisplayTime = SystemClock.elapsedRealtime()
        } else {
            isColdStart = false
        }
    }
}
