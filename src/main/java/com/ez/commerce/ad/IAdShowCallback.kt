package com.ez.commerce.ad

/**
 * Callbacks for one ad display; onAdClose tells whether the ad itself closed and the reward count.
 */
interface IAdShowCallback {
    /**
     * 广告展示成功
     */
    fun onAdShow()

    /**
     * 广告被点击
     */
    fun onAdClicked()

    /**
     * 广告关闭
     * @param fromAd 是否是展示后的广告自身关闭
     * @param rewardCount 获得的奖励数
     */
    fun onAdClose(
        fromAd: Boolean,
        rewardCount: Int
    )
}
