package ad

import kotlinx.coroutines.Deferred

/**
 * Passes the deferred, which may be null, straight through to AdMgr.
 */
suspend fun PreloadAdRunner(
    rewardAdLogic: BaseAdLogic,
    rewardLoadDeferred: Deferred<Unit>?
) {
    AdMgr.loadPriorityRewardAd(rewardAdLogic, rewardLoadDeferred)
}
