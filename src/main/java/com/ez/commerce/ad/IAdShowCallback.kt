package com.ez.commerce.ad

/**
 * Callbacks for one ad display; onAdClose also reports whether it was clicked.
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
     * @param clicked 广告是否被点击
     * @param reason 关闭原因
     */
    fun onAdClose(
        clicked: Boolean,
        reason: Int
    )
}
