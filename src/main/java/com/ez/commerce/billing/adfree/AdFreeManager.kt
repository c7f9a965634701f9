/*
 * Tracks whether ad-free access is active, deciding it from whether any owned product id is in a
 * local set of ad-free product ids. The local database, server validation results and single
 * purchases each write the shared state flow and queue status listeners on the main thread, but
 * only when the value changes. The first of these writes also fires the one-time readiness
 * callbacks. reloadAdFreeProductIds must run before the other paths: while the id set is empty,
 * every check fails and the status stays false.
 */
package com.ez.commerce.billing.adfree

import com.ez.commerce.EzCommerceSdk
import com.ez.commerce.api.IAdFreeProvider
import com.ez.commerce.api.PurchaseInfo
import com.ez.commerce.billing.storage.BillingDatabase
import com.ez.commerce.utils.HandlerUtil
import com.ez.commerce.utils.LogUtil
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.asStateFlow

object AdFreeManager : IAdFreeProvider {

    /**
     * AdFree状态变化监听器接口
     */
    interface AdFreeStatusListener {
        fun onAdFreeStatusChanged(isAdFree: Boolean)
    }

    private val scope = CoroutineScope(Dispatchers.IO + SupervisorJob())
    private val adFreeStatus = MutableStateFlow(false)
    private val adFreeStatusFlow = adFreeStatus.asStateFlow()

    // 标记本次进程内is_ad_free是否已被"定义"（即已被DB恢复/服务器更新/purchase升级中的任一路径写入过）:
   //  任一路径达成后置true，保证已注册的readiness监听器/回调各被触发恰好一次
     private val readyDispatched = AtomicBoolean(false)

     private val statusListeners = mutableListOf<AdFreeStatusListener>()
    private val apiListeners = mutableListOf<(Boolean) -> Unit>()
    private val readyListeners = mutableListOf<() -> Unit>()

    // 本地维护的AdFree产品ID集合
    private val adFreeProductIds = mutableSetOf<String>()

    /**
     * Used only for listeners that register after readiness has fired. It catches exceptions so
     * that a failing callback is logged rather than thrown on the main thread.
     */
    private fun notifyReadyListener(listener: () -> Unit) {
        try {
            listener()
        } catch (e: Exception) {
            LogUtil.e("AdFreeManager", "Error notifying ad-free flag ready listener (late register)", e)
        }
    }

    private fun isAdFreeProductId(productId: String): Boolean {
        return productId in adFreeProductIds
    }

      /**
       * compareAndSet lets only the first caller in the process post the readiness dispatch. Every
       * later call, from any path, returns here.
       */
      private fun ensureReadyNotified() {
        if (!readyDispatched.compareAndSet(false, true)) return
        HandlerUtil.postMain { notifyReadyListeners() }
    }

     private fun notifyReadyListeners() {
        // Copies the list under the lock so callbacks run without holding it. Adding or removing a
        // listener during the loop then cannot break the iteration.
        val listeners = synchronized(readyListeners) { readyListeners.toList() }
        listeners.forEach { listener ->
            try {
                listener()
            } catch (e: Exception) {
                LogUtil.e("AdFreeManager", "Error notifying ad-free flag ready listener", e)
            }
        }
    }

    private fun notifyStatusListeners() {
        // Reads the value once, so every listener of both kinds gets the same snapshot even if the
        // flow changes during the loop.
        val isAdFree = isAdFree()
        statusListeners.forEach { listener ->
            try {
                listener.onAdFreeStatusChanged(isAdFree)
            } catch (e: Exception) {
                LogUtil.e("AdFreeManager", "Error notifying status listener", e)
            }
        }

        apiListeners.forEach { listener ->
            try {
                listener(isAdFree)
            } catch (e: Exception) {
                LogUtil.e("AdFreeManager", "Error notifying api listener", e)
            }
        }
    }

    // IAdFreeProvider 实现
    override fun addAdFreeFlagReadyListener(listener: () -> Unit) {
        synchronized(readyListeners) {
            readyListeners.add(listener)
        }
        // A listener added after readiness has fired would otherwise never hear of it, so it is
        // notified alone on the main thread.
        if (readyDispatched.get()) {
            HandlerUtil.postMain { notifyReadyListener(listener) }
        }
    }

    override fun removeAdFreeFlagReadyListener(listener: () -> Unit) {
        synchronized(readyListeners) {
            readyListeners.remove(listener)
        }
    }

    override fun addAdFreeStatusListener(listener: (Boolean) -> Unit) {
        apiListeners.add(listener)
    }

    override fun removeAdFreeStatusListener(listener: (Boolean) -> Unit) {
        apiListeners.remove(listener)
    }

    override fun isAdFree(): Boolean = adFreeStatus.value

    fun reloadAdFreeProductIds() {
        // Replaces the whole set rather than merging, so ids dropped from the SDK data stop
        // counting as ad-free.
        val productIds = EzCommerceSdk.data.getAdFreeProductIds()
        adFreeProductIds.clear()
        adFreeProductIds.addAll(productIds)

        LogUtil.i("AdFreeManager", "AdFree product IDs initialized: ${adFreeProductIds.size} products")
    }

    suspend fun restoreAdFreeStatus() {
        try {
            // The read and the status write happen under the purchase DAO lock, so purchase writes
            // that take the same lock do not interleave with them.
            BillingDatabase.withPurchaseDaoLock { dao ->
                val allPurchases = dao.getAllPurchases()
                // For stored products "coins" and "noads", where only "noads" is in the set, the
                // result is true. An empty table gives false and can clear an earlier true.
                val shouldBeAdFree = allPurchases.any { purchase ->
                    isAdFreeProductId(purchase.productId)
                }

                val previousValue = adFreeStatus.value
                adFreeStatus.value = shouldBeAdFree

                if (previousValue != shouldBeAdFree) {
                    LogUtil.i("AdFreeManager", "AdFree status changed: $previousValue -> $shouldBeAdFree")
                    postStatusNotification()
                }

                LogUtil.i("AdFreeManager", "AdFree status restored from local DB: isAdFree=${adFreeStatus.value}, totalPurchases=${allPurchases.size}")
            }
        } catch (e: Exception) {
            LogUtil.e("AdFreeManager", "Failed to restore ad free status from local DB", e)
        } finally {
            // Runs in finally, so readiness still fires when the database read throws and the
            // status keeps its previous value.
            ensureReadyNotified()
        }
    }

    fun updateAdFreeFromServer(validProductIds: List<String>) {
        val previousValue = adFreeStatus.value
        // The server list decides the status on its own. An empty list sets false and revokes
        // access granted by a purchase.
        val shouldBeAdFree = validProductIds.any { isAdFreeProductId(it) }
        adFreeStatus.value = shouldBeAdFree
        // Readiness is queued before the status notification, so both go to the main thread in
        // that order.
        ensureReadyNotified()

        val isAdFree = adFreeStatus.value
        if (previousValue != isAdFree) {
            LogUtil.i("AdFreeManager", "AdFree status updated by server valid products: $previousValue -> $isAdFree, validProductIds=$validProductIds")
            postStatusNotification()
        } else {
            LogUtil.d("AdFreeManager", "AdFree status unchanged: isAdFree=$isAdFree, validProductIds=$validProductIds")
        }
    }

    private fun postStatusNotification() {
        HandlerUtil.postMain {
            notifyStatusListeners()
        }
    }

     fun handlePurchase(purchaseInfo: PurchaseInfo) {
        if (isAdFreeProductId(purchaseInfo.productId)) {
            val previousValue = adFreeStatus.value
            // For an ad-free product, any status other than VALID sets false, so this path can
            // revoke as well as grant.
            adFreeStatus.value = purchaseInfo.validationStatus == PurchaseInfo.ValidationStatus.VALID
            ensureReadyNotified()
            if (previousValue != adFreeStatus.value) {
                LogUtil.i("AdFreeManager", "pollOrder AdFree status change by purchase: ${purchaseInfo.productId}")
                postStatusNotification()
            }
        }
    }

    /**
     * 购买成功后立即授予AdFree（不等服务端验证）
     */
     fun grantAdFreeOnPurchase(purchaseInfo: PurchaseInfo) {
        // Ignores other products and can only set true. A later server update or handlePurchase
        // may still turn it back to false.
        if (isAdFreeProductId(purchaseInfo.productId)) {
            val previousValue = adFreeStatus.value
            adFreeStatus.value = true
            ensureReadyNotified()
            if (previousValue != adFreeStatus.value) {
                LogUtil.i("AdFreeManager", "Immediately AdFree status change by purchase: ${purchaseInfo.productId}")
                postStatusNotification()
            }
        }
    }
}
