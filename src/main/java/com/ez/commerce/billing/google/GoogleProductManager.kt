/*
 * Loads Play product details for a list of IDs and keeps each as a ProductInfo in an in-memory
 * cache keyed by product ID, which the getters read. queryProducts checks the input and the
 * connection, then in a coroutine splits the IDs into cached and uncached, fetches only the
 * uncached ones through GoogleBillingClient, converts each with buildProductInfo, stores it, and
 * reports cached and fetched products together through the callback. A querying flag allows one
 * fetch at a time; a call made meanwhile succeeds only if every requested ID is already cached.
 * Nothing here removes cache entries, so getProductInfo returns null for an ID until a query has
 * stored it.
 */
package com.ez.commerce.billing.google

import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.ProductDetails
import com.ez.commerce.api.BillingCallback
import com.ez.commerce.api.BillingProductInfo
import com.ez.commerce.api.ProductInfo
import com.ez.commerce.utils.LogUtil
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

/**
 * The private constructor means instances come only from getInstance.
 */
class GoogleProductManager private constructor() {

    private val TAG = "GoogleProductManager"

    private val billingClient = GoogleBillingClient.getInstance()

    /**
     * SupervisorJob keeps one failed query from cancelling the scope for later ones; callbacks
     * from the launched block run on the main thread, while the early-failure callbacks run on the
     * caller's thread.
     */
    private val scope = CoroutineScope(Dispatchers.Main + SupervisorJob())

    /**
     * Written only by queryProducts, after a successful fetch.
     */
    private val productCache = mutableMapOf<String, ProductInfo>()

    /**
     * Cleared in the finally block, so a failed fetch does not block later queries.
     */
    @Volatile
    private var querying = false

    companion object {
        @Volatile
        private var instance: GoogleProductManager? = null

        fun getInstance(): GoogleProductManager {
            // Double-checked locking: the volatile read skips the lock once the instance exists,
            // and the second check inside the lock stops two threads from each creating one.
            return instance ?: synchronized(this) {
                instance ?: GoogleProductManager().also { instance = it }
            }
        }
    }

    /**
     * Price fields keep their empty or zero defaults when there is no offer, the product type is
     * unknown, or reading the offer throws, so a product is still returned.
     */
    private fun buildProductInfo(details: ProductDetails): ProductInfo {
        var priceStr = ""
        var priceAmount = 0L
        var currencyCode = ""

        try {
            when (details.productType) {
                BillingClient.ProductType.INAPP -> {
                    val offer = details.oneTimePurchaseOfferDetails
                    if (offer != null) {
                        priceStr = offer.formattedPrice ?: ""
                        // Amounts are in micros, so 1990000 means 1.99 in the product's currency.
                        priceAmount = offer.priceAmountMicros
                        currencyCode = offer.priceCurrencyCode ?: ""
                    }
                }
                BillingClient.ProductType.SUBS -> {
                    // This inner catch logs a subscription failure on its own and leaves the empty
                    // price in place.
                    try {
                        val subOffers = details.subscriptionOfferDetails
                        if (!subOffers.isNullOrEmpty()) {
                            // A subscription's price comes from the first pricing phase of its
                            // first offer.
                            val pricingPhases = subOffers[0].pricingPhases.pricingPhaseList
                            if (pricingPhases.isNotEmpty()) {
                                val basePhase = pricingPhases[0]
                                priceStr = basePhase.formattedPrice ?: ""
                                priceAmount = basePhase.priceAmountMicros
                                currencyCode = basePhase.priceCurrencyCode ?: ""
                            }
                        }
                    } catch (e: Exception) {
                        LogUtil.e(TAG, "Failed to get subscription offer details", e)
                    }
                }
                else -> {
                    LogUtil.w(TAG, "Unknown product type: ${details.productType}")
                }
            }
        } catch (e: Exception) {
            LogUtil.e(TAG, "Failed to get product offer details", e)
        }

        return ProductInfo(
            productId = details.productId,
            productType = details.productType,
            title = details.title,
            description = details.description,
            price = priceStr,
            priceAmountMicros = priceAmount,
            priceCurrencyCode = currencyCode,
            originalJson = details.toString()
        )
    }

    fun getProductInfo(productId: String): ProductInfo? {
        return productCache[productId]
    }

    fun getProductPrice(productId: String): String {
        // Gives "" both when the product is not cached and when its price could not be read.
        return getProductInfo(productId)?.price ?: ""
    }

    fun queryProducts(
        productIds: List<BillingProductInfo>,
        callback: BillingCallback.IProductQueryCallback
    ) {
        if (productIds.isEmpty()) {
            LogUtil.e(TAG, "queryProducts: productIds is empty")
            // The failure codes used here have matching entries in BillingErrorMapper.
            callback.onQueryFailed(-10004, "Product IDs is empty")
            return
        }

        if (!billingClient.isConnected()) {
            LogUtil.e(TAG, "queryProducts: BillingClient is not connected")
            callback.onQueryFailed(-10002, "BillingClient is not connected")
            return
        }

        // Example: while a fetch runs, asking for [a, b] with only a cached gives 1 cached against
        // 2 requested, so the call fails instead of returning a partial list.
        if (querying) {
            LogUtil.w(TAG, "queryProducts: Already querying, skip duplicate request")
            val cachedProducts = productIds
                .mapNotNull { productCache[it.productId] }
                .toMutableList()

            if (cachedProducts.isNotEmpty() && cachedProducts.size == productIds.size) {
                LogUtil.d(TAG, "queryProducts: Returning cached products while querying: ${cachedProducts.size} products")
                callback.onQuerySuccess(cachedProducts)
            } else {
                callback.onQueryFailed(
                    -10007,
                    "Query is in progress, please wait"
                )
            }
            return
        }

        // Set before launching, so a call that arrives before the coroutine starts already sees
        // the fetch in progress.
        querying = true
        scope.launch {
            try {
                val result = mutableListOf<ProductInfo>()
                val uncachedIds = mutableListOf<String>()

                // Cached products come first and fetched ones are appended, so for [a, b, c] with
                // only b cached the result order is b, a, c.
                for (product in productIds) {
                    val cached = productCache[product.productId]
                    if (cached != null) {
                        result.add(cached)
                        LogUtil.d(TAG, "Using cached product: $product")
                    } else {
                        uncachedIds.add(product.productId)
                    }
                }

                if (uncachedIds.isNotEmpty()) {
                    val productDetails =
                        billingClient.queryProductDetailsMixed(uncachedIds.toList(), uncachedIds.toList())

                    // IDs that the library does not return are left out without a failure, so the
                    // success list can be shorter than the request.
                    val newProducts = productDetails.map { details ->
                        val productInfo = buildProductInfo(details)
                        productCache[details.productId] = productInfo
                        productInfo
                    }

                    val allProducts = result + newProducts

                    LogUtil.d(
                        TAG,
                        "Query products success: ${allProducts.size} products (${result.size} from cache, ${newProducts.size} from network)"
                    )
                    callback.onQuerySuccess(allProducts)
                } else {
                    LogUtil.d(TAG, "All products found in cache: ${result.size} products")
                    callback.onQuerySuccess(result)
                }
            } catch (e: Exception) {
                LogUtil.e(TAG, "queryProducts error", e)
                // Any exception from the fetch or the conversion is reported with the exception's
                // message, or "Unknown error" when it has none.
                callback.onQueryFailed(
                    -10007,
                    e.message ?: "Unknown error"
                )
            } finally {
                querying = false
            }
        }
    }

}
