/*
 * One callback reports each ad close to the game, with the reward count.
 */
package com.ez.commerce.ad

/**
 * The game's close-only ad callback: whether the ad itself closed and the reward count.
 */
interface AdCloseCallback {
    fun onAdClose(fromAd: Boolean, rewardCount: Int)
}
