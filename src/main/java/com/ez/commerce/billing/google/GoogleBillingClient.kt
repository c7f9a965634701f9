/*
 * Wraps one Google Play Billing client in a process-wide singleton, turns its callback APIs into
 * suspend functions and tracks the connection in a StateFlow. initialize must run first to build
 * the client; connect then moves the state from DISCONNECTED to CONNECTING, and on to CONNECTED or
 * back to DISCONNECTED, and reports the outcome to every waiting callback on the main thread.
 * Query, acknowledge and consume calls go through requireClient and throw when not connected,
 * while launchBillingFlow returns a SERVICE_DISCONNECTED result instead. Purchase updates from the
 * SDK are forwarded to GooglePurchaseManager rather than handled here. disconnect drops the client
 * and marks the state CLOSED, so initialize is needed again before another connect.
 */
package com.ez.commerce.billing.google

import android.app.Activity
import android.content.Context
import com.android.billingclient.api.AcknowledgePurchaseParams
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingFlowParams
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.ConsumeParams
import com.android.billingclient.api.PendingPurchasesParams
import com.android.billingclient.api.ProductDetails
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.PurchasesUpdatedListener
import com.android.billingclient.api.QueryProductDetailsParams
import com.android.billingclient.api.QueryPurchasesParams
import com.ez.commerce.api.BillingCallback
import com.ez.commerce.utils.HandlerUtil
import com.ez.commerce.utils.LogUtil
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.withContext
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException

/**
 * Google Play Billing SDK 原始 API 封装
 * 负责与 Google Play Billing SDK 进行通信
 *
 * 职责：
 * - 初始化和管理 BillingClient 连接
 * - 提供 Play API 的原始封装（查询商品、启动购买、确认购买等）
 *
 * 数据流：
 * Play SDK → GoogleBillingClient（原始封装） → GooglePurchaseManager（业务管理）
 */
class GoogleBillingClient private constructor() {

    /**
     * Holds the single shared instance; the constructor is private, so getInstance is the only way
     * to obtain this class.
     */
    companion object {
        @Volatile
        private var instance: GoogleBillingClient? = null

        fun getInstance(): GoogleBillingClient {
            // Double-checked locking: the volatile read skips the lock once an instance exists,
            // and the second null check inside synchronized stops two threads that both saw null
            // from building two instances.
            return instance ?: synchronized(this) {
                instance ?: GoogleBillingClient().also { instance = it }
            }
        }
    }

    private val TAG = "GoogleBillingClient"
    private val scope = CoroutineScope(Dispatchers.Main + SupervisorJob())

    // BillingClient 实例
    private var billingClient: BillingClient? = null

    /**
     * 连接状态
     */
    enum class ConnectionState {
        DISCONNECTED,  // 未连接
        CONNECTING,    // 连接中
        CONNECTED,     // 已连接
        CLOSED         // 已关闭
    }

    /**
     * The mutable flow stays private and outside code observes the read-only connectionState; only
     * disconnect ever sets CLOSED.
     */
    private val _connectionState = MutableStateFlow(ConnectionState.DISCONNECTED)
    val connectionState: StateFlow<ConnectionState> = _connectionState.asStateFlow()

    // 连接回调
    private val connectionCallbacks = mutableListOf<BillingCallback.IBillingConnectionCallback>()

    // 购买更新监听
    private var purchasesUpdatedListener: PurchasesUpdatedListener? = null

    /**
     * 初始化 BillingClient
     *
     * @param context 上下文
     */
    fun initialize(context: Context) {
        // A second call keeps the existing client and ignores the new context; after disconnect
        // the field is null again, so a new client is built.
        if (billingClient != null) {
            LogUtil.w(TAG, "BillingClient already initialized")
            return
        }
        LogUtil.i(TAG, "Initializing BillingClient")

        // Every purchase update the SDK reports for this client is forwarded unchanged, including
        // non-OK results and a null purchase list.
        val listener =
            PurchasesUpdatedListener { billingResult, purchases ->
                dispatchPurchases(billingResult, purchases)
            }
        purchasesUpdatedListener = listener

        // The builder enables pending purchases for one-time products and automatic service
        // reconnection; nothing connects until connect calls startConnection.
        billingClient = BillingClient.newBuilder(context)
            .setListener(listener)
            .enablePendingPurchases(
                PendingPurchasesParams.newBuilder()
                    .enableOneTimeProducts()
                    .build()
            )
            .enableAutoServiceReconnection()
            .build()

        // Resets the state even when an earlier disconnect left it CLOSED, so connect can run
        // against the new client.
        _connectionState.value = ConnectionState.DISCONNECTED
    }

    /**
     * 连接到 Google Play Billing 服务
     *
     * @param callback 连接回调
     */
    fun connect(callback: BillingCallback.IBillingConnectionCallback?) {
        val client = billingClient
        // After disconnect the client is null, so connect on a closed instance lands here with
        // code -1 instead of reconnecting; initialize must be called first.
        if (client == null) {
            LogUtil.e(TAG, "BillingClient is null, please initialize first")
            callback?.onConnectionFailed(
                -1,
                "BillingClient is null"
            )
            return
        }

        if (_connectionState.value == ConnectionState.CONNECTED) {
            LogUtil.d(TAG, "Already connected")
            // An already connected caller is answered at once on its own thread and is not stored.
            callback?.onConnected()
            return
        }

        // A caller arriving mid-connection joins the stored callbacks, so every caller hears the
        // outcome of the one attempt.
        if (_connectionState.value == ConnectionState.CONNECTING) {
            LogUtil.d(TAG, "Already connecting")
            callback?.let { connectionCallbacks.add(it) }
            return
        }

        // A null callback still starts the attempt; nothing is stored, and the outcome shows only
        // through connectionState.
        callback?.let { connectionCallbacks.add(it) }
        // The state is set before startConnection, so a second connect during the attempt takes
        // the CONNECTING branch instead of starting another connection.
        _connectionState.value = ConnectionState.CONNECTING
        LogUtil.i(TAG, "Connecting to Billing service...")

        client.startConnection(object : BillingClientStateListener {
            override fun onBillingSetupFinished(billingResult: BillingResult) {
                // Posted to the main thread so the state and connectionCallbacks are always changed
                // on one thread, whichever thread the SDK reports on.
                HandlerUtil.postMain {
                    if (billingResult.responseCode == BillingClient.BillingResponseCode.OK) {
                        LogUtil.i(TAG, "Billing service connected successfully")
                        _connectionState.value = ConnectionState.CONNECTED
                        // The callbacks are notified once and then dropped. Disconnects after a
                        // successful setup reach no one until connect() is called again.
                        takeCallbacks().forEach { it.onConnected() }
                    } else {
                        // On failure each stored callback gets the SDK's own response code
                        // together with the mapped message, and the state returns to DISCONNECTED,
                        // so a later connect can try again.
                        val msg = BillingErrorMapper.describeResult(billingResult)
                        LogUtil.e(TAG, "Failed to connect:\n$msg")
                        _connectionState.value = ConnectionState.DISCONNECTED
                        takeCallbacks().forEach { it.onConnectionFailed(billingResult.responseCode, msg) }
                    }
                }
            }

            override fun onBillingServiceDisconnected() {
                HandlerUtil.postMain {
                    LogUtil.w(TAG, "Billing service disconnected")
                    _connectionState.value = ConnectionState.DISCONNECTED
                    // connectionCallbacks holds callers only if the service drops before setup
                    // finished. Otherwise only the state changes to DISCONNECTED.
                    takeCallbacks().forEach { it.onDisconnected() }
                }
            }
        })
    }

    /**
     * 断开连接
     */
    fun disconnect() {
        // Waiting connect callers are removed without being notified of anything.
        billingClient?.endConnection()
        billingClient = null
        _connectionState.value = ConnectionState.CLOSED
        connectionCallbacks.clear()
        LogUtil.i(TAG, "BillingClient disconnected")
    }

    /** Empties the stored callbacks and returns them, so a callback may call connect() again. */
    private fun takeCallbacks() = connectionCallbacks.toList().also { connectionCallbacks.clear() }

    /**
     * 是否已连接
     */
    fun isConnected(): Boolean {
        // Reads only the flow state, not the client, so it is false while CONNECTING and after
        // CLOSED.
        return _connectionState.value == ConnectionState.CONNECTED
    }

    /**
     * 获取 BillingClient 实例（内部使用）
     */
    private fun requireClient(): BillingClient {
        val client = billingClient
        // Throws IllegalStateException when the client is missing or the state is not CONNECTED;
        // in the suspend APIs this exception reaches the caller through withContext.
        if (client == null || !isConnected()) {
            throw IllegalStateException("BillingClient is not connected")
        }
        return client
    }

    /**
     * 分发购买更新结果到 PurchaseManager
     */
    private fun dispatchPurchases(billingResult: BillingResult, purchases: List<Purchase>?) {
        // Passes the raw result and the possibly null list straight to the manager singleton
        // without filtering.
        GooglePurchaseManager.getInstance().onPurchasesUpdated(billingResult, purchases)
    }

    // ==================== 查询相关 API ====================

    /**
     * 查询商品详情
     *
     * @param productIds 商品 ID 列表
     * @param billingType 商品类型：BillingClient.ProductType.INAPP 或 SUBS
     * @return 商品详情列表
     */
    suspend fun queryProductDetails(
        productIds: List<String>,
        @BillingClient.ProductType billingType: String
    ): List<ProductDetails> = withContext(Dispatchers.IO) {
        // A disconnected client makes the call throw here, before any request is built.
        val client = requireClient()

        // Builds one Product entry per id, all with the same type; querying INAPP and SUBS ids
        // together goes through queryProductDetailsMixed.
        val products = productIds.map { productId ->
            QueryProductDetailsParams.Product.newBuilder()
                .setProductId(productId)
                .setProductType(billingType)
                .build()
        }

        val params = QueryProductDetailsParams.newBuilder()
            .setProductList(products)
            .build()

        // Suspends until the SDK callback resumes it; no cancellation handler is registered, so
        // cancelling the caller does not stop the SDK request. A non-OK code becomes a plain
        // Exception carrying the mapped message, not the response code.
        suspendCancellableCoroutine { continuation ->
            client.queryProductDetailsAsync(params) { billingResult, queryProductDetailsResult ->
                if (billingResult.responseCode == BillingClient.BillingResponseCode.OK) {
                    val list = queryProductDetailsResult.productDetailsList
                    LogUtil.d(TAG, "Query product details success: ${list.size} products")
                    continuation.resume(list)
                } else {
                    val msg = BillingErrorMapper.describeResult(billingResult)
                    LogUtil.e(TAG, "Failed to query product details:\n$msg")
                    continuation.resumeWithException(Exception(msg))
                }
            }
        }
    }

    /**
     * 查询商品详情（批量：同时查询 INAPP 和 SUBS 类型商品）
     *
     * 先查 INAPP，再查 SUBS，合并返回所有商品详情
     *
     * @param inappProductIds 一次性购买商品 ID 列表
     * @param subsProductIds 订阅商品 ID 列表
     * @return 商品详情列表（INAPP 在前，SUBS 在后）
     */
    suspend fun queryProductDetailsMixed(
        inappProductIds: List<String>,
        subsProductIds: List<String>
    ): List<ProductDetails> = withContext(Dispatchers.IO) {
        // The two types are queried one after the other, never in parallel, and a failure in one
        // keeps the other's results.
        val result = mutableListOf<ProductDetails>()

        // 查询 INAPP 商品
        if (inappProductIds.isNotEmpty()) {
            try {
                // Example: if the INAPP query throws and SUBS returns two products, the result is
                // those two; if both fail, or the client is disconnected so requireClient throws
                // inside each query and is caught, the result is an empty list rather than an
                // error.
                val inappList = queryProductDetails(inappProductIds, BillingClient.ProductType.INAPP)
                result.addAll(inappList)
            } catch (e: Exception) {
                LogUtil.e(TAG, "Failed to query inapp products", e)
                // 不中断，继续查 SUBS
            }
        }

        // 查询 SUBS 商品
        if (subsProductIds.isNotEmpty()) {
            try {
                val subsList = queryProductDetails(subsProductIds, BillingClient.ProductType.SUBS)
                result.addAll(subsList)
            } catch (e: Exception) {
                LogUtil.e(TAG, "Failed to query subscription products", e)
                // 不中断
            }
        }

        // INAPP entries come first, then SUBS, each in the order the SDK returned them.
        result
    }

    /**
     * 查询用户现有购买
     *
     * @param billingType 商品类型：BillingClient.ProductType.INAPP 或 SUBS
     * @return 购买列表
     */
    suspend fun queryPurchases(
        @BillingClient.ProductType billingType: String
    ): Pair<BillingResult, List<Purchase>> = withContext(Dispatchers.IO) {
        val client = requireClient()
        val params = QueryPurchasesParams.newBuilder()
            .setProductType(billingType)
            .build()

        // On success the Pair always holds an OK BillingResult, since every other code is thrown
        // as an Exception.
        suspendCancellableCoroutine { continuation ->
            client.queryPurchasesAsync(params) { billingResult, purchases ->
                if (billingResult.responseCode == BillingClient.BillingResponseCode.OK) {
                    LogUtil.d(TAG, "Query purchases success: ${purchases.size} purchases")
                    continuation.resume(Pair(billingResult, purchases))
                } else {
                    val msg = BillingErrorMapper.describeResult(billingResult)
                    LogUtil.e(TAG, "Failed to query purchases:\n$msg")
                    continuation.resumeWithException(Exception(msg))
                }
            }
        }
    }

    /**
     * 启动购买流程（对接 Activity）
     *
     * @param activity 当前 Activity
     * @param productDetails 商品详情
     * @param offerToken 促销 token（订阅商品需要）
     * @return 调用结果码（非最终支付结果）
     */
    fun launchBillingFlow(
        activity: Activity,
        productDetails: ProductDetails,
        offerToken: String?
    ): BillingResult {
        // Runs on the caller's thread without withContext and puts exactly one product into the
        // flow.
        val client = billingClient

        // Reports failure as a result instead of throwing, so callers check the response code as
        // they would for any launch error.
        if (client == null || !isConnected()) {
            LogUtil.e(TAG, "BillingClient is not connected")
            return BillingResult.newBuilder()
                .setResponseCode(BillingClient.BillingResponseCode.SERVICE_DISCONNECTED)
                .setDebugMessage("BillingClient is not connected")
                .build()
        }

        val productDetailsParamsBuilder = BillingFlowParams.ProductDetailsParams.newBuilder()
            .setProductDetails(productDetails)

        // A null offerToken leaves the offer unset on the product parameters.
        if (offerToken != null) {
            productDetailsParamsBuilder.setOfferToken(offerToken)
        }

        val productDetailsParamsList = listOf(productDetailsParamsBuilder.build())

        val billingFlowParams = BillingFlowParams.newBuilder()
            .setProductDetailsParamsList(productDetailsParamsList)
            .build()

        // The returned result only says whether the flow started; the purchase outcome arrives
        // later through the listener from initialize and dispatchPurchases.
        return client.launchBillingFlow(activity, billingFlowParams)
    }

    /**
     * 确认购买
     *
     * @param purchaseToken 购买 token
     * @return 确认结果
     */
    suspend fun acknowledgePurchase(
        purchaseToken: String
    ): BillingResult = withContext(Dispatchers.IO) {
        val client = requireClient()

        val params = AcknowledgePurchaseParams.newBuilder()
            .setPurchaseToken(purchaseToken)
            .build()

        // Follows the same rule as the queries: a disconnected client or a non-OK code throws, so
        // a returned result is always OK.
        suspendCancellableCoroutine { continuation ->
            client.acknowledgePurchase(params) { billingResult ->
                if (billingResult.responseCode == BillingClient.BillingResponseCode.OK) {
                    LogUtil.d(TAG, "Acknowledge purchase success")
                    continuation.resume(billingResult)
                } else {
                    val msg = BillingErrorMapper.describeResult(billingResult)
                    LogUtil.e(TAG, "Failed to acknowledge purchase:\n$msg")
                    continuation.resumeWithException(Exception(msg))
                }
            }
        }
    }

    /**
     * 消耗商品（重新可购买型商品）
     *
     * @param purchaseToken 购买 token
     * @return 消耗结果
     */
    suspend fun consumePurchase(
        purchaseToken: String
    ): BillingResult = withContext(Dispatchers.IO) {
        val client = requireClient()

        val params = ConsumeParams.newBuilder()
            .setPurchaseToken(purchaseToken)
            .build()

        // The consumed token from the callback is only logged; callers get just the OK result or
        // an exception.
        suspendCancellableCoroutine { continuation ->
            client.consumeAsync(params) { billingResult, consumedToken ->
                if (billingResult.responseCode == BillingClient.BillingResponseCode.OK) {
                    LogUtil.d(TAG, "Consume purchase success: $consumedToken")
                    continuation.resume(billingResult)
                } else {
                    val msg = BillingErrorMapper.describeResult(billingResult)
                    LogUtil.e(TAG, "Failed to consume purchase:\n$msg")
                    continuation.resumeWithException(Exception(msg))
                }
            }
        }
    }

    /**
     * 关闭资源
     */
    fun dispose() {
        disconnect()
        // The cancelled scope cannot start new coroutines, yet the singleton instance stays, so
        // getInstance still returns this object afterwards.
        scope.cancel()
    }
}
