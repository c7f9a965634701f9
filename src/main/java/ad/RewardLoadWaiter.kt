package ad

import com.ez.commerce.utils.LogUtil
import kotlinx.coroutines.delay

suspend fun RewardLoadWaiter(rewardAdLogic: BaseAdLogic) {
    // Polls every 500 ms without a timeout; only cancellation ends it early.
    while (true) {
        if (!rewardAdLogic.isReady()) {
            delay(500)
        } else {
            LogUtil.i("AdMgr", "激励视频加载完成")
            return
        }
    }
}
