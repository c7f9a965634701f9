/*
 * Holds a reply with an integer code, plus optional string content and message that default to
 * null.
 */
package com.ez.commerce.billing.server.model

internal data class BillingEncryptedResponse(
    val code: Int,
    val content: String? = null,
    val message: String? = null
)
