package ad

/**
 * Delegates entirely to retryLoadIfNotReady and returns its Boolean result.
 */
suspend fun RewardReadyCheck(rewardAdLogic: BaseAdLogic): Boolean {
    val isLoaded: Boolean = rewardAdLogic.retryLoadIfNotReady()
    return isLoaded
}
