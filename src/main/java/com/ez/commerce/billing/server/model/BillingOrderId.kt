/*
 * Wraps one Long order id, the type carried as content by BillingOrderSubmitResponse.
 */
package com.ez.commerce.billing.server.model

internal data class BillingOrderId(
    val id: Long
)
