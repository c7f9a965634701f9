/*
 * Carries product, order, purchase token, currency and price fields, where only order_id may be
 * null.
 */
package com.ez.commerce.billing.server.model

internal data class BillingOrderSubmitRequest(
    val product_id: String,
    val order_id: String? = null,
    val purchase_token: String,
    val currency: String,
    val price_amount_micros: Long
)
