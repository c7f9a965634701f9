/*
 * Groups the listener interfaces that billing calls report through: connection state, product
 * lookup, purchase outcome and restored purchases, where each failure carries a code and a
 * message.
 */
package com.ez.commerce.api

/**
 * 计费回调
 */
object BillingCallback {

    /**
     * 计费连接回调
     */
    interface IBillingConnectionCallback {
        fun onConnected()
        fun onDisconnected()
        fun onConnectionFailed(code: Int, message: String)
    }

    /**
     * 商品查询回调
     */
    interface IProductQueryCallback {
        fun onQuerySuccess(products: List<ProductInfo>)
        fun onQueryFailed(code: Int, message: String)
    }

    /**
     * 购买回调
     */
    interface IPurchaseCallback {
        fun onPurchaseSuccess(purchaseInfo: PurchaseInfo)
        /**
         * The only member here with a default body, so implementers may ignore pending purchases
         * and handle just the final outcome.
         */
        fun onPurchasePending(purchaseInfo: PurchaseInfo) {
            // 默认实现为空，子类可以选择性重写
        }
        fun onPurchaseCancelled(code: Int)
        fun onPurchaseFailed(code: Int, message: String)
    }

    /**
     * 恢复购买回调
     */
    interface IRestoreCallback {
        fun onRestoreSuccess(purchases: List<PurchaseInfo>)
        fun onRestoreEmpty()
        fun onRestoreFailed(code: Int, message: String)
    }
}
