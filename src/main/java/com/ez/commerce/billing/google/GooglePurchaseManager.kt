/*
 * Drives a Google Play purchase from launch to a server-confirmed entitlement. purchaseProduct
 * resolves ProductDetails, stores one pending caller callback and launches the billing flow. Play
 * then calls onPurchasesUpdated, which saves a bought item locally, reports it to the order
 * server, acknowledges or consumes it and notifies the caller on the main thread. When the server
 * returns an order id, validation polling runs on a private HandlerThread, querying the server
 * every 30 seconds for up to three minutes and writing the final status to the database. Because
 * purchaseCallback and entrance are single fields, only one purchase flow is tracked at a time.
 */
package com.ez.commerce.billing.google

import android.app.Activity
import android.os.Handler
import android.os.HandlerThread
import app.billing.stats.BillingStatisticsRecorder
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.ProductDetails
import com.android.billingclient.api.Purchase
import com.ez.commerce.EzCommerceSdk
import com.ez.commerce.api.BillingCallback
import com.ez.commerce.api.BillingProductInfo
import com.ez.commerce.api.ProductInfo
import com.ez.commerce.api.PurchaseInfo
import com.ez.commerce.billing.adfree.AdFreeManager
import com.ez.commerce.billing.server.impl.AndroidOrderService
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
 * Purchase manager using Google Billing Library.
 * Handles purchase flows, order validation, and server communication.
 */
internal class GooglePurchaseManager private constructor() {
    
    companion object {
        @Volatile
        private var INSTANCE: GooglePurchaseManager? = null
        
        fun getInstance(): GooglePurchaseManager {
            // Double-checked lazy singleton: the volatile field makes a published instance visible
            // to every thread, and the synchronized re-check ensures at most one manager, and so
            // one HandlerThread and one coroutine scope, is ever created.
            return INSTANCE ?: synchronized(this) {
                INSTANCE ?: GooglePurchaseManager().also { INSTANCE = it }
            }
        }

    }

    /**
     * Also read by the nested OrderReportCallback through its manager reference, so its log lines
     * share this tag.
     */
    private val TAG = "GooglePurchaseManager"

    private val billingRepository = GoogleBillingClient.getInstance()
    private val productRepository = GoogleProductManager.getInstance()
    private val orderServer: OrderService = AndroidOrderService()
    /**
     * SupervisorJob keeps one failed launch from cancelling the other database and statistics
     * jobs. Dispatchers.Default keeps that work off the main thread. The scope is never cancelled
     * and lives as long as the singleton.
     */
    private val scope = CoroutineScope(Dispatchers.Default + SupervisorJob())
    
    // Product information source
    private val productInfos = mutableMapOf<String, BillingProductInfo>()
    
    /**
     * Started at construction and never quit. Every validation poll and retry is posted to this
     * looper, so polls run one after another on the same thread, whatever thread the server
     * callbacks arrive on.
     */
    private val handlerThread = HandlerThread("PurchaseWorkHandler").apply { start() }
    private val handler = Handler(handlerThread.looper)
    /**
     * Set by purchaseProduct and cleared after the first outcome is delivered on the main thread,
     * so a caller hears at most once. Starting a new purchase replaces a callback that is still
     * waiting.
     */
    private var purchaseCallback: BillingCallback.IPurchaseCallback? = null
    /**
     * Holds the entrance of the latest purchaseProduct call. Statistics for validation requests
     * and results read it at the time they are recorded.
     */
    private var entrance: String = ""
    /**
     * Runs only for PURCHASED items. The row is inserted first so that later writes have a record
     * to update. The server report is asynchronous and does not block acknowledgement, and the
     * caller is told of success before server validation finishes.
     */
    private fun handlePurchaseSuccess(purchase: Purchase) {
        LogUtil.i(TAG, "Purchase success: ${purchase.products.firstOrNull()}")
        // This PurchaseInfo object is shared from here on: OrderReportCallback writes
        // serverOrderId into it, and polling and updateValidationStatus mutate its status fields.
        val purchaseInfo = purchase.toPurchaseInfo()

        scope.launch {
            try {
                // Save to local database
                val entity = PurchaseEntity.fromPurchaseInfo(purchaseInfo)
                // This same insert is reused later to persist the server id and the VALIDATING
                // status, rebuilding the entity from the mutated object each time.
                BillingDatabase.withPurchaseDaoLock { dao -> dao.insertPurchase(entity) }
                
                // Report to server
                reportOrderToServer(purchaseInfo) { serverOrderId ->
                    startOrderValidationPolling(purchaseInfo)
                }

                // Acknowledge
                acknowledgePurchaseByType(purchase, purchaseInfo.productId)
                
                // Callback (main thread)
                HandlerUtil.postMain {
                    // Ad-free access is granted on the main thread before the caller is notified,
                    // and it does not wait for the server validation result.
                    AdFreeManager.grantAdFreeOnPurchase(purchaseInfo)
                    purchaseCallback?.onPurchaseSuccess(purchaseInfo)
                    purchaseCallback = null
                }
            } catch (e: Exception) {
                LogUtil.e(TAG, "Error handling purchase success", e)
                HandlerUtil.postMain {
                    // Only exceptions escaping the insert or posting reach here.
                    // acknowledgePurchaseByType catches its own billing errors.
                    purchaseCallback?.onPurchaseFailed(-10007, e.message ?: "Unknown error")
                    purchaseCallback = null
                }
            }
        }
    }

    /**
     * startTime stays fixed across retries, so the three-minute limit counts from the first poll.
     * With no network delay, queries go out at 0, 30, 60, 90, 120 and 150 s. The call at 180 s
     * meets the timeout branch and marks the purchase FAILED.
     */
    private fun pollOrderValidation(purchaseInfo: PurchaseInfo, startTime: Long) {
        val elapsed = System.currentTimeMillis() - startTime
        
        // 总共轮询3分钟（180000ms），每隔30s询问一次，检查是否超时
        val timeout = 180000L // 3 分钟
        val pollInterval = 30000L // 每隔 30s 询问一次
        
        // This check runs before any query, so a retry that wakes past the limit ends polling
        // instead of sending another request.
        if (elapsed >= timeout) {
            LogUtil.w(TAG, "Order validation polling timeout after ${timeout}ms for serverOrderId: ${purchaseInfo.serverOrderId}")
            // 更新状态为失败（轮询超时）
            updateValidationStatus(purchaseInfo, PurchaseInfo.ValidationStatus.FAILED, "Polling timeout after ${timeout}ms")
            return
        }
        
        // 检查是否已经有 serverOrderId
        if (purchaseInfo.serverOrderId == 0L) {
            // serverOrderId is still unset here, so no query is sent. The timer is only re-armed,
            // and these waits still count toward the timeout.
            LogUtil.d(TAG, "ServerOrderId not available yet, retry after ${pollInterval}ms...")
            handler.postDelayed({ pollOrderValidation(purchaseInfo, startTime) }, pollInterval)
            return
        }
        
        // 使用 serverOrderId 查询订单
        val queryRequest = OrderQueryRequest(
            orderIds = listOf(purchaseInfo.serverOrderId),
            googleOrderIds = listOf(purchaseInfo.orderId ?: ""),
            purchaseTokens = listOf(purchaseInfo.purchaseToken),
            packageName = EzCommerceSdk.pkgName
        )

        // priceOf turns a missing cached product into 0.0, so statistics never fail on an unknown
        // id.
        val price = productRepository.getProductInfo(purchaseInfo.productId).priceOf()
        // This is recorded on every poll that sends a query, so one purchase can log several
        // validation requests.
        BillingStatisticsRecorder.recordValidationRequest(purchaseInfo.productId, purchaseInfo.orderId, purchaseInfo.purchaseToken, entrance, price)

        // Every continuation is posted back to the work handler rather than recursing, so the next
        // poll never runs on the server callback's thread.
        orderServer.queryOrders(queryRequest, object : OrderService.OrderQueryCallback {
            override fun onSuccess(response: OrderQueryResponse) {
                // The request carries a single order id, so only the first returned order is
                // examined. An empty list is treated as not found yet.
                val order = response.orders.firstOrNull()
                if (order != null) {
                    // Per the server contract in the code: -1 means failed and 1 means entitlement
                    // granted. Any other status is treated as still pending.
                    when (order.status) {
                        -1 -> {
                            // 订单失败
                            LogUtil.w(TAG, "Order validation failed: serverOrderId=${purchaseInfo.serverOrderId}")
                            // The server's serverOrderInfo becomes the failure reason when
                            // present, and it feeds the "failed+..." statistics reason.
                            updateValidationStatus(purchaseInfo, PurchaseInfo.ValidationStatus.FAILED, order.serverOrderInfo ?: "Order validation failed")
                        }
                        1 -> {
                            // 订单成功，权益已发放
                            LogUtil.i(TAG, "Order entitlement granted: serverOrderId=${purchaseInfo.serverOrderId}, serverOrderInfo: ${order.serverOrderInfo}")
                            updateValidationStatus(purchaseInfo, PurchaseInfo.ValidationStatus.VALID, order.serverOrderInfo)
                        }
                        else -> {
                            // 订单处于初始状态 - 继续轮询
                            LogUtil.d(TAG, "Order found (initial state), continue polling... (elapsed: ${elapsed}ms, serverOrderId: ${purchaseInfo.serverOrderId})")
                            // A pending order is retried after the same 30 s interval until it
                            // settles or the timeout is reached.
                            handler.postDelayed({ pollOrderValidation(purchaseInfo, startTime) }, pollInterval)
                        }
                    }
                } else {
                    // 订单未找到 - 继续轮询
                    LogUtil.d(TAG, "Order not found, continue polling... (elapsed: ${elapsed}ms, serverOrderId: ${purchaseInfo.serverOrderId})")
                    handler.postDelayed({ pollOrderValidation(purchaseInfo, startTime) }, pollInterval)
                }
            }

            // elapsed was captured before the request was sent, so a slow response does not
            // shorten the retry window.
            override fun onFailure(errorCode: Int, errorMessage: String) {
                LogUtil.e(TAG, "Query order failed: $errorMessage (elapsed: ${elapsed}ms)")
                // 继续轮询直到超时
                if (timeout - elapsed > 0) {
                    handler.postDelayed({ pollOrderValidation(purchaseInfo, startTime) }, pollInterval)
                } else {
                    updateValidationStatus(purchaseInfo, PurchaseInfo.ValidationStatus.FAILED, "Query failed: $errorMessage")
                }
            }
        })

    }
    
    /**
     * 开始轮询订单验证（serverOrderId已存在的情况）
     */
    private fun beginOrderValidation(purchaseInfo: PurchaseInfo) {
        // The start time is taken here once. Every retry reuses it to measure elapsed time.
        pollOrderValidation(purchaseInfo, System.currentTimeMillis())
    }

    /**
     * Null originalJson, signature and gaId are sent as empty strings. The callback fires only
     * when the server returns a positive id. On a transport failure or a missing id, nothing
     * beyond logging happens, so polling never starts for that purchase.
     */
    private fun reportOrderToServer(purchaseInfo: PurchaseInfo, callback: (Long) -> Unit) {
        val request = OrderValidationRequest(
            orderId = purchaseInfo.orderId,
            purchaseToken = purchaseInfo.purchaseToken,
            productId = purchaseInfo.productId,
            originalJson = purchaseInfo.originalJson ?: "",
            signature = purchaseInfo.signature ?: "",
            packageName = EzCommerceSdk.pkgName,
            purchaseTime = purchaseInfo.purchaseTime,
            purchaseState = purchaseInfo.purchaseState,
            developerPayload = purchaseInfo.developerPayload,
            gaId = EzCommerceSdk.billingDataService?.getGaId() ?: ""
        )

        // The callback keeps a manager reference to reach its scope and tag, which is why it can
        // be a plain nested class.
        orderServer.validateOrder(request, OrderReportCallback(purchaseInfo, this, callback))
    }

    /**
     * Stores the server id on the shared PurchaseInfo, persists it, and only then hands control to
     * the polling starter.
     */
    private class OrderReportCallback(
        private val purchaseInfo: PurchaseInfo,
        private val manager: GooglePurchaseManager,
        private val callback: (Long) -> Unit
    ) : OrderService.OrderValidationCallback {
        override fun onSuccess(response: OrderValidationResponse) {
            // A zero or negative id counts as no id: the purchase keeps serverOrderId unset and
            // the callback is never invoked.
            if (response.serverOrderId > 0) {
                // Assigned before the callback so startOrderValidationPolling and
                // pollOrderValidation read the id from the same object.
                purchaseInfo.serverOrderId = response.serverOrderId
                LogUtil.i(manager.TAG, "Order reported to server successfully, serverOrderId: ${response.serverOrderId}")
                
                // 更新数据库中的serverOrderId
                manager.scope.launch {
                    try {
                        // The entity is rebuilt when the coroutine runs, so it includes the id and
                        // any status already set by then.
                        val entity = PurchaseEntity.fromPurchaseInfo(purchaseInfo)
                        BillingDatabase.withPurchaseDaoLock { dao -> dao.insertPurchase(entity) }
                    } catch (e: Exception) {
                        LogUtil.e(manager.TAG, "Error updating serverOrderId", e)
                    }
                }
                
                // Called synchronously on whatever thread delivered the server response. The
                // polling starter moves the actual polling to the work handler.
                callback(response.serverOrderId)
            } else {
                LogUtil.w(manager.TAG, "Order reported to server but no serverOrderId returned")
            }
        }

        /**
         * Report failures are only logged. There is no retry, and the stored row keeps its default
         * validation fields.
         */
        override fun onFailure(errorCode: Int, errorMessage: String) {
            LogUtil.e(manager.TAG, "Failed to report order to server: $errorMessage")
        }
    }

    /**
     * Marks the purchase VALIDATING in memory, persists it in the background, then posts the first
     * poll to the work handler so it runs immediately there.
     */
    private fun startOrderValidationPolling(purchaseInfo: PurchaseInfo) {
        LogUtil.d(TAG, "Start order validation polling for serverOrderId: ${purchaseInfo.serverOrderId}, orderId: ${purchaseInfo.orderId}")
        // 设置验证状态为验证中
        purchaseInfo.validationStatus = PurchaseInfo.ValidationStatus.VALIDATING
        
        // 保存到数据库
        scope.launch {
            try {
                val entity = PurchaseEntity.fromPurchaseInfo(purchaseInfo)
                // Failures here are only logged. Polling continues with the in-memory status
                // either way.
                BillingDatabase.withPurchaseDaoLock { dao -> dao.insertPurchase(entity) }
            } catch (e: Exception) {
                LogUtil.e(TAG, "Error updating validation status", e)
            }
        }
        
        // Start polling immediately (serverOrderId already available)
        handler.post { beginOrderValidation(purchaseInfo) }
    }
    
    /**
     * 更新验证状态并保存到数据库
     */
    private fun updateValidationStatus(
        purchaseInfo: PurchaseInfo, 
        status: PurchaseInfo.ValidationStatus,
        serverOrderInfo: String?
    ) {
        // The in-memory fields are set synchronously, so later reads on the polling thread see the
        // outcome even before the database write completes.
        purchaseInfo.validationStatus = status
        purchaseInfo.validationTime = System.currentTimeMillis()
        purchaseInfo.serverOrderInfo = serverOrderInfo
        
        // The database update, statistics and ad-free handling all run in one background job. An
        // exception in any step skips the steps after it.
        scope.launch {
            try {
                // Rows are matched by purchaseToken. serverOrderId is written together with the
                // status so the stored row carries both.
                BillingDatabase.withPurchaseDaoLock { dao ->
                    dao.updateValidationStatus(
                        purchaseToken = purchaseInfo.purchaseToken,
                        validationStatus = status.name,
                        validationTime = purchaseInfo.validationTime,
                        serverOrderInfo = serverOrderInfo,
                        serverOrderId = purchaseInfo.serverOrderId
                    )
                }
                LogUtil.i(TAG, "Order validation status updated: $status for purchaseToken: ${purchaseInfo.purchaseToken}, serverOrderId: ${purchaseInfo.serverOrderId}")
                // Taken from the product cache, as in polling. A product that is not cached is
                // recorded with price 0.0.
                val price = productRepository.getProductInfo(purchaseInfo.productId).priceOf()
                // For example, a timeout gives "failed+Polling timeout after 180000ms", a FAILED
                // status with null info gives "failed+Validation failed", and VALID gives
                // "success".
                val reason = when (status) {
                    (PurchaseInfo.ValidationStatus.VALID) -> "success"
                    (PurchaseInfo.ValidationStatus.FAILED) -> "failed+" + (serverOrderInfo ?: "Validation failed")
                    else -> "failed+Unknown error"
                }
                BillingStatisticsRecorder.recordValidationResult(
                    purchaseInfo.productId,
                    purchaseInfo.orderId,
                    purchaseInfo.purchaseToken,
                    reason,
                    entrance,
                    price
                )

                // Runs for every final status, FAILED included, after the status has been written.
                AdFreeManager.handlePurchase(purchaseInfo)

            } catch (e: Exception) {
                LogUtil.e(TAG, "Error updating validation status", e)
            }
        }
    }

    /**
     * Member extension, so it can only be called inside this manager. A null product prices as 0.0
     * rather than throwing.
     */
    fun ProductInfo?.priceOf(): Double {
        return if (this == null) 0.0 else getPriceAmount()
    }

    /**
     * Callback for onPurchasesUpdated from PurchasesUpdatedListener
     */
    fun onPurchasesUpdated(billingResult: BillingResult, purchases: List<Purchase>?) {
        // An empty or null list is resolved here, before the response code is checked, so the code
        // branches below always have at least one purchase.
        if (purchases == null || purchases.isEmpty()) {
            LogUtil.e(TAG, "Purchase update: no purchases")
            HandlerUtil.postMain {
                // Play delivers no purchases on a cancel either: it is reported as a cancel.
                if (billingResult.responseCode == BillingClient.BillingResponseCode.USER_CANCELED) {
                    // Play delivers no purchase objects on a cancel, so this branch is the usual
                    // way a cancel reaches the caller.
                    purchaseCallback?.onPurchaseCancelled(billingResult.responseCode)
                } else {
                    purchaseCallback?.onPurchaseFailed(billingResult.responseCode, "No purchases")
                }
                purchaseCallback = null
            }
            return
        }
        
        // OK is the only code that saves, reports and acknowledges purchases. ITEM_ALREADY_OWNED
        // only restores benefits.
        when (billingResult.responseCode) {
            BillingClient.BillingResponseCode.OK -> {
                // Each purchase is handled on its own. Every outcome clears purchaseCallback once
                // delivered, so the caller gets only the first one posted and later ones find it
                // null.
                for (purchase in purchases) {
                    when (purchase.purchaseState) {
                        Purchase.PurchaseState.PURCHASED -> {
                            handlePurchaseSuccess(purchase)
                        }
                        // A pending purchase is not saved, reported or acknowledged here. The
                        // caller only learns that it is pending.
                        Purchase.PurchaseState.PENDING -> {
                            LogUtil.d(TAG, "Purchase pending: ${purchase.products.firstOrNull()}")
                            HandlerUtil.postMain {
                                purchaseCallback?.onPurchasePending(purchase.toPurchaseInfo())
                                purchaseCallback = null
                            }
                        }
                        else -> {
                            // Any other state is only logged, and purchaseCallback stays set for a
                            // later update.
                            LogUtil.w(TAG, "Unknown purchase state: ${purchase.purchaseState}")
                        }
                    }
                }
            }
            BillingClient.BillingResponseCode.USER_CANCELED -> {
                LogUtil.d(TAG, "User canceled the purchase")
                HandlerUtil.postMain {
                    purchaseCallback?.onPurchaseCancelled(billingResult.responseCode)
                    purchaseCallback = null
                }
            }
            // Benefits are granted for every owned purchase on the calling thread, without saving,
            // reporting or acknowledging them. The caller receives a success built from the first
            // purchase.
            BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED -> {
                // 恢复已拥有购买的权益（免广告）
                LogUtil.i(TAG, "ITEM_ALREADY_OWNED: restoring benefits for ${purchases.size} existing purchase(s)")
                for (p in purchases) {
                    val info = p.toPurchaseInfo()
                    AdFreeManager.grantAdFreeOnPurchase(info)
                }
                HandlerUtil.postMain {
                    purchaseCallback?.onPurchaseSuccess(purchases.first().toPurchaseInfo())
                    purchaseCallback = null
                }
            }
            else -> {
                // BillingErrorMapper formats the full result. The same text goes to the log and to
                // the caller.
                val errorMessage = BillingErrorMapper.describeResult(billingResult)
                LogUtil.e(TAG, "Purchase failed:\n${errorMessage}")
                HandlerUtil.postMain {
                    purchaseCallback?.onPurchaseFailed(billingResult.responseCode, errorMessage)
                    purchaseCallback = null
                }
            }
        }
    }

    /**
     * Purchase a product
     * @param activity The activity to launch the purchase flow
     * @param productId The product ID to purchase
     * @param entrance The entrance the purchase was started from
     * @param callback The purchase callback
     */
    fun purchaseProduct(activity: Activity, productId: String, entrance: String, callback: BillingCallback.IPurchaseCallback) {
        // Stored even when the connection check below fails, so later statistics use this
        // entrance.
        this.entrance = entrance
        // When there is no connection, failure is reported straight through the argument with code
        // -10002. purchaseCallback is not replaced in this case.
        if (!billingRepository.isConnected()) {
            LogUtil.e(TAG, "purchaseProduct: BillingClient is not connected")
            HandlerUtil.postMain {
                callback.onPurchaseFailed(
                    -10002,
                    "BillingClient is not connected"
                )
            }
            return
        }
        
        // Stored before the asynchronous lookup so that onPurchasesUpdated, which arrives after
        // the billing flow, can find it.
        purchaseCallback = callback
        
        scope.launch {
            try {
                // 首先尝试从缓存的 ProductInfo 获取类型信息
                val cachedProduct = productRepository.getProductInfo(productId)
                val cachedType = cachedProduct?.productType
                
                var productDetails: ProductDetails? = null
                
                if (cachedType != null) {
                    // 如果有缓存类型，优先使用缓存类型查询
                    val cachedQueryType = when (cachedType) {
                        ProductInfo.ProductType.INAPP.value -> BillingClient.ProductType.INAPP
                        ProductInfo.ProductType.SUBS.value -> BillingClient.ProductType.SUBS
                        else -> null
                    }
                    if (cachedQueryType != null) {
                        try {
                            // An empty result yields null rather than throwing, which triggers the
                            // probe below. A thrown error is also swallowed here.
                            productDetails = billingRepository.queryProductDetails(listOf(productId), cachedQueryType).firstOrNull()
                            LogUtil.d(TAG, "Query ProductDetails by cached type: $cachedType")
                        } catch (e: Exception) {
                            LogUtil.w(TAG, "Failed to query by cached type, trying both types: ${e.message}")
                        }
                    }
                }
                
                // 如果缓存类型查询失败或没有缓存类型，尝试两种类型
                if (productDetails == null) {
                    try {
                        // INAPP is tried before SUBS. For an uncached subscription, the INAPP
                        // query returns nothing or throws, and the SUBS query then finds it.
                        productDetails = billingRepository.queryProductDetails(listOf(productId), BillingClient.ProductType.INAPP).firstOrNull()
                        if (productDetails != null) {
                            LogUtil.d(TAG, "Found product as INAPP type")
                        }
                    } catch (e: Exception) {
                        // 如果INAPP查询失败，尝试SUBS类型
                        LogUtil.d(TAG, "Not an inapp product, trying subscription")
                    }
                    
                    if (productDetails == null) {
                        try {
                            productDetails = billingRepository.queryProductDetails(listOf(productId), BillingClient.ProductType.SUBS).firstOrNull()
                            if (productDetails != null) {
                                LogUtil.d(TAG, "Found product as SUBS type")
                            }
                        } catch (e: Exception) {
                            LogUtil.e(TAG, "Failed to query subscription product", e)
                        }
                    }
                }
                
                // Failure here uses code -10003 and goes through the callback argument directly.
                if (productDetails == null) {
                    LogUtil.e(TAG, "ProductDetails not found: $productId")
                    HandlerUtil.postMain {
                        callback.onPurchaseFailed(-10003, "ProductDetails not found")
                    }
                    return@launch
                }
                
                // 订阅商品使用 offerToken
                var offerToken: String? = null
                // Subscriptions need an offer token to launch. The first offer listed is used.
                // INAPP products and subscriptions without offers pass null.
                if (productDetails.productType == BillingClient.ProductType.SUBS) {
                    val subscriptionOffers = productDetails.subscriptionOfferDetails
                    if (!subscriptionOffers.isNullOrEmpty()) {
                        // 使用第一个可用的 offer
                        offerToken = subscriptionOffers[0].offerToken
                        LogUtil.d(TAG, "Using subscription offer token: $offerToken")
                    }
                }
                
                // This result only says whether the purchase UI could be launched. The purchase
                // outcome arrives later through onPurchasesUpdated.
                val billingResult = billingRepository.launchBillingFlow(activity, productDetails, offerToken)
                if (billingResult.responseCode != BillingClient.BillingResponseCode.OK) {
                    val errorMessage = BillingErrorMapper.describeResult(billingResult)
                    LogUtil.e(TAG, "Failed to launch billing flow:\n${errorMessage}")
                    HandlerUtil.postMain {
                        callback.onPurchaseFailed(billingResult.responseCode, errorMessage)
                    }
                }
            } catch (e: Exception) {
                // Any unexpected error in lookup or launch is reported with code -10007, the same
                // code used by handlePurchaseSuccess.
                LogUtil.e(TAG, "Failed to query product details", e)
                HandlerUtil.postMain {
                    callback.onPurchaseFailed(-10007, e.message ?: "Unknown error")
                }
            }
        }
    }
    
    /**
     * Set product information source
     * @param products List of product information
     */
    fun setProductInfos(products: List<BillingProductInfo>) {
        // The whole map is replaced, so products left out of the new list can no longer be
        // acknowledged. If an id appears twice, the later entry wins.
        productInfos.clear()
        products.forEach { product ->
            productInfos[product.productId] = product
        }
        LogUtil.d(TAG, "Product infos set: ${products.size} products")
    }
    
    /**
     * Acknowledge a purchase
     * @param purchaseToken The purchase token from the purchase
     * @param productId Product ID (for logging)
     * @param productType Product type (for logging, optional)
     */
    suspend fun acknowledgePurchase(purchaseToken: String, productId: String? = null, productType: String? = null) {
        // Errors are logged and never thrown, so callers such as handlePurchaseSuccess continue to
        // notify the caller. The database flag is set only on OK.
        try {
            // productId and productType only shape the log text. When both are null, the text
            // reads productId=null.
            val result = billingRepository.acknowledgePurchase(purchaseToken)
            if (result.responseCode == BillingClient.BillingResponseCode.OK) {
                val productInfo = if (productId != null && productType != null) {
                    "productId=$productId, type=$productType"
                } else {
                    "productId=$productId"
                }
                LogUtil.i(TAG, "Purchase acknowledged successfully: $purchaseToken ($productInfo)")
                // Update database
                BillingDatabase.withPurchaseDaoLock { dao ->
                    dao.updateAcknowledgedStatusByToken(purchaseToken, true)
                }
            } else {
                val errorMessage = BillingErrorMapper.describeResult(result)
                LogUtil.e(TAG, "Failed to acknowledge purchase:\n${errorMessage}")
            }
        } catch (e: Exception) {
            LogUtil.e(TAG, "Error acknowledging purchase: $purchaseToken", e)
        }
    }
    
    /**
     * Acknowledge purchase based on product info from source
     * @param purchase Purchase object
     * @param productId Product ID
     */
    suspend fun acknowledgePurchaseByType(purchase: Purchase, productId: String) {
        // Check if already acknowledged
        if (purchase.isAcknowledged) {
            // An acknowledged purchase needs no second call, and its database flag is left as it
            // is.
            LogUtil.d(TAG, "Purchase already acknowledged: ${purchase.purchaseToken}")
            return
        }
        
        // Types come only from setProductInfos. A product missing there is never acknowledged or
        // consumed, and its stored flag stays false.
        val productInfo = productInfos[productId]
        if (productInfo == null) {
            LogUtil.e(TAG, "Product info not found for $productId, cannot acknowledge purchase")
            return
        }
        

        // Consumables are consumed so they can be bought again. Non-consumables and subscriptions
        // are acknowledged, and the type string passed along is used only for logging.
        when (productInfo.productType) {
            BillingProductInfo.ProductType.CONSUMABLE -> {
                // CONSUMABLE 类型无论是否已发货/消耗，都调用 consumePurchase
                // 同时写入我们的Acknowledged字段，表示已发货/消耗
                LogUtil.d(TAG, "Consumable product, consuming: $productId")
                // In Play Billing, consuming a purchase also acknowledges it, so the same
                // acknowledged database flag is set on success.
                consumePurchase(purchase.purchaseToken, productId)
            }
            BillingProductInfo.ProductType.NON_CONSUMABLE -> {
                LogUtil.d(TAG, "Non-consumable product, acknowledging: $productId")
                acknowledgePurchase(purchase.purchaseToken, productId, ProductInfo.ProductType.INAPP.value)
            }
            BillingProductInfo.ProductType.SUBSCRIPTION -> {
                LogUtil.d(TAG, "Subscription product, acknowledging: $productId")
                acknowledgePurchase(purchase.purchaseToken, productId, ProductInfo.ProductType.SUBS.value)
            }
        }
    }
    
    /**
     * Consume a consumable product purchase
     * @param purchaseToken The purchase token from the purchase
     * @param productId Product ID (for logging)
     */
    suspend fun consumePurchase(purchaseToken: String, productId: String? = null) {
        try {
            // As with acknowledgement, failures are logged and swallowed. The database flag is set
            // only when Play returns OK.
            val result = billingRepository.consumePurchase(purchaseToken)
            if (result.responseCode == BillingClient.BillingResponseCode.OK) {
                LogUtil.i(TAG, "Purchase consumed successfully: $purchaseToken ($productId)")
                // Update database
                BillingDatabase.withPurchaseDaoLock { dao ->
                    dao.updateAcknowledgedStatusByToken(purchaseToken, true)
                }
            } else {
                val errorMessage = BillingErrorMapper.describeResult(result)
                LogUtil.w(TAG, "Consume purchase failed:\n${errorMessage}\npurchaseToken: $purchaseToken ($productId)")
            }
        } catch (e: Exception) {
            LogUtil.e(TAG, "Error consuming purchase: $purchaseToken ($productId)", e)
        }
    }
    
    /**
     * Convert Purchase to PurchaseInfo
     */
    fun Purchase.toPurchaseInfo(): PurchaseInfo {
        // Only the first product id is kept, and an empty product list gives an empty productId.
        // That productId then misses productInfos, so such a purchase is never acknowledged.
        return PurchaseInfo(
            0L,
            orderId = orderId,
            purchaseToken = purchaseToken,
            productId = products.firstOrNull() ?: "",
            purchaseTime = purchaseTime,
            purchaseState = purchaseState,
            developerPayload = developerPayload,
            originalJson = originalJson,
            signature = signature,
            isAcknowledged = isAcknowledged,
            isAutoRenewing = isAutoRenewing
        )
    }
}
