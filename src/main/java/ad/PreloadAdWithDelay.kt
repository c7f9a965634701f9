package ad

import app.adconfig.AdConfigManager
import com.ez.commerce.utils.LogUtil
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun PreloadAdWithDelay(
    adType: String,
    rewardLoadDeferred: Deferred<Unit>?,
    adLogic: BaseAdLogic
) {
    val delay: Long = AdConfigManager.getPreloadDelay(adType)
    LogUtil.i("AdMgr", "广告类型 " + adType + " 预加载延迟 " + delay + " 毫秒")
    // A zero or negative configured delay skips waiting.
    if (delay > 0) {
        kotlinx.coroutines.delay(delay)
    }

    // 等待激励视频加载完成（如果有正在进行的加载任务）
    if (rewardLoadDeferred != null && !rewardLoadDeferred.isCompleted) {
        // The total wait is the delay plus whatever reward load time remains.
        LogUtil.i("AdMgr", "广告类型 " + adType + " 倒计时结束，等待激励视频加载完成")
        // await rethrows a failed reward load, which ends this preload.
        rewardLoadDeferred.await()
        LogUtil.i("AdMgr", "广告类型 " + adType + " 等待激励视频已完成，继续预加载")
    }

    LogUtil.i("AdMgr", "预加载广告 " + adType)
    // The load call always runs on Main, whatever the caller's dispatcher.
    withContext(Dispatchers.Main) {
        adLogic.retryLoadIfNotReady()
    }
}
