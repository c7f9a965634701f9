package com.ez.commerce.api

import android.app.Activity
import android.content.Context
import com.ez.commerce.api.BillingCallback.IBillingConnectionCallback
import com.ez.commerce.api.BillingCallback.IProductQueryCallback
import com.ez.commerce.api.BillingCallback.IPurchaseCallback
import com.ez.commerce.api.BillingCallback.IRestoreCallback

/**
 * 计费服务接口
 *
 * 提供google play计费功能
 */
interface IBillingService {

    /**
     * 初始化计费服务
     *
     * @param context 上下文，建议使用 Application 级别的上下文
     * @param products 所有商品信息
     * @param onConnection 连接结果
     */
    fun initialize(
        context: Context,
        products: List<BillingProductInfo>,
        onConnection: IBillingConnectionCallback?
    )

    /**
     * 查询商品信息
     */
    fun queryProducts(products: List<BillingProductInfo>, callback: IProductQueryCallback)

    /**
     * 获取商品格式化价格
     *
     * 从缓存的商品信息中获取商品的展示价格（货币格式）。
     * 必须在 [queryProducts] 成功查询到商品信息之后调用此方法，
     * 因为价格数据依赖于商品信息的缓存。
     *
     * @param productId 商品ID
     * @return 格式化后的商品价格字符串（例如："US$9.99"）
     *
     * @see queryProducts
     * @see ProductInfo
     */
    fun getProductFormattedPrice(productId: String): String

    /**
     * 发起购买请求
     */
    fun purchaseProduct(activity: Activity, productId: String, entrance: String, callback: IPurchaseCallback)

    /**
     * 恢复购买
     */
    fun restorePurchases(entrance: String, callback: IRestoreCallback)

    /**
     * 断开计费服务连接
     */
    fun disconnect()

    /**
     * 释放计费服务的资源。
     *
     * 该方法用于清理服务所占用的所有资源，包括回调接口、数据流连接等。
     * 通常在不再需要计费服务时调用，以避免内存泄漏。
     */
    fun cleanup()

    /**
     * 检查计费服务连接状态
     */
    fun isConnected(): Boolean
}
