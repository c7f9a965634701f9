/*
 * Submits a Google Play purchase to the billing server for validation, and asks the server for the
 * status of one or more orders. validateOrder takes the price and currency from the cached product
 * info in GoogleProductManager and adds them to the purchase data. It posts that as JSON without
 * blocking, then reads the server order id from the DES-decrypted content field. queryOrders runs
 * on its own IO coroutine scope. It sends one blocking form request per purchase token, one after
 * another, then posts a single combined result to the main thread. Failures before any server
 * reply use the local codes -10005, -10003 and -10007; failures after a reply pass on the server's
 * own code and message.
 */
package com.ez.commerce.billing.server.impl

import com.ez.commerce.billing.google.GoogleProductManager
import com.ez.commerce.billing.server.model.BillingOrderStatus
import com.ez.commerce.billing.server.model.BillingOrderSubmitRequest
import com.ez.commerce.billing.server.model.BillingResponseCode
import com.ez.commerce.billing.server.model.OrderQueryError
import com.ez.commerce.billing.server.model.OrderQueryRequest
import com.ez.commerce.billing.server.model.OrderQueryResponse
import com.ez.commerce.billing.server.model.OrderValidationRequest
import com.ez.commerce.billing.server.model.OrderValidationResponse
import com.ez.commerce.billing.server.model.ServerOrderInfo
import com.ez.commerce.net.HttpUtils
import com.ez.commerce.net.RequestOptions
import com.ez.commerce.utils.DESUtil
import com.ez.commerce.utils.HandlerUtil
import com.ez.commerce.utils.LogUtil
import com.ez.commerce.utils.Utilktx
import com.google.gson.Gson
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import com.ez.commerce.billing.server.OrderService

internal class AndroidOrderService : OrderService {

    private val tag = "AndroidOrderService"
    private val gson: Gson = Utilktx.gson
    private val billingClient = GoogleProductManager.getInstance()
    /**
     * Dispatchers.IO lets the blocking postFormSync calls in queryOrders run here without holding
     * the caller's thread. SupervisorJob keeps the scope usable after one launched coroutine
     * fails.
     */
    private val scope = CoroutineScope(Dispatchers.IO + SupervisorJob())

    override fun validateOrder(
        request: OrderValidationRequest,
        callback: OrderService.OrderValidationCallback
    ) {
        try {
            val url = HttpUtils.getUrl(HttpUtils.UrlType.BillingOrderSubmit)
            // An empty URL ends the call with -10005 before any product lookup or network work.
            if (url.isEmpty()) {
                LogUtil.e(tag, "validateOrder: URL is empty")
                callback.onFailure(-10005, "URL is empty")
                return
            }

            // 从 BillingClient 查询商品信息
            val productInfo = billingClient.getProductInfo(request.productId)
            // The request cannot be built without the store price, so a product that is not cached
            // fails with -10003 and sends nothing.
            if (productInfo == null) {
                LogUtil.e(tag, "validateOrder: ProductInfo not found for ${request.productId}")
                callback.onFailure(-10003, "ProductInfo not found")
                return
            }

            // 创建 BillingOrderSubmitRequest，使用 ProductInfo 中的价格信息
            val submitRequest = BillingOrderSubmitRequest(
                product_id = request.productId,
                order_id = request.orderId, // Google 订单ID
                purchase_token = request.purchaseToken,
                currency = productInfo.priceCurrencyCode,
                price_amount_micros = productInfo.priceAmountMicros
            )

            val jsonRequest = gson.toJson(submitRequest)
            LogUtil.d(tag, "validateOrder (submitOrder) request: $jsonRequest")

            HttpUtils.postJsonAsync(
                url,
                com.ez.commerce.billing.server.model.BillingEncryptedResponse::class.java,
                jsonRequest,
                options = RequestOptions.NEW_API,
                callback = object : HttpUtils.OkHttpCallback<com.ez.commerce.billing.server.model.BillingEncryptedResponse> {
                    // Reaching here only means the HTTP exchange produced a parsed body; the
                    // server's own result is judged later from result.code.
                    override fun onSuccess(result: com.ez.commerce.billing.server.model.BillingEncryptedResponse) {
                        try {
                            // 解密 content 字段，如果 content 为空或 null，跳过解密
                            val decryptedContent = if (result.content.isNullOrBlank()) {
                                null
                            } else {
                                DESUtil.decrypt(result.content)
                            }
                            if (decryptedContent == null) {
                                LogUtil.w(tag, "validateOrder: Failed to decrypt content or content is empty ${result.message}")
                                callback.onFailure(result.code, result.message ?: "Failed to decrypt content")
                                return
                            }
                            
                            // The decrypted text is expected to be JSON that maps to
                            // BillingOrderId; if it does not parse, the catch below reports the
                            // server code.
                            val orderId = Utilktx.gson.fromJson(
                                decryptedContent,
                                com.ez.commerce.billing.server.model.BillingOrderId::class.java
                            )
                            
                            // 判断响应是否成功
                            val isResponseSuccess = BillingResponseCode.isSuccess(result.code)
                            LogUtil.d(tag, "validateOrder (submitOrder) success: code=${result.code}, serverOrderId=${orderId.id}")
                            // A reply with a non-success code but readable content still goes to
                            // onSuccess. It then carries isValid false and errorCode set to the
                            // server code, so callers must check isValid rather than rely on which
                            // callback fired.
                            val validationResponse = OrderValidationResponse(
                                isValid = isResponseSuccess,
                                orderId = request.orderId,
                                serverOrderId = orderId.id,
                                productId = request.productId,
                                serverOrderInfo = null,
                                errorCode = if (isResponseSuccess) null else result.code,
                                errorMessage = result.message
                            )
                            callback.onSuccess(validationResponse)
                        } catch (e: Exception) {
                            // Failures in decryption output, JSON parsing or building the response
                            // land here and are reported with the server's code instead of a local
                            // one.
                            LogUtil.e(tag, "validateOrder: Failed to parse decrypted content", e)
                            callback.onFailure(
                                result.code,
                                result.message ?: "Failed to parse decrypted content: ${e.message}"
                            )
                        }
                    }

                    override fun onFailure(e: Exception) {
                        LogUtil.e(tag, "validateOrder (submitOrder) failed", e)
                        // Transport-level failures, such as no connection or an unreadable body,
                        // have no server code, so they use -10007.
                        callback.onFailure(
                            -10007,
                            e.message ?: "Unknown error"
                        )
                    }
                }
            )
        } catch (e: Exception) {
            // Catches synchronous errors raised before the async request starts, such as URL
            // lookup, product lookup or JSON serialization, and reports them as -10007.
            LogUtil.e(tag, "validateOrder error", e)
            callback.onFailure(
                -10007,
                e.message ?: "Unknown error"
            )
        }
    }

    override fun queryOrders(request: OrderQueryRequest, callback: OrderService.OrderQueryCallback) {
        try {
            val url = HttpUtils.getUrl(HttpUtils.UrlType.BillingOrderStatus)
            if (url.isEmpty()) {
                LogUtil.e(tag, "queryOrders: URL is empty")
                callback.onFailure(-10005, "URL is empty")
                return
            }

            // The three lists are matched by index, and purchaseTokens alone sets how many orders
            // are queried. The other two lists may be shorter or null.
            val serverOrderIds = request.orderIds
            val googleOrderIds = request.googleOrderIds
            val purchaseTokens = request.purchaseTokens
            
            // A null or empty token list gets an immediate, empty successful result on the
            // caller's thread, with no coroutine launched.
            if (purchaseTokens.isNullOrEmpty()) {
                LogUtil.w(tag, "queryOrders: purchaseTokens is empty")
                callback.onSuccess(OrderQueryResponse(orders = emptyList(), totalCount = 0))
                return
            }
            
            // 支持单个或多个订单查询（串行）
            scope.launch {
                val orderInfos = mutableListOf<ServerOrderInfo>()
                val errors = ArrayList<Pair<String, String>>() // purchaseToken to errorMessage
                
                for (idx in purchaseTokens.indices) {
                    val purchaseToken = purchaseTokens[idx]
                    // Missing matches get defaults. With tokens [a, b] and orderIds [5], token b
                    // is sent with serverOrderId 0 and, if googleOrderIds is null, an empty
                    // order_id.
                    val googleOrderId = googleOrderIds?.getOrNull(idx) ?: ""
                    val serverOrderId = serverOrderIds?.getOrNull(idx) ?: 0L
                    
                    try {
                        // 使用同步POST表单请求查询订单，参数：orderId（Google OrderId）, purchaseToken
                        val params = mapOf(
                            "order_id" to googleOrderId,
                            "purchase_token" to purchaseToken
                        )
                        
                        // 使用同步请求
                        val result = HttpUtils.postFormSync(
                            url,
                            com.ez.commerce.billing.server.model.BillingEncryptedResponse::class.java,
                            params,
                            RequestOptions.NEW_API
                        )
                        
                        // Both a success code and non-blank content are needed. A success code
                        // with empty content falls to the else branch and is recorded as an error
                        // with the server message.
                        if (BillingResponseCode.isSuccess(result.code) && !result.content.isNullOrBlank()) {
                            // 解密 content 字段，返回值是 Int
                            val decryptedContent = DESUtil.decrypt(result.content)
                            if (decryptedContent == null) {
                                LogUtil.w(tag, "queryOrders: Failed to decrypt content for serverOrderId: $serverOrderId")
                                errors.add(purchaseToken to "Failed to decrypt content")
                                continue
                            }
                            
                            // 解析状态值（Int），content 直接是整数值
                            val status = try {
                                decryptedContent.trim().toInt()
                            } catch (e: Exception) {
                                LogUtil.e(tag, "queryOrders: Failed to parse status as Int: $decryptedContent", e)
                                errors.add(purchaseToken to "Failed to parse status: ${e.message}")
                                continue
                            }
                            
                            // 将状态值转换为描述
                            val statusDesc = BillingOrderStatus.getDescription(status)
                            // serverOrderId comes from the request's list at the same index, not
                            // from the server reply.
                            orderInfos.add(
                                ServerOrderInfo(
                                    serverOrderId = serverOrderId,
                                    purchaseToken = purchaseToken,
                                    status = status,
                                    serverOrderInfo = statusDesc
                                )
                            )
                        } else {
                            val errorMessage = result.message ?: "Unknown error"
                            errors.add(purchaseToken to errorMessage)
                        }
                    } catch (e: Exception) {
                        // Any exception from the request or decryption is stored against its
                        // token, so later tokens are still queried.
                        LogUtil.e(tag, "queryOrderStatus failed for serverOrderId: $serverOrderId", e)
                        errors.add(purchaseToken to (e.message ?: "Unknown error"))
                    }
                }
                
                if (errors.isNotEmpty()) {
                    LogUtil.w(tag, "queryOrders: errors=${errors.joinToString(",") { it.second }}")
                }
                
                // Error entries keep the order of the tokens that failed, each keyed by its
                // purchase token.
                val errorObjects = errors.map { errorPair ->
                    OrderQueryError(
                        purchaseToken = errorPair.first,
                        message = errorPair.second
                    )
                }
                
                // The result is always sent through onSuccess on the main thread, even when every
                // token failed. totalCount counts only the orders that decoded, and each failure
                // is in errors.
                HandlerUtil.postMain {
                    callback.onSuccess(
                        OrderQueryResponse(
                            orders = orderInfos,
                            totalCount = orderInfos.size,
                            errors = errorObjects
                        )
                    )
                }
            }
        } catch (e: Exception) {
            // This catch covers only work done before launch returns. Exceptions inside the
            // coroutine never reach it.
            LogUtil.e(tag, "queryOrders error", e)
            callback.onFailure(
                -10007,
                e.message ?: "Unknown error"
            )
        }
    }
}
