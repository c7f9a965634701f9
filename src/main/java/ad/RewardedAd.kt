/*
 * Loads and shows an AppLovin MAX rewarded ad in the BaseAdLogic flow, registering this object as
 * both the rewarded-ad listener and the revenue listener. After each load with non-negative
 * revenue, it saves that value through AdMgr. On the first such load it also stores the value as
 * the first eCPM, uploads it and refreshes the A/B config. A granted reward is marked and reported
 * with the current entrance, network and placement.
 */
package ad

import android.app.Activity
import android.view.ViewGroup
import com.applovin.mediation.MaxAd
import com.applovin.mediation.MaxReward
import com.applovin.mediation.MaxRewardedAdListener
import com.applovin.mediation.ads.MaxRewardedAd
import com.ez.commerce.ad.IAdShowCallback
import com.ez.commerce.net.HttpUtils
import com.ez.commerce.utils.ActivityMgr
import com.ez.commerce.utils.LogUtil
import abtest2.ABTestManager2
import app.commerce.CommercePrefs
import app.events.RecordMgrNew

/**
 * 激励广告加载、展示
 */
class RewardedAd(adId: String) : BaseAdLogic(AdMgr.TYPE_REWARD, adId), MaxRewardedAdListener {

    private var rewardedAd: MaxRewardedAd? = null

    init {
        entrance = "entrance_default_reward"
    }

    override fun doLoad() {
        rewardedAd?.loadAd()
    }

    override fun showAd(
        entrance: String,
        callback: IAdShowCallback?,
        container: ViewGroup?,
        activity: Activity?,
        params: Map<String, Any?>?
    ) {
        super.showAd(entrance, callback, container, activity, params)
        if (isReady()) {
            LogUtil.i(logTag, "调用广告展示接口")
            super.startShowTimer()
            rewardedAd?.showAd(activity)
        }
    }

    override fun prepareLoader() {
        if (rewardedAd == null) {
            val activity = ActivityMgr.getCurActivity()
            if (rewardedAd == null && activity != null) {
                // getInstance ties the rewarded ad to this ad unit id and the current activity;
                // with no activity, creation waits for a later prepareLoader call.
                rewardedAd = MaxRewardedAd.getInstance(adId, activity).apply {
                    setListener(this@RewardedAd)
                    setRevenueListener(this@RewardedAd)
                }
            }
        }
    }

    override val platformName: String
        get() = "mobpub_media_reward"

    override val isLoaderCreated: Boolean
        get() = rewardedAd != null

    override fun isReady(): Boolean {
        return rewardedAd?.isReady ?: false
    }

    override fun onAdLoaded(maxAd: MaxAd) {
        super.onAdLoaded(maxAd)
        val revenue = this.revenue
        // A negative revenue skips all the bookkeeping below, while 0.0 still counts.
        if (revenue >= 0.0) {
            // The first-load flag is cleared before the value is stored and sent, so this block
            // runs at most once while the flag stays cleared.
            if (CommercePrefs.isFirstLoadRewardVideoAd()) {
                CommercePrefs.clearFirstLoadRewardVideoAd()
                CommercePrefs.setFirstLoadRewardVideoEcpm(revenue.toFloat())
                HttpUtils.updateFirstRewardAdRe(revenue)
                ABTestManager2.refreshSensorsConfig()
            }

            AdMgr.saveFirstRewardRevenue(revenue)
        }
    }

    override fun onUserRewarded(ad: MaxAd, reward: MaxReward) {
        markRewarded()
        RecordMgrNew.reportAdReward(adTypeName, entrance, adId, networkName, placement, revenue)
    }

}
