package com.ez.commerce.billing.server.model

/**
 * 订单查询错误信息
 */
data class OrderQueryError(
    val purchaseToken: String,
    val message: String
)
