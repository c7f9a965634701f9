package com.ez.commerce.billing.server.model

/**
 * 订单验证请求
 */
data class OrderValidationRequest(
    /**
     * 订单ID
     */
    val orderId: String?,
    
    /**
     * 购买令牌
     */
    val purchaseToken: String,
    
    /**
     * 商品ID
     */
    val productId: String,
    
    /**
     * 原始JSON数据
     */
    val originalJson: String,
    
    /**
     * 签名数据
     */
    val signature: String,
    
    /**
     * 包名
     */
    val packageName: String,
    
    /**
     * 购买时间
     */
    val purchaseTime: Long,
    
    /**
     * 购买状态
     */
    val purchaseState: Int,
    
    /**
     * 开发者负载（可选）
     */
    val developerPayload: String? = null,
    
    /**
     * 用户ID（可选）
     */
    val userId: String? = null,

    /**
     * GaId（可选）
     */
    val gaId: String? = null
)
