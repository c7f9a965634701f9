// Stand-in for Google Play Billing: connects, lists the products of the store's catalogue and answers every billing flow unpaid (cancelled); only a test's own StandInStore.payNext may make a flow paid, and StandInStore.failNextConnection fail a connection.
package com.android.billingclient.api

import android.app.Activity
import android.content.Context
import android.os.Handler
import android.os.Looper
import android.util.Log
import org.json.JSONObject
import java.io.File
import java.text.NumberFormat
import java.util.Currency
import java.util.Locale
import java.util.Properties
import java.util.UUID

class BillingClient private constructor(private val listener: PurchasesUpdatedListener?) {
    object BillingResponseCode {
        const val SERVICE_TIMEOUT = -3
        const val FEATURE_NOT_SUPPORTED = -2
        const val SERVICE_DISCONNECTED = -1
        const val OK = 0
        const val USER_CANCELED = 1
        const val SERVICE_UNAVAILABLE = 2
        const val BILLING_UNAVAILABLE = 3
        const val ITEM_UNAVAILABLE = 4
        const val DEVELOPER_ERROR = 5
        const val ERROR = 6
        const val ITEM_ALREADY_OWNED = 7
        const val ITEM_NOT_OWNED = 8
        const val NETWORK_ERROR = 12
    }

    annotation class ProductType {
        companion object {
            const val INAPP = "inapp"
            const val SUBS = "subs"
        }
    }

    class Builder internal constructor() {
        private var listener: PurchasesUpdatedListener? = null
        fun setListener(listener: PurchasesUpdatedListener) = apply { this.listener = listener }
        fun enablePendingPurchases(params: PendingPurchasesParams) = this
        fun enableAutoServiceReconnection() = this
        /**
         * Builds without any check, while Play Billing's build throws when no purchases listener
         * is set or pending purchases were not enabled.
         */
        fun build() = BillingClient(listener)
    }

    companion object {
        @JvmStatic
        fun newBuilder(context: Context) = Builder()
    }

    private var connected = false

    fun startConnection(listener: BillingClientStateListener) {
        // The listener is called at once on the caller's thread, and onBillingServiceDisconnected
        // is never called, unlike Play Billing, which reports setup later from its bound service
        // and calls that method when the service drops.
        if (StandInStore.failConnection) {
            StandInStore.failConnection = false
            return listener.onBillingSetupFinished(result(BillingResponseCode.SERVICE_UNAVAILABLE))
        }
        connected = true
        listener.onBillingSetupFinished(result(BillingResponseCode.OK))
    }

    fun endConnection() {
        connected = false
    }

    fun queryProductDetailsAsync(params: QueryProductDetailsParams, listener: ProductDetailsResponseListener) {
        if (!connected) return listener.onProductDetailsResponse(disconnected(), QueryProductDetailsResult(emptyList()))
        // Products come only from the catalogue file, not from Play; one asked for under another
        // type is left out, and the listener runs synchronously here.
        val found = params.products.mapNotNull { p -> StandInStore.catalogue[p.productId]?.takeIf { it.productType == p.productType } }
        listener.onProductDetailsResponse(result(BillingResponseCode.OK), QueryProductDetailsResult(found))
    }

    fun queryPurchasesAsync(params: QueryPurchasesParams, listener: PurchasesResponseListener) {
        if (!connected) return listener.onQueryPurchasesResponse(disconnected(), emptyList())
        val owned = synchronized(StandInStore.owned) {
            StandInStore.owned.filter { StandInStore.catalogue[it.products[0]]?.productType == params.productType }
        }
        listener.onQueryPurchasesResponse(result(BillingResponseCode.OK), owned)
    }

    /** Opens the store's purchase screen: the outcome reaches the listener on the main thread. */
    fun launchBillingFlow(activity: Activity, params: BillingFlowParams): BillingResult {
        if (!connected) return disconnected()
        val details = params.productDetailsParamsList[0].productDetails
        // No purchase screen appears and the activity is unused: only a productId marked by
        // payNext is paid, once, and every other flow ends as USER_CANCELED, where in Play Billing
        // the user decides.
        val paid = synchronized(StandInStore.paidNext) { StandInStore.paidNext.remove(details.productId) }
        Handler(Looper.getMainLooper()).post {
            if (paid) {
                val purchase = Purchase(details.productId, details.productType == ProductType.SUBS)
                synchronized(StandInStore.owned) { StandInStore.owned.add(purchase) }
                Log.i("StandInBilling", "paid ${details.productId}: ${purchase.purchaseToken}")
                listener?.onPurchasesUpdated(result(BillingResponseCode.OK), listOf(purchase))
            } else {
                Log.i("StandInBilling", "unpaid ${details.productId}: cancelled")
                listener?.onPurchasesUpdated(result(BillingResponseCode.USER_CANCELED), null)
            }
        }
        return result(BillingResponseCode.OK)
    }

    fun acknowledgePurchase(params: AcknowledgePurchaseParams, listener: AcknowledgePurchaseResponseListener) {
        // Neither this nor consumeAsync checks the connection, unlike Play Billing, which answers
        // SERVICE_DISCONNECTED when not connected; an unknown token gives ITEM_NOT_OWNED here.
        val purchase = StandInStore.find(params.purchaseToken)
        purchase?.isAcknowledged = true
        listener.onAcknowledgePurchaseResponse(result(if (purchase == null) BillingResponseCode.ITEM_NOT_OWNED else BillingResponseCode.OK))
    }

    fun consumeAsync(params: ConsumeParams, listener: ConsumeResponseListener) {
        val purchase = StandInStore.find(params.purchaseToken)
        if (purchase != null) synchronized(StandInStore.owned) { StandInStore.owned.remove(purchase) }
        listener.onConsumeResponse(result(if (purchase == null) BillingResponseCode.ITEM_NOT_OWNED else BillingResponseCode.OK), params.purchaseToken)
    }

    private fun result(code: Int) = BillingResult.newBuilder().setResponseCode(code).build()

    private fun disconnected() = BillingResult.newBuilder().setResponseCode(BillingResponseCode.SERVICE_DISCONNECTED)
        .setDebugMessage("Service disconnected").build()
}

/** The store behind the stand-in: its catalogue (play-catalog.properties beside this file) and what the user owns. */
object StandInStore {
    val catalogue: Map<String, ProductDetails> by lazy {
        val props = Properties()
        File(System.getProperty("playcatalog", "stubs/com/android/billingclient/api/play-catalog.properties")).reader().use { props.load(it) }
        props.stringPropertyNames().associateWith { id ->
            val (type, micros, currency, title) = props.getProperty(id).split(',').map { it.trim() }
            ProductDetails(id, type, title, micros.toLong(), currency)
        }
    }
    internal val owned = mutableListOf<Purchase>()
    internal val paidNext = mutableSetOf<String>()
    @Volatile internal var failConnection = false

    /** A test's own call: the next billing flow for [productId] is paid. */
    @JvmStatic
    fun payNext(productId: String) {
        synchronized(paidNext) { paidNext.add(productId) }
    }

    /** A test's own call: the next connection attempt fails (service unavailable). */
    @JvmStatic
    fun failNextConnection() {
        failConnection = true
    }

    @JvmStatic
    fun owned(): List<Purchase> = synchronized(owned) { owned.toList() }

    internal fun find(token: String) = synchronized(owned) { owned.firstOrNull { it.purchaseToken == token } }
}

class BillingResult private constructor(val responseCode: Int, val debugMessage: String) {
    class Builder internal constructor() {
        private var code = 0
        private var message = ""
        fun setResponseCode(code: Int) = apply { this.code = code }
        fun setDebugMessage(message: String) = apply { this.message = message }
        fun build() = BillingResult(code, message)
    }

    companion object {
        @JvmStatic
        fun newBuilder() = Builder()
    }
}

interface BillingClientStateListener {
    fun onBillingSetupFinished(billingResult: BillingResult)
    fun onBillingServiceDisconnected()
}

fun interface PurchasesUpdatedListener {
    fun onPurchasesUpdated(billingResult: BillingResult, purchases: List<Purchase>?)
}

fun interface ProductDetailsResponseListener {
    fun onProductDetailsResponse(billingResult: BillingResult, result: QueryProductDetailsResult)
}

fun interface PurchasesResponseListener {
    fun onQueryPurchasesResponse(billingResult: BillingResult, purchases: List<Purchase>)
}

fun interface AcknowledgePurchaseResponseListener {
    fun onAcknowledgePurchaseResponse(billingResult: BillingResult)
}

fun interface ConsumeResponseListener {
    fun onConsumeResponse(billingResult: BillingResult, purchaseToken: String)
}

class QueryProductDetailsResult(val productDetailsList: List<ProductDetails>)

class PendingPurchasesParams private constructor() {
    class Builder internal constructor() {
        fun enableOneTimeProducts() = this
        fun build() = PendingPurchasesParams()
    }

    companion object {
        @JvmStatic
        fun newBuilder() = Builder()
    }
}

class QueryProductDetailsParams private constructor(val products: List<Product>) {
    class Product private constructor(val productId: String, val productType: String) {
        class Builder internal constructor() {
            private var id = ""
            private var type = ""
            fun setProductId(id: String) = apply { this.id = id }
            fun setProductType(type: String) = apply { this.type = type }
            fun build() = Product(id, type)
        }

        companion object {
            @JvmStatic
            fun newBuilder() = Builder()
        }
    }

    class Builder internal constructor() {
        private var products = emptyList<Product>()
        fun setProductList(products: List<Product>) = apply { this.products = products }
        fun build() = QueryProductDetailsParams(products)
    }

    companion object {
        @JvmStatic
        fun newBuilder() = Builder()
    }
}

class QueryPurchasesParams private constructor(val productType: String) {
    class Builder internal constructor() {
        private var type = ""
        fun setProductType(type: String) = apply { this.type = type }
        fun build() = QueryPurchasesParams(type)
    }

    companion object {
        @JvmStatic
        fun newBuilder() = Builder()
    }
}

class BillingFlowParams private constructor(val productDetailsParamsList: List<ProductDetailsParams>) {
    class ProductDetailsParams private constructor(val productDetails: ProductDetails, val offerToken: String?) {
        class Builder internal constructor() {
            private var details: ProductDetails? = null
            private var offerToken: String? = null
            fun setProductDetails(details: ProductDetails) = apply { this.details = details }
            fun setOfferToken(token: String) = apply { offerToken = token }
            fun build() = ProductDetailsParams(details!!, offerToken)
        }

        companion object {
            @JvmStatic
            fun newBuilder() = Builder()
        }
    }

    class Builder internal constructor() {
        private var list = emptyList<ProductDetailsParams>()
        fun setProductDetailsParamsList(list: List<ProductDetailsParams>) = apply { this.list = list }
        fun build() = BillingFlowParams(list)
    }

    companion object {
        @JvmStatic
        fun newBuilder() = Builder()
    }
}

class AcknowledgePurchaseParams private constructor(val purchaseToken: String) {
    class Builder internal constructor() {
        private var token = ""
        fun setPurchaseToken(token: String) = apply { this.token = token }
        fun build() = AcknowledgePurchaseParams(token)
    }

    companion object {
        @JvmStatic
        fun newBuilder() = Builder()
    }
}

class ConsumeParams private constructor(val purchaseToken: String) {
    class Builder internal constructor() {
        private var token = ""
        fun setPurchaseToken(token: String) = apply { this.token = token }
        fun build() = ConsumeParams(token)
    }

    companion object {
        @JvmStatic
        fun newBuilder() = Builder()
    }
}

class ProductDetails internal constructor(
    val productId: String,
    val productType: String,
    val title: String,
    priceAmountMicros: Long,
    priceCurrencyCode: String,
) {
    /**
     * The description is just the title, where Play gives each product its own.
     */
    val description = title
    private val phase = PricingPhase(priceAmountMicros, priceCurrencyCode)
    val oneTimePurchaseOfferDetails: OneTimePurchaseOfferDetails? =
        if (productType == BillingClient.ProductType.INAPP) OneTimePurchaseOfferDetails(phase) else null
    val subscriptionOfferDetails: List<SubscriptionOfferDetails>? =
        if (productType == BillingClient.ProductType.SUBS) listOf(SubscriptionOfferDetails("offer-$productId", PricingPhases(listOf(phase)))) else null

    class PricingPhase internal constructor(val priceAmountMicros: Long, val priceCurrencyCode: String) {
        /**
         * Formatted with US conventions from the catalogue's micros, where Play sends a price
         * string already formatted for the user.
         */
        val formattedPrice: String = NumberFormat.getCurrencyInstance(Locale.US)
            .apply { currency = Currency.getInstance(priceCurrencyCode) }.format(priceAmountMicros / 1_000_000.0)
    }

    class OneTimePurchaseOfferDetails internal constructor(phase: PricingPhase) {
        val formattedPrice = phase.formattedPrice
        val priceAmountMicros = phase.priceAmountMicros
        val priceCurrencyCode = phase.priceCurrencyCode
    }

    class PricingPhases internal constructor(val pricingPhaseList: List<PricingPhase>)

    class SubscriptionOfferDetails internal constructor(val offerToken: String, val pricingPhases: PricingPhases)

    override fun toString() = "ProductDetails{productId=$productId, type=$productType, title=$title, price=${phase.formattedPrice}}"
}

class Purchase internal constructor(productId: String, val isAutoRenewing: Boolean) {
    object PurchaseState {
        const val PURCHASED = 1
        const val PENDING = 2
    }

    val products = listOf(productId)
    val purchaseToken = UUID.randomUUID().toString()
    val orderId: String? = "GPA.STANDIN-" + purchaseToken.take(8)
    val purchaseTime = System.currentTimeMillis()
    /**
     * Always PURCHASED: since enablePendingPurchases ignores its params, no PENDING purchase is
     * ever made, which Play Billing can report.
     */
    val purchaseState = PurchaseState.PURCHASED
    val developerPayload = ""
    var isAcknowledged = false
        internal set
    val originalJson: String = JSONObject().put("orderId", orderId).put("productId", productId)
        .put("purchaseTime", purchaseTime).put("purchaseState", 0).put("purchaseToken", purchaseToken).toString()
    /**
     * Empty, where Play gives a signature of originalJson that can be checked against the app's
     * public key, so signature checks fail here.
     */
    val signature = ""

    override fun toString() = "Purchase. Json: $originalJson"
}
