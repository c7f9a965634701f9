package com.ez.commerce.billing.server.model

/**
 * 订单查询响应
 */
data class OrderQueryResponse(
    /**
     * 查询结果订单列表
     */
    val orders: List<ServerOrderInfo>,
    
    /**
     * 总订单数
     */
    val totalCount: Int,
    
    /**
     * 查询错误列表
     */
    val errors: List<OrderQueryError> = emptyList(),
    
    /**
     * 错误码
     */
    val errorCode: Int? = null,
    
    /**
     * 错误信息
     */
    val errorMessage: String? = null
)
