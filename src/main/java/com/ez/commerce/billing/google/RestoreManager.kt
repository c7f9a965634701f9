/*
 * Restores a user's Google Play purchases for a given set of product ids. Both in-app and
 * subscription purchases are queried, and only those touching a requested id are kept. Any
 * unacknowledged ones are acknowledged, and every kept purchase is sent to the order service for
 * validation. The server is then asked for the status of those purchases by token, and a
 * restore-validation event is recorded per purchase. The local purchase table is rewritten with
 * the valid ones, ad-free state is updated, and the caller is told the outcome. One lazily created
 * instance owns a main-dispatcher scope that all of this work runs in.
 */
package com.ez.commerce.billing.google

import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.Purchase
import com.ez.commerce.EzCommerceSdk
import com.ez.commerce.api.BillingCallback
import com.ez.commerce.api.BillingProductInfo
import com.ez.commerce.api.PurchaseInfo
import com.ez.commerce.billing.adfree.AdFreeManager
import com.ez.commerce.billing.server.impl.AndroidOrderService
import com.ez.commerce.billing.server.model.BillingOrderStatus
import com.ez.commerce.billing.server.model.OrderQueryRequest
import com.ez.commerce.billing.server.model.OrderQueryResponse
import com.ez.commerce.billing.server.model.OrderValidationRequest
import com.ez.commerce.billing.server.model.OrderValidationResponse
import com.ez.commerce.billing.storage.BillingDatabase
import com.ez.commerce.billing.storage.PurchaseEntity
import com.ez.commerce.utils.HandlerUtil
import com.ez.commerce.utils.LogUtil
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import com.ez.commerce.billing.server.OrderService

/**
 * The constructor is private, so getInstance is the only way to obtain the object.
 */
internal class RestoreManager private constructor() {

    companion object {

        @Volatile
        private var instance: RestoreManager? = null

        /**
         * Double-checked locking: the volatile field makes a published instance visible to other
         * threads. The second null check inside synchronized keeps two racing callers from each
         * building one.
         */
        fun getInstance(): RestoreManager {
            return instance ?: synchronized(this) {
                instance ?: RestoreManager().also {
                    instance = it
                }
            }
        }
    }

    private val tag = "GoogleRestoreManager"
    /**
     * These collaborators are fetched once, when the single instance is first built, and reused by
     * every restore.
     */
    private val billingClient = GoogleBillingClient.getInstance()
    private val purchaseManager = GooglePurchaseManager.getInstance()
    private val orderService: OrderService = AndroidOrderService()

    /**
     * Coroutines launched here start on the main thread. SupervisorJob keeps a failed child from
     * cancelling the scope, so later restores and database writes can still launch.
     */
    private val scope = CoroutineScope(Dispatchers.Main + SupervisorJob())

    /**
     * 处理未确认的购买订单，并自动进行 acknowledge 操作
     * 
     * @param purchases Google Play 返回的购买记录列表
     */
    private suspend fun processUnacknowledgedPurchases(purchases: List<Purchase>) {
        // Purchases are handled in list order. The PurchaseInfo is built before the
        // acknowledgement check so that its productId can be passed to acknowledgePurchaseByType.
        purchases.forEachIndexed { _, purchase ->
            val purchaseInfo = with(purchaseManager) { purchase.toPurchaseInfo() }
            if (!purchase.isAcknowledged) {
                LogUtil.i(tag, "Found unacknowledged purchase: ${purchase.products.first()}, purchaseToken: ${purchase.purchaseToken}")
                purchaseManager.acknowledgePurchaseByType(purchase, purchaseInfo.productId)
            }
            // 即使已确认，也需要上报服务器以确保订单状态一致
            reportOrderToServer(purchaseInfo)
        }
    }

    /**
     * 上报订单到服务器
     * 通过 serverOrderId > 0 判断服务器是否通过有效性校验
     */
    private fun reportOrderToServer(purchaseInfo: PurchaseInfo) {
        // If the data service is absent or has no id, an empty gaId is sent. Null originalJson and
        // signature are likewise sent as empty strings.
        val billingDataService = EzCommerceSdk.getBillingDataService()
        val gaId = billingDataService?.getGaId() ?: ""
        
        val request = OrderValidationRequest(
            orderId = purchaseInfo.orderId,
            purchaseToken = purchaseInfo.purchaseToken,
            productId = purchaseInfo.productId,
            originalJson = purchaseInfo.originalJson ?: "",
            signature = purchaseInfo.signature ?: "",
            packageName = EzCommerceSdk.getPkgName(),
            purchaseTime = purchaseInfo.purchaseTime,
            purchaseState = purchaseInfo.purchaseState,
            developerPayload = purchaseInfo.developerPayload,
            gaId = gaId
        )
        
        // The outcome is handled only inside this callback and nothing is returned to the caller,
        // so a failed report never stops the restore.
        orderService.validateOrder(request, object : OrderService.OrderValidationCallback {
            override fun onSuccess(response: OrderValidationResponse) {
                // 服务器返回 serverOrderId > 0 表示通过有效性校验
                if (response.serverOrderId > 0) {
                    // 更新本地购买记录，保存 serverOrderId
                    purchaseInfo.serverOrderId = response.serverOrderId
                    LogUtil.i(tag, "Order reported to server during restore, serverOrderId: ${response.serverOrderId}")
                    // The insert is launched on scope, so onSuccess returns without waiting for
                    // it. The entity is built after serverOrderId is assigned, so the stored row
                    // carries that id.
                    scope.launch {
                        val entity = PurchaseEntity.fromPurchaseInfo(purchaseInfo)
                        BillingDatabase.withPurchaseDaoLock {
                            it.insertPurchase(entity)
                        }
                    }
                }
            }

            override fun onFailure(errorCode: Int, errorMessage: String) {
                // A failed report is only logged; this class does not retry it.
                LogUtil.e(tag, "Failed to report order to server during restore: $errorCode : $errorMessage")
            }
        })
    }

    /**
     * 上报 IAP Restore Validation 埋点
     */
    private fun reportIapRestoreValidation(entrance: String, purchaseInfo: PurchaseInfo, result: String, reason: String?) {
        // With no record service configured, the event is dropped without any error.
        EzCommerceSdk.getIapRecordService()?.iapRestoreValidation(
            productId = purchaseInfo.productId, 
            orderId = purchaseInfo.orderId, 
            purchaseToken = purchaseInfo.purchaseToken, 
            result = result, 
            entrance = entrance,
            errorReason = reason
        )
    }

    /**
     * Returns at once and reports the result only through the callback. It needs a connected
     * billing client and a non-empty product list. The entrance string is attached to every
     * validation event sent for this call.
     */
    fun restorePurchases(
        entrance: String,
        productInfos: List<BillingProductInfo>,
        callback: BillingCallback.IRestoreCallback
    ) {
        if (!billingClient.isConnected()) {
            LogUtil.e(tag, "restorePurchases: BillingClient is not connected")
            // Failures are posted to the main thread so the callback always runs there, like the
            // other outcomes.
            HandlerUtil.postMain {
                callback.onRestoreFailed(-10002, "BillingClient is not connected")
            }
            return
        }
        if (productInfos.isEmpty()) {
            LogUtil.d(tag, "restorePurchases: productIds is empty, no purchases to restore")
            HandlerUtil.postMain {
                callback.onRestoreFailed(-10004, "Product IDs is empty")
            }
            return
        }
        
        // A set gives quick membership checks and collapses duplicate ids. For example, requested
        // ids a and b keep a purchase whose products are b and c, because at least one of its
        // products matches.
        val productIdSet = productInfos.map { it.productId }.toSet()
        
        scope.launch {
            // Any exception from the queries, acknowledgement or conversion below ends the restore
            // through onRestoreFailed with -10007.
            try {
                // 1. 查询所有购买记录
                // 首先从 Google Play 查询所有购买记录
                val (inAppResponse, inAppPurchases) = billingClient.queryPurchases(BillingClient.ProductType.INAPP)
                // The two queries run one after the other. A failed query for one type is only
                // logged, so the restore continues with the other type's purchases.
                val (subsResponse, subsPurchases) = billingClient.queryPurchases(BillingClient.ProductType.SUBS)

                // 过滤掉productId不在productInfos中的购买
                val filteredPurchases = mutableListOf<Purchase>()

                // 处理一次性商品查询结果
                if (inAppResponse.responseCode == BillingClient.BillingResponseCode.OK) {
                    // 只保留productId在productInfos中的购买
                    val validInAppPurchases = inAppPurchases.filter { purchase ->
                        purchase.products.any { it in productIdSet }
                    }
                    filteredPurchases.addAll(validInAppPurchases)
                } else {
                    val errorMsg = BillingErrorMapper.buildErrorMessage(inAppResponse.responseCode, inAppResponse.debugMessage)
                    LogUtil.w(tag, "Failed to query inapp purchases:\n$errorMsg")
                }
                
                // 处理订阅类型查询结果
                if (subsResponse.responseCode == BillingClient.BillingResponseCode.OK) {
                    // 只保留productId在productInfos中的购买
                    val validSubsPurchases = subsPurchases.filter { purchase ->
                        purchase.products.any { it in productIdSet }
                    }
                    filteredPurchases.addAll(validSubsPurchases)
                } else {
                    val errorMsg = BillingErrorMapper.buildErrorMessage(subsResponse.responseCode, subsResponse.debugMessage)
                    LogUtil.w(tag, "Failed to query subscription purchases:\n$errorMsg")
                }

                val allPurchases = filteredPurchases

                LogUtil.i(tag, "Found ${allPurchases.size} purchases from Google Play")
                LogUtil.i(tag, "allPurchases: ${allPurchases.map { it.toString() }.joinToString()}")

                // Acknowledgement and per-purchase reporting happen before the status query, and
                // that query is built from the same filtered list.
                processUnacknowledgedPurchases(allPurchases)

                // Each purchase is converted again here to build the status query and the list
                // given to the callback.
                val purchaseInfos = allPurchases.map {
                    with(purchaseManager) { it.toPurchaseInfo() }
                }

                if (purchaseInfos.isNotEmpty()) {
                    val purchaseTokens = purchaseInfos.map { it.purchaseToken }
                    // A null order id is sent as an empty string, keeping orderIds the same length
                    // and index order as purchaseTokens.
                    val orderIds = purchaseInfos.map { it.orderId ?: "" }
                    val request = OrderQueryRequest(
                        googleOrderIds = orderIds,
                        purchaseTokens = purchaseTokens,
                        packageName = EzCommerceSdk.getPkgName()
                    )
                    
                    orderService.queryOrders(request, object : OrderService.OrderQueryCallback {
                        override fun onSuccess(response: OrderQueryResponse) {
                            LogUtil.i(tag, "queryOrders onSuccess: response=$response")
                            // Local purchases are keyed by token. If two share a token,
                            // associateBy keeps the later one.
                            val purchaseInfoMap = purchaseInfos.associateBy { it.purchaseToken }

                            // Server orders are matched to local purchases by purchaseToken, not
                            // by order id.
                            val orderStatusByToken = response.orders.associateBy { it.purchaseToken }

                            // 优先处理 errors 列表：服务器明确返回错误原因
                            for (err in response.errors) {
                                // Errors whose token matches no local purchase are skipped. A
                                // purchase named here may also get a second event from the loop
                                // below.
                                purchaseInfoMap[err.purchaseToken]?.let { info ->
                                    reportIapRestoreValidation(
                                        entrance = entrance,
                                        purchaseInfo = info,
                                        result = "fail",
                                        reason = err.message
                                    )
                                }
                            }

                            // 用每笔订单的具体状态来判断是否通过校验，而不是依赖 errors 列表
                            val validPurchaseInfos = mutableListOf<PurchaseInfo>()
                            purchaseInfos.forEach { info ->
                                val orderInfo = orderStatusByToken[info.purchaseToken]
                                // Three cases follow. If the server returned no order for the
                                // token, no event is sent and the purchase is dropped. If an order
                                // exists but its status is not valid, a fail event is sent with
                                // serverOrderInfo as the reason. If the status is valid, a success
                                // event is sent and the purchase is kept.
                                val isValid = orderInfo != null && BillingOrderStatus.isValid(orderInfo.status)
                                // 逐笔上报，每笔订单的成功/失败和原因都是独立的
                                when {
                                    isValid -> reportIapRestoreValidation(entrance, info, "success", null)
                                    orderInfo != null -> {
                                        reportIapRestoreValidation(entrance, info, "fail", orderInfo.serverOrderInfo)
                                    }
                                }
                                if (isValid) {
                                    validPurchaseInfos.add(info)
                                }
                            }
                            
                            // 提取有效订单对应的 productId
                            val validProductIds = validPurchaseInfos.map { it.productId }.distinct()
                            
                            // 在协程中更新本地数据库
                            scope.launch {
                                // When nothing passed, deleteAll is called on the purchase DAO
                                // rather than removing individual rows.
                                if (validPurchaseInfos.isEmpty()) {
                                    LogUtil.w(tag, "queryOrders: validPurchaseInfos is empty, delete valid purchases")
                                    BillingDatabase.withPurchaseDaoLock {
                                        it.deleteAll()
                                    }
                                } else {
                                    // 逐个处理有效订单：更新状态为 VALID
                                    validPurchaseInfos.forEach { purchaseInfo ->
                                        purchaseInfo.validationStatus = PurchaseInfo.ValidationStatus.VALID
                                        val entity = PurchaseEntity.fromPurchaseInfo(purchaseInfo)
                                        // The lock helper is entered once per purchase, not once
                                        // for the whole batch.
                                        BillingDatabase.withPurchaseDaoLock {
                                            it.insertPurchase(entity)
                                        }
                                        LogUtil.d(tag, "Updated purchase status to VALID: productId=${purchaseInfo.productId}, purchaseToken=${purchaseInfo.purchaseToken}")
                                    }
                                }
                                
                                // Posted only after this coroutine's database step. AdFreeManager
                                // receives an empty list when no purchase is valid.
                                HandlerUtil.postMain {
                                    AdFreeManager.updateAdFreeFromServer(validProductIds)

                                    if (validPurchaseInfos.isEmpty()) {
                                        callback.onRestoreEmpty()
                                    } else {
                                        callback.onRestoreSuccess(validPurchaseInfos)
                                    }
                                }
                            }
                        }
                        
                        // On a failed status query, the local table and ad-free state are left as
                        // they were.
                        override fun onFailure(errorCode: Int, errorMessage: String) {
                            LogUtil.e(tag, "queryOrders failed: $errorCode $errorMessage")
                            HandlerUtil.postMain {
                                callback.onRestoreFailed(errorCode, errorMessage)
                            }
                        }
                    })
                } else {
                    LogUtil.w(tag, "purchaseInfos is empty, delete valid purchases")
                    // No purchase matched the requested ids, so the local purchase table is
                    // cleared.
                    BillingDatabase.withPurchaseDaoLock {
                        // 删除有效购买记录
                        it.deleteAll()
                    }
                    // Called directly rather than through postMain, because this coroutine runs on
                    // Dispatchers.Main.
                    callback.onRestoreEmpty()
                }
            } catch (e: Exception) {
                LogUtil.e(tag, "restorePurchases error", e)
                HandlerUtil.postMain {
                    // The fixed codes used here are -10002 for a disconnected client, -10004 for
                    // an empty product list and -10007 for an exception. Server failures pass
                    // through the server's own code.
                    callback.onRestoreFailed(-10007, e.message ?: "Unknown error")
                }
            }
        }
    }
}
