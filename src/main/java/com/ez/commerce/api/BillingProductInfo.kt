package com.ez.commerce.api

/**
 * 计费商品信息
 */
data class BillingProductInfo(
    val productId: String,
    val productType: ProductType,
) {
    /**
     * 商品类型枚举
     */
    enum class ProductType {
        /**
         * 商品消耗型
         */
        CONSUMABLE,

        /**
         * 商品非消耗型
         */
        NON_CONSUMABLE,

        /**
         * 商品订阅型
         */
        SUBSCRIPTION
    }

    /**
     * 判断是否为消耗型商品
     */
    fun isConsumable(): Boolean = productType == ProductType.CONSUMABLE

    /**
     * 判断是否为订阅型商品
     */
    fun isSubscription(): Boolean = productType == ProductType.SUBSCRIPTION

    /**
     * 判断是否为一次性购买的商品
     */
    fun isOneTimeProduct(): Boolean = productType == ProductType.CONSUMABLE || productType == ProductType.NON_CONSUMABLE
}
