package com.ez.commerce.billing.server.model

/**
 * 订单验证响应
 */
data class OrderValidationResponse(
    /**
     * 验证是否成功
     */
    val isValid: Boolean,
    
    /**
     * 服务器返回的订单ID
     */
    val orderId: String? = null,
    
    /**
     * 服务器返回的订单ID（Long类型）
     */
    val serverOrderId: Long = 0,
    
    /**
     * 商品ID
     */
    val productId: String,
    
    /**
     * 服务器返回的订单信息
     */
    val serverOrderInfo: String? = null,
    
    /**
     * 错误码
     */
    val errorCode: Int? = null,
    
    /**
     * 错误信息
     */
    val errorMessage: String? = null,
    
    /**
     * 验证时间戳（毫秒）
     */
    val validationTime: Long = System.currentTimeMillis()
)
