/*
 * Holds a reply code, an optional integer content and an optional message, both defaulting to
 * null.
 */
package com.ez.commerce.billing.server.model

internal data class BillingOrderStatusResponse(
    val code: Int,
    val content: Int? = null,
    val message: String? = null
)
