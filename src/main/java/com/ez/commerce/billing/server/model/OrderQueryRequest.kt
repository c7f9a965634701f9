package com.ez.commerce.billing.server.model

/**
 * 订单查询请求
 */
data class OrderQueryRequest(
    /**
     * 订单ID列表（可选）
     */
    val orderIds: List<Long>? = null,
    
    /**
     * Google订单ID列表（可选）
     */
    val googleOrderIds: List<String>? = null,
    
    /**
     * 购买令牌列表（可选）
     */
    val purchaseTokens: List<String>? = null,
    
    /**
     * 商品ID列表（可选）
     */
    val productIds: List<String>? = null,
    
    /**
     * 应用包名
     */
    val packageName: String,
    
    /**
     * 查询开始时间（可选）
     */
    val startTime: Long? = null,
    
    /**
     * 查询结束时间（可选）
     */
    val endTime: Long? = null
)
