package com.ez.commerce.billing.server.model

/**
 * 服务器订单信息数据类
 */
data class ServerOrderInfo(
    val serverOrderId: Long, // 服务器订单ID
    val purchaseToken: String? = null, // 购买凭证
    val status: Int, // 订单状态
    val serverOrderInfo: String? = null // 服务器订单详细信息
)
