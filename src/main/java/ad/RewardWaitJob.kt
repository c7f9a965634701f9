package ad

import android.app.Activity
import com.ez.commerce.ad.IAdShowCallback
import com.ez.commerce.utils.LogUtil
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive

class RewardWaitJob(
    private val entrance: String,
    private val dialog: LoadingDialog,
    private val callback: IAdShowCallback?,
    private val activity: Activity,
    private val showExtParams: Map<String, Any>?
) {

    suspend fun run(scope: CoroutineScope) {
        try {
            var waitedMs = 0L
            val stepMs = 1000L
            // Polls once per second for up to 5000 ms, so at most five checks, at 0, 1000, 2000,
            // 3000 and 4000 ms. It stops early if the scope is no longer active.
            while (scope.isActive && waitedMs < 5000) {
                LogUtil.i(
                    "AdMgr",
                    "[$entrance] 等待激励视频广告 $waitedMs ms"
                )

                val rewardLogic = AdMgr.getAdsByType()["reward"]
                if (rewardLogic != null && rewardLogic.retryLoadIfNotReady()) {
                    dialog.dismiss()
                    AdMgr.getAdsByType()["reward"]?.apply {
                        reportPrepared()
                        showAd(
                            entrance,
                            callback,
                            null,
                            activity,
                            showExtParams
                        )
                    }
                    return
                }

                delay(stepMs)
                waitedMs += stepMs
            }

            LogUtil.e("AdMgr", "[$entrance] 激励视频等待时间超时")
            // Every exit path dismisses the dialog. Both failure paths report onAdClose(false, 0)
            // so the caller is never left waiting.
            dialog.dismiss()
            AdMgr.getAdsByType()["reward"]?.apply {
                reportUnprepared(getCacheState())
            }
            callback?.onAdClose(false, 0)
        } catch (e: Exception) {
            LogUtil.e("AdMgr", "waitRewardAd error", e)
            dialog.dismiss()
            callback?.onAdClose(false, 0)
        }
    }
}
