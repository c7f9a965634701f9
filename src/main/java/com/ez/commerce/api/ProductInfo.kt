package com.ez.commerce.api

/**
 * 商品信息
 */
data class ProductInfo(
    val productId: String,
    val productType: String,
    val title: String,
    val description: String,
    val price: String,
    val priceAmountMicros: Long,
    val priceCurrencyCode: String,
    val originalJson: String? = null,
) {
    /**
     * 商品类型
     */
    enum class ProductType(val value: String) {
        /** 应用内商品 */
        INAPP("inapp"),
        /** 订阅商品 */
        SUBS("subs")
    }

    /**
     * 判断是否为应用内的一次性商品
     */
    fun isOneTimeProduct(): Boolean = productType == ProductType.INAPP.value

    /**
     * 判断是否为订阅商品
     * @return true 表示是订阅商品，false 表示不是
     */
    fun isSubscription(): Boolean = productType == ProductType.SUBS.value

    /**
     * 获取商品价格（转换为标准货币单位）
     * @return 商品的实际价格，以标准货币为单位而非微分
     */
    fun getPriceAmount(): Double = priceAmountMicros / 1_000_000.0
}
