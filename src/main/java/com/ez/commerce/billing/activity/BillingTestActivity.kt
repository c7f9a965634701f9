/*
 * Provides a billing test screen: on creation it binds its views, fits the scroll view to the
 * system bars and, if BillingManager is connected, queries the configured products and builds one
 * card with a buy button per result. The refresh button runs the same query again, and the restore
 * button asks BillingManager for earlier purchases. Each billing action checks isConnected first
 * and stops with a toast if not connected. Outcomes are reported only through logs and toasts.
 * initViews must run before any method that touches the lateinit views.
 */
package com.ez.commerce.billing.activity

import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.ScrollView
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.WindowInsetsControllerCompat

import com.ez.commerce.EzCommerceSdk
import com.ez.commerce.api.BillingCallback
import com.ez.commerce.api.BillingProductInfo
import com.ez.commerce.api.ProductInfo
import com.ez.commerce.api.PurchaseInfo
import com.ez.commerce.billing.core.BillingManager
import com.ez.commerce.billing.server.impl.AndroidOrderService
import com.ez.commerce.utils.HandlerUtil
import com.ez.commerce.utils.LogUtil

import resources.R
import com.ez.commerce.billing.server.OrderService

class BillingTestActivity : AppCompatActivity() {

    private val TAG = "BillingTestActivity"

    private val orderService: OrderService = AndroidOrderService()

    private lateinit var progressBar: ProgressBar
    private lateinit var btnRefresh: Button
    private lateinit var btnRestore: Button
    private lateinit var containerLayout: LinearLayout
    private lateinit var scrollView: ScrollView

    /**
     * Read once, when the activity instance is constructed, so a change to the SDK's configured
     * list shows up only in a new instance of this screen.
     */
    private val productIds: List<BillingProductInfo> = EzCommerceSdk.data.getBillingProductInfos()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_billing_test)


        // Must come before setupWindowInsets and loadProducts, since both use the lateinit views
        // it assigns.
        initViews()
        setupWindowInsets()

        // 检查连接状态并查询商品
        if (BillingManager.isConnected()) {
            loadProducts()
        } else {
            // No automatic retry happens here, so when the connection is not ready yet the list
            // stays empty until the user taps refresh.
            showToast("Billing未连接，请稍候...")
        }

        btnRefresh.setOnClickListener {
            loadProducts()
        }

        btnRestore.setOnClickListener {
            restorePurchases()
        }
    }

    private fun initViews() {
        // The non-null assertions make a layout that lacks one of these ids fail here at startup
        // instead of at a later use.
        scrollView = findViewById<ScrollView>(R.id.scroll_view)!!
        containerLayout = findViewById<LinearLayout>(R.id.container_layout)!!
        progressBar = findViewById<ProgressBar>(R.id.progress_bar)!!
        btnRefresh = findViewById<Button>(R.id.btn_refresh)!!
        btnRestore = findViewById<Button>(R.id.btn_restore)!!
    }

    /**
     * 查询商品列表
     */
    private fun loadProducts() {
        // Checks are ordered connection first, then configuration, so the progress bar and the
        // list are left untouched when either check fails.
        if (!BillingManager.isConnected()) {
            showToast("Billing未连接，请稍候...")
            return
        }

        if (productIds.isEmpty()) {
            showToast("未配置商品ID，请在IEzCommerceData中配置getBillingProductInfos()")
            return
        }

        showProgress(true)
        // Clearing before the query means a refresh replaces the old cards instead of adding to
        // them.
        clearProducts()

        // 调用查询商品API
        BillingManager.queryProducts(productIds, object : BillingCallback.IProductQueryCallback {
            override fun onQuerySuccess(products: List<ProductInfo>) {
                showProgress(false)
                LogUtil.i(TAG, "Query products success: ${products.size} products")

                // An empty success result leaves the list cleared and only shows a toast; the
                // progress bar has already been hidden above.
                if (products.isEmpty()) {
                    showToast("未找到商品信息")
                    return
                }

                displayProducts(products)
            }

            override fun onQueryFailed(errorCode: Int, errorMessage: String) {
                showProgress(false)
                LogUtil.e(TAG, "Query products failed: $errorMessage")
                showToast("查询商品失败: $errorMessage")
            }
        })
    }

    /**
     * 显示商品列表
     */
    private fun displayProducts(products: List<ProductInfo>) {
        // Cards are appended in the order the query returned them.
        products.forEach { product ->
            val productView = createProductView(product)
            containerLayout.addView(productView)
        }
    }

    /**
     * 创建商品视图
     */
    private fun createProductView(product: ProductInfo): LinearLayout {
        // Padding and margin numbers are raw pixels, because setPadding and setMargins take pixel
        // values, so card spacing differs with screen density.
        val container = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(32, 24, 32, 24)
            setBackgroundResource(android.R.drawable.dialog_holo_light_frame)
            layoutParams = LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
            ).apply {
                setMargins(16, 8, 16, 8)
            }
        }

        // 商品ID
        val productIdText = TextView(this).apply {
            text = "商品ID: ${product.productId}"
            textSize = 14f
            setTextColor(android.graphics.Color.BLACK)
        }
        container.addView(productIdText)

        // 商品名称
        val titleText = TextView(this).apply {
            text = "名称: ${product.title}"
            textSize = 16f
            setTextColor(android.graphics.Color.BLACK)
            setPadding(0, 8, 0, 4)
        }
        container.addView(titleText)

        // 商品描述
        val descText = TextView(this).apply {
            // priceAmountMicros is shown as a raw number next to the currency code, with no
            // conversion; the formatted price is shown separately below.
            text = "描述: ${product.description} ${product.priceAmountMicros} ${product.priceCurrencyCode}"
            textSize = 12f
            setTextColor(android.graphics.Color.GRAY)
            setPadding(0, 4, 0, 8)
        }
        container.addView(descText)

        // 商品价格
        val priceText = TextView(this).apply {
            text = "价格: ${product.price}"
            textSize = 18f
            setTextColor(android.graphics.Color.parseColor("#4CAF50"))
            setPadding(0, 8, 0, 8)
        }
        container.addView(priceText)

        // 商品类型
        val typeText = TextView(this).apply {
            // The label is chosen by isSubscription: true shows the subscription label, false the
            // one-time product label.
            text = "类型: ${if (product.isSubscription()) "订阅" else "一次性商品"}"
            textSize = 12f
            setTextColor(android.graphics.Color.GRAY)
            setPadding(0, 4, 0, 16)
        }
        container.addView(typeText)

        // 购买按钮
        val buyButton = Button(this).apply {
            text = "购买"
            setOnClickListener {
                // Each button captures its own product's id, so a tap buys the product on that
                // card.
                purchaseProduct(product.productId)
            }
        }
        container.addView(buyButton)

        return container
    }

    /**
     * 购买商品
     */
    private fun purchaseProduct(productId: String) {
        // The connection is checked again at tap time, because it may have dropped after the list
        // was loaded.
        if (!BillingManager.isConnected()) {
            showToast("Billing未连接")
            return
        }

        LogUtil.i(TAG, "Purchase product: $productId")
        showToast("正在发起购买...")

        // 调用购买API
        BillingManager.purchaseProduct(
            this@BillingTestActivity,
            productId,
            "purchaseProduct",
            object : BillingCallback.IPurchaseCallback {
                // Four outcomes are handled separately: success, failure, user cancel and pending;
                // each one only logs and shows a toast, and none of them reloads the product list.
                override fun onPurchaseSuccess(purchaseInfo: PurchaseInfo) {
                    LogUtil.i(TAG, "Purchase success: ${purchaseInfo.productId}")
                    showToast("购买成功: ${purchaseInfo.productId}")
                }

                override fun onPurchaseFailed(errorCode: Int, errorMessage: String) {
                    LogUtil.e(TAG, "Purchase failed: $errorMessage")
                    showToast("购买失败: $errorMessage")
                }

                override fun onPurchaseCancelled(errorCode: Int) {
                    LogUtil.d(TAG, "Purchase cancelled")
                    showToast("购买已取消")
                }

                override fun onPurchasePending(purchaseInfo: PurchaseInfo) {
                    LogUtil.d(TAG, "Purchase pending: ${purchaseInfo.productId}")
                    showToast("购买待处理: ${purchaseInfo.productId}")
                }
            }
        )
    }

    /**
     * 恢复购买
     */
    private fun restorePurchases() {
        if (!BillingManager.isConnected()) {
            showToast("Billing未连接")
            return
        }

        LogUtil.i(TAG, "Restore purchases")
        showToast("正在恢复购买...")

        // 调用恢复购买API
        BillingManager.restorePurchases(
            "restore",
            object : BillingCallback.IRestoreCallback {
                override fun onRestoreSuccess(purchases: List<PurchaseInfo>) {
                    LogUtil.i(TAG, "Restore success: ${purchases.size} purchases")
                    showToast("恢复成功: 找到 ${purchases.size} 个购买记录")
                }

                override fun onRestoreFailed(errorCode: Int, errorMessage: String) {
                    LogUtil.e(TAG, "Restore failed: $errorMessage")
                    showToast("恢复失败: $errorMessage")
                }

                // An empty result has its own callback, separate from a success with an empty
                // list, and gets its own message.
                override fun onRestoreEmpty() {
                    LogUtil.d(TAG, "Restore empty")
                    showToast("没有可恢复的购买记录")
                }
            }
        )
    }

    /**
     * 清除商品列表
     */
    private fun clearProducts() {
        containerLayout.removeAllViews()
    }


    /**
     * 设置 WindowInsets 以适配边缘到边缘显示
     */
    private fun setupWindowInsets() {
        // 处理状态栏和导航栏 insets
        ViewCompat.setOnApplyWindowInsetsListener(scrollView) { view, windowInsets ->
            val insets = windowInsets.getInsets(WindowInsetsCompat.Type.systemBars())

            view.setPadding(insets.left, insets.top, insets.right, insets.bottom)

            // Returning the insets unchanged leaves them unconsumed, so child views can still
            // receive them.
            windowInsets
        }

        // 设置状态栏样式为 dark icons
        val windowInsetsController =
            WindowInsetsControllerCompat(window, scrollView)
        // True asks for dark status bar icons, which suit a light background behind the status
        // bar.
        windowInsetsController.isAppearanceLightStatusBars = true
    }

    private fun showProgress(show: Boolean) {
        progressBar.visibility = if (show) View.VISIBLE else View.GONE
    }

    private fun showToast(message: String) {
        // Posting to the main thread lets the billing callbacks call this no matter which thread
        // they run on.
        HandlerUtil.postMain {
            Toast.makeText(this@BillingTestActivity, message, Toast.LENGTH_SHORT).show()
        }
    }

    override fun onDestroy() {
        super.onDestroy()
    }
}
