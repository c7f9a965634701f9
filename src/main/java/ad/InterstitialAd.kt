/*
 * Wraps an AppLovin MAX interstitial in the BaseAdLogic load and show flow. prepareLoader builds
 * the SDK object once, tied to the activity that is current at that moment, and registers this
 * object as ad and revenue listener. doLoad and showAd do nothing while that object is still null.
 */
package ad

import android.app.Activity
import android.view.ViewGroup
import com.applovin.mediation.ads.MaxInterstitialAd
import com.ez.commerce.ad.IAdShowCallback
import com.ez.commerce.utils.ActivityMgr
import com.ez.commerce.utils.LogUtil

/**
 * 插屏广告处理逻辑
 */
class InterstitialAd(adId: String) : BaseAdLogic(AdMgr.TYPE_INTER, adId) {

    private var interstitialAd: MaxInterstitialAd? = null

    init {
        entrance = "entrance_default_inter"
    }
    override fun doLoad() {
        interstitialAd?.loadAd()
    }

    override fun showAd(
        entrance: String,
        callback: IAdShowCallback?,
        container: ViewGroup?,
        activity: Activity?,
        params: Map<String, Any?>?
    ) {
        super.showAd(entrance, callback, container, activity, params)
        // When no ad is ready, showing is skipped with no log line, and the show timer starts only
        // right before an actual SDK show call.
        if (isReady()) {
            LogUtil.i(logTag, "调用广告展示接口")
            super.startShowTimer()
            // The caller's activity is passed as given, which may differ from the one used to
            // build the loader.
            interstitialAd?.showAd(activity)
        }
    }

    override fun prepareLoader() {
        if (interstitialAd == null) {
            val activity = ActivityMgr.getCurActivity()
            // The loader is built only when a current activity exists. With none, it stays null
            // and isLoaderCreated reports false until a later prepareLoader call finds one.
            if (interstitialAd == null && activity != null) {
                interstitialAd = MaxInterstitialAd(adId, activity).apply {
                    setListener(this@InterstitialAd)
                    setRevenueListener(this@InterstitialAd)
                }
            }
        }
    }

    override val platformName: String
        get() = "mobpub_media_screen"

    override val isLoaderCreated: Boolean
        get() = interstitialAd != null

    override fun isReady(): Boolean {
        return interstitialAd?.isReady ?: false
    }

}
