/*
 * Holds a reply code, an optional BillingOrderId content and an optional message.
 */
package com.ez.commerce.billing.server.model

internal data class BillingOrderSubmitResponse(
    val code: Int,
    val content: BillingOrderId? = null,
    val message: String? = null
)
