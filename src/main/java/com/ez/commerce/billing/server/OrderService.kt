/*
 * Sends a purchase for server validation and asks the server for orders. Neither call returns a
 * value: each answers through its matching callback, onSuccess with the response or onFailure with
 * an error code and message.
 */
package com.ez.commerce.billing.server

import com.ez.commerce.billing.server.model.OrderQueryRequest
import com.ez.commerce.billing.server.model.OrderQueryResponse
import com.ez.commerce.billing.server.model.OrderValidationRequest
import com.ez.commerce.billing.server.model.OrderValidationResponse

/**
 * 订单服务：上报订单与查询订单状态
 */
interface OrderService {
    fun validateOrder(request: OrderValidationRequest, callback: OrderValidationCallback)

    fun queryOrders(request: OrderQueryRequest, callback: OrderQueryCallback)

    interface OrderValidationCallback {
        fun onSuccess(response: OrderValidationResponse)
        fun onFailure(errorCode: Int, errorMessage: String)
    }

    interface OrderQueryCallback {
        fun onSuccess(response: OrderQueryResponse)
        fun onFailure(errorCode: Int, errorMessage: String)
    }
}
