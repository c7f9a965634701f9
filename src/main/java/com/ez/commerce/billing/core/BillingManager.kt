/*
 * Wires a set of shared billing singletons behind the IBillingService interface. initialize stores
 * the caller's product list, passes it to the purchase and ad-free managers, and connects the
 * billing client. Once connected, it restores the ad-free status, loads the products and, only if
 * that load succeeds, runs a startup restore whose result is only logged. queryProducts,
 * purchaseProduct and restorePurchases wrap the caller's callback so that results reach the main
 * thread, and the purchase and restore wrappers also record statistics events. The isInitialized
 * flag gates those three calls; before initialize, or after disconnect or cleanup, they fail with
 * code -10001.
 */
package com.ez.commerce.billing.core

import android.app.Activity
import android.content.Context
import app.billing.stats.BillingStatisticsRecorder
import com.ez.commerce.EzCommerceSdk
import com.ez.commerce.api.BillingCallback.IBillingConnectionCallback
import com.ez.commerce.api.BillingCallback.IProductQueryCallback
import com.ez.commerce.api.BillingCallback.IPurchaseCallback
import com.ez.commerce.api.BillingCallback.IRestoreCallback
import com.ez.commerce.api.BillingProductInfo
import com.ez.commerce.api.IBillingService
import com.ez.commerce.api.ProductInfo
import com.ez.commerce.api.PurchaseInfo
import com.ez.commerce.billing.activity.BillingTestActivity
import com.ez.commerce.billing.adfree.AdFreeManager
import com.ez.commerce.billing.google.BillingErrorMapper
import com.ez.commerce.billing.google.GoogleBillingClient
import com.ez.commerce.billing.google.GooglePurchaseManager
import com.ez.commerce.billing.google.GoogleProductManager
import com.ez.commerce.billing.google.RestoreManager
import com.ez.commerce.billing.server.impl.AndroidOrderService
import com.ez.commerce.billing.storage.BillingDatabase
import com.ez.commerce.utils.HandlerUtil
import com.ez.commerce.utils.LogUtil
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import com.ez.commerce.billing.server.OrderService

/**
 * 计费管理器实现类
 * 提供应用内计费功能的统一接口，内部回调自动在主线程执行
 */
internal object BillingManager : IBillingService {

    private const val TAG = "BillingManager"

    /**
     * These are shared instances from each manager's getInstance, held for the object's whole
     * lifetime, so every caller of this manager works on the same client and managers.
     */
    private val billingClient = GoogleBillingClient.getInstance()
    private val productManager = GoogleProductManager.getInstance()
    private val purchaseManager = GooglePurchaseManager.getInstance()
    private val restoreManager = RestoreManager.getInstance()
    private val orderService: OrderService = AndroidOrderService()

    /**
     * This is set true once initialize has issued connect, before any connection result arrives. A
     * true value therefore means the setup ran, not that the client is connected. disconnect and
     * cleanup set it back to false.
     */
    private var isInitialized = false  // 初始化状态标志
    /**
     * A full initialize replaces this list. restorePurchases, autoLoadProducts and the
     * RestoreCallback statistics loops read this field, not a per-call argument.
     */
    private var productInfos = emptyList<BillingProductInfo>() // 调用方传入的商品信息

    /** 协程作用域 */
    private val coroutineScope = CoroutineScope(Dispatchers.Main + SupervisorJob())

    /**
     * 初始化计费管理器
     * @param productInfos 商品信息列表
     * @param callback 连接状态回调
     */
    override fun initialize(
        context: Context,
        productInfos: List<BillingProductInfo>,
        callback: IBillingConnectionCallback?
    ) {
        // A repeat call while connected or connecting reports onConnected and ignores the new
        // product list. After a failed connection or a dropped service it runs the setup again
        // and reconnects.
        if (isInitialized && billingClient.connectionState.value != GoogleBillingClient.ConnectionState.DISCONNECTED) {
            LogUtil.w(TAG, "BillingManager already initialized")
            callback?.onConnected()
            return
        }

        LogUtil.i(TAG, "Initializing BillingManager with ${productInfos.size} products")
        this.productInfos = productInfos

        // 设置产品 ID 到购买管理器
        purchaseManager.setProductInfos(productInfos)

        // 重新加载去广告商品 ID
        AdFreeManager.reloadAdFreeProductIds()

        // 设置去广告状态提供者
        EzCommerceSdk.setAdFreeProvider(AdFreeManager)

        // 注册计费测试 Activity
        EzCommerceSdk.registerBillingTestActivity(BillingTestActivity::class.java)

        // 初始化计费客户端
        billingClient.initialize(context)

        // 连接到 Google Play 并自动加载产品
        billingClient.connect(object : IBillingConnectionCallback {
            // The steps run in this order: record the finish event, launch the ad-free restore
            // without waiting, start the product load, then notify the caller. So the caller's
            // onConnected arrives before products are loaded or purchases restored.
            override fun onConnected() {
                LogUtil.i(TAG, "BillingManager connected, auto loading products...")
                BillingStatisticsRecorder.recordBillingInitializeFinish()
                // 异步恢复去广告状态
                coroutineScope.launch {
                    AdFreeManager.restoreAdFreeStatus()
                }
                // 自动加载产品
                if (productInfos.isNotEmpty()) {
                    // The startup restore runs only when the query reports success. On failure
                    // callback(false) is ignored, so nothing is restored until someone calls
                    // restorePurchases.
                    autoLoadProducts { hasProducts ->
                        if (hasProducts) {
                            // 恢复购买
                            RestoreOnStartCallback().apply {
                                // Inside apply the receiver is the new RestoreOnStartCallback, so
                                // restoreAfterLoad passes that object to restorePurchases as the
                                // callback, and the restore outcome is only logged.
                                restoreAfterLoad(true)
                            }
                        }
                    }
                }

                callback?.onConnected()
            }

            /**
             * 产品加载成功后打印数据库购买数并恢复购买
             */
            private fun RestoreOnStartCallback.restoreAfterLoad(load: Boolean) {
                if (load) {
                    // Debug: Check database data
                    coroutineScope.launch {
                        // This count is only logged; the restore below does not wait for it.
                        BillingDatabase.withPurchaseDaoLock { dao ->
                            val count = dao.getPurchaseCount()
                            LogUtil.i(TAG, "database data: $count purchases")
                        }
                    }

                    LogUtil.i(TAG, "restorePurchases: start")
                    // This goes through the public restorePurchases, so it records one request
                    // event per configured product and wraps the result in RestoreCallback, the
                    // same as an app-triggered restore.
                    restorePurchases("app_start", this)  // 启动时调用恢复，entrance 为 app_start
                }
            }

            // The caller is notified first, then the failure is recorded as code and message
            // joined by an underscore, e.g. code 3 with message "x" gives "3_x". isInitialized
            // stays true, so a retry of initialize depends on the client state being DISCONNECTED.
            override fun onConnectionFailed(errorCode: Int, errorMessage: String) {
                callback?.onConnectionFailed(errorCode, errorMessage)
                BillingStatisticsRecorder.recordBillingInitializeFail("${errorCode}_${errorMessage}")
            }

            override fun onDisconnected() {
                callback?.onDisconnected()
            }
        })

        // This is set after connect is issued, whatever the connection later reports.
        isInitialized = true
    }

    /**
     * 查询商品信息
     * @param productIds 商品ID列表
     * @param callback 查询结果回调（主线程）
     */
    override fun queryProducts(
        productIds: List<BillingProductInfo>,
        callback: IProductQueryCallback
    ) {
        // The wrapper is built before the check, so the not-initialized failure also reaches the
        // caller through the main-thread post.
        val wrapper = QueryCallback(callback)

        if (!isInitialized) {
            LogUtil.e(TAG, "BillingManager not initialized")
            wrapper.onQueryFailed(-10001, "BillingManager not initialized")
            return
        }

        // The product manager reports to the wrapper, never directly to the caller.
        productManager.queryProducts(productIds, wrapper)
    }

    /**
     * 购买商品
     * @param activity 当前 Activity
     * @param productId 商品ID
     * @param callback 购买结果回调（主线程）
     */
    override fun purchaseProduct(
        activity: Activity,
        productId: String,
        entrance: String,
        callback: IPurchaseCallback
    ) {
        val productInfo = productManager.getProductInfo(productId)
        // priceOf is an extension scoped to the purchase manager, so with(...) is needed to call
        // it on productInfo. The one price is reused for the request, success and failure events.
        val price = with(purchaseManager) { productInfo.priceOf() }

        // 记录购买请求事件
        BillingStatisticsRecorder.recordPurchaseRequest(productId, entrance, price)

        val wrapper = PurchaseCallback(
            entrance = entrance,
            price = price,
            callback = callback,
            productId = productId,
        )

        // The request event above is already recorded when this check fails, and the wrapper then
        // records a failure event as well.
        if (!isInitialized) {
            LogUtil.e(TAG, "BillingManager not initialized")
            wrapper.onPurchaseFailed(-10001, "BillingManager not initialized")
            return
        }

        purchaseManager.purchaseProduct(activity, productId, entrance, wrapper)
    }

    /**
     * 恢复购买
     * @param callback 恢复结果回调（主线程）
     */
    override fun restorePurchases(entrance: String, callback: IRestoreCallback) {
        // 记录恢复购买请求事件
        for (product in productInfos) {
            // This records one request event per configured product, not per purchase. With an
            // empty list no request event is recorded.
            BillingStatisticsRecorder.recordRestoreRequest(product.productId, entrance)
        }

        val wrapper = RestoreCallback(entrance, callback)

        if (!isInitialized) {
            LogUtil.e(TAG, "BillingManager not initialized")
            wrapper.onRestoreFailed(-10001, "BillingManager not initialized")
            return
        }

        // The restore is given the stored product list from the last full initialize.
        restoreManager.restorePurchases(entrance, productInfos, wrapper)
    }

    /**
     * 断开计费客户端连接（可重复调用 initialize() 重连）
     */
    override fun disconnect() {
        // Clearing the flag makes the next initialize run the full setup again, including
        // replacing the product list.
        billingClient.disconnect()
        isInitialized = false
    }

    /**
     * 销毁计费客户端
     */
    override fun cleanup() {
        billingClient.dispose()
        // This resets the flag the same way disconnect does.
        isInitialized = false
    }

    /**
     * 计费客户端是否已连接
     */
    override fun isConnected(): Boolean = billingClient.isConnected()

    /**
     * 获取商品格式化价格
     */
    override fun getProductFormattedPrice(productId: String): String =
        productManager.getProductPrice(productId)

    /**
     * 自动加载产品信息（内部方法）
     * @param callback 加载结果回调
     */
    private fun autoLoadProducts(callback: (Boolean) -> Unit) {
        // This return never invokes callback. The only call shown checks for a non-empty list
        // first, so it does not reach this branch.
        if (productInfos.isEmpty()) {
            LogUtil.w(TAG, "No product IDs configured, skip auto loading")
            return
        }

        LogUtil.i(TAG, "Auto loading products: $productInfos")

        productManager.queryProducts(
            productInfos,
            object : IProductQueryCallback {
                // The result list is not checked, so an empty list still counts as success and
                // still triggers the startup restore.
                override fun onQuerySuccess(products: List<ProductInfo>) {
                    LogUtil.i(
                        TAG,
                        "Auto load products success: ${products.size} products loaded"
                    )
                    callback(true)
                }

                override fun onQueryFailed(errorCode: Int, errorMessage: String) {
                    LogUtil.e(
                        TAG,
                        "Auto load products failed: $errorMessage"
                    )
                    callback(false)
                }
            }
        )
    }

    // ============ 内部回调包装类，内部回调自动在主线程执行 ============

    /**
     * 启动时恢复购买的回调，仅打印结果
     */
    private class RestoreOnStartCallback : IRestoreCallback {

        override fun onRestoreSuccess(purchases: List<PurchaseInfo>) {
            LogUtil.i(TAG, "Restore success: ${purchases.size} purchases")
        }

        override fun onRestoreEmpty() {
            LogUtil.d(TAG, "Restore empty")
        }

        override fun onRestoreFailed(errorCode: Int, errorMessage: String) {
            LogUtil.e(TAG, "Restore failed: $errorMessage")
        }
    }

    /**
     * 查询产品信息回调包装类
     * 自动将回调切换到主线程执行
     */
    private class QueryCallback(
        private val callback: IProductQueryCallback
    ) : IProductQueryCallback {

        override fun onQuerySuccess(products: List<ProductInfo>) {
            HandlerUtil.postMain {
                callback.onQuerySuccess(products)
            }
            LogUtil.d(TAG, "queryProducts success: ${products.size} products")
        }

        override fun onQueryFailed(errorCode: Int, errorMessage: String) {
            HandlerUtil.postMain {
                callback.onQueryFailed(errorCode, errorMessage)
            }
            LogUtil.e(TAG, "queryProducts failed: $errorMessage")
        }
    }

    /**
     * 购买商品回调包装类
     * 自动将回调切换到主线程执行
     */
    private class PurchaseCallback(
        private val entrance: String,
        private val price: Double,
        private val callback: IPurchaseCallback,
        private val productId: String
    ) : IPurchaseCallback {

        /**
         * The success event takes the product id from purchaseInfo, while the failure events use
         * the id passed to purchaseProduct.
         */
        override fun onPurchaseSuccess(purchaseInfo: PurchaseInfo) {
            // 记录购买成功事件
            BillingStatisticsRecorder.recordPurchaseSuccess(
                productId = purchaseInfo.productId,
                orderId = purchaseInfo.orderId,
                purchaseToken = purchaseInfo.purchaseToken,
                purchaseTime = purchaseInfo.purchaseTime,
                entrance = entrance,
                price = price
            )


            HandlerUtil.postMain {
                callback.onPurchaseSuccess(purchaseInfo)
            }
            LogUtil.d(TAG, "purchaseProduct success: $purchaseInfo")
        }

        /**
         * A cancellation is recorded through the same failure event, with the mapped constant name
         * of errorCode as the reason.
         */
        override fun onPurchaseCancelled(errorCode: Int) {
            // 记录购买失败事件（取消也算失败）
            BillingStatisticsRecorder.recordPurchaseFail(
                productId = productId,
                errorReason = BillingErrorMapper.getConstantName(errorCode),
                entrance = entrance,
                price = price
            )

            HandlerUtil.postMain {
                callback.onPurchaseCancelled(errorCode)
            }
            LogUtil.e(TAG, "purchaseProduct cancelled: $errorCode")
        }

        override fun onPurchaseFailed(errorCode: Int, errorMessage: String) {
            // 记录购买失败事件
            BillingStatisticsRecorder.recordPurchaseFail(
                productId = productId,
                errorReason = BillingErrorMapper.getConstantName(errorCode),
                entrance = entrance,
                price = price
            )

            HandlerUtil.postMain {
                callback.onPurchaseFailed(errorCode, errorMessage)
            }
            LogUtil.e(TAG, "purchaseProduct failed: $errorCode - $errorMessage")
        }
    }

    /**
     * 恢复购买回调包装类
     * 自动将回调切换到主线程执行
     */
    private class RestoreCallback(
        private val entrance: String,
        private val callback: IRestoreCallback
    ) : IRestoreCallback {

        /**
         * This records one success event per restored purchase, so an empty list records none.
         */
        override fun onRestoreSuccess(purchases: List<PurchaseInfo>) {
            // 记录恢复购买成功事件
            for (purchase in purchases) {
                BillingStatisticsRecorder.recordRestoreSuccess(
                    productId = purchase.productId,
                    orderId = purchase.orderId,
                    purchaseToken = purchase.purchaseToken,
                    entrance = entrance
                )

            }

            // RestoreCallback is nested in an object, so it can use the manager's shared scope.
            // Its SupervisorJob keeps a failure in this coroutine from cancelling other work
            // launched there, and the caller's callback itself runs through HandlerUtil.postMain.
            coroutineScope.launch {
                HandlerUtil.postMain {
                    callback.onRestoreSuccess(purchases)
                }
            }
            LogUtil.d(TAG, "restorePurchases success: ${purchases.size} purchases")
        }

        override fun onRestoreEmpty() {
            // 记录恢复购买为空事件
            for (product in productInfos) {
                BillingStatisticsRecorder.recordRestoreNone(
                    productId = product.productId,
                    entrance = entrance
                )
            }

            coroutineScope.launch {
                HandlerUtil.postMain {
                    callback.onRestoreEmpty()
                }
            }
            LogUtil.d(TAG, "restorePurchases empty")
        }

        override fun onRestoreFailed(errorCode: Int, errorMessage: String) {
            // 记录恢复购买失败事件
            for (product in productInfos) {
                // The reason joins the mapped constant name, an underscore and the message,
                // whereas purchase failures record the constant name alone.
                BillingStatisticsRecorder.recordRestoreFail(
                    productId = product.productId,
                    errorReason = BillingErrorMapper.getConstantName(errorCode) + "_" + errorMessage,
                    entrance = entrance
                )

            }

            coroutineScope.launch {
                HandlerUtil.postMain {
                    callback.onRestoreFailed(errorCode, errorMessage)
                }
            }
            LogUtil.e(TAG, "restorePurchases failed: $errorMessage")
        }
    }
}
