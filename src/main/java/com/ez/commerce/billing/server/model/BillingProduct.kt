/*
 * Wraps a single product identifier string.
 */
package com.ez.commerce.billing.server.model

internal data class BillingProduct(
    val productId: String
)
