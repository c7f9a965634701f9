/*
 * Turns an integer billing response code into a readable description and a constant-style name,
 * and joins them with an optional debug message into a multi-line error report. Both lookup maps
 * hold the same keys: the Play Billing library's response codes plus the app's own negative codes,
 * such as those GoogleProductManager passes to its query callbacks. Each lookup falls back to text
 * that contains the raw code, so an unmapped code still yields a report instead of failing.
 * describeResult hands a BillingResult to buildErrorMessage, which calls both lookups.
 */
package com.ez.commerce.billing.google

import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingResult

object BillingErrorMapper {

    /**
     * Keys must stay in step with namesByCode; a code added to only one map gets a real name with
     * a fallback description, or the reverse.
     */
    private val messagesByCode = mapOf(
        BillingClient.BillingResponseCode.OK to "Success.",
        BillingClient.BillingResponseCode.USER_CANCELED to "Transaction was canceled by the user.",
        BillingClient.BillingResponseCode.SERVICE_UNAVAILABLE to "The service is currently unavailable.",
        BillingClient.BillingResponseCode.BILLING_UNAVAILABLE to "A user billing error occurred during processing.",
        BillingClient.BillingResponseCode.ITEM_UNAVAILABLE to "The requested product is not available for purchase.",
        BillingClient.BillingResponseCode.DEVELOPER_ERROR to "Error resulting from incorrect usage of the API.",
        BillingClient.BillingResponseCode.ERROR to "Fatal error during the API action.",
        BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED to "The purchase failed because the item is already owned.",
        BillingClient.BillingResponseCode.ITEM_NOT_OWNED to "Requested action on the item failed since it is not owned by the user.",
        BillingClient.BillingResponseCode.NETWORK_ERROR to "A network error occurred during the operation.",

        // -1: Not connected to the Play Store service.
        BillingClient.BillingResponseCode.SERVICE_DISCONNECTED to "The app is not connected to the Play Store service via the Google Play Billing Library.",
        // -3: Deprecated, replaced by SERVICE_UNAVAILABLE.
        BillingClient.BillingResponseCode.SERVICE_TIMEOUT to "This field is deprecated. See SERVICE_UNAVAILABLE which will be used instead of this code.",
        // -2: If a feature isn't supported.
        BillingClient.BillingResponseCode.FEATURE_NOT_SUPPORTED to "The requested feature is not supported by the Play Store on the current device.",

        -10001 to "BillingManager not initialized.",
        -10002 to "BillingClient is not connected.",
        -10003 to "ProductDetails not found.",
        -10004 to "Product IDs is empty.",
        -10005 to "URL is empty.",
        -10006 to "Unknown error.",
        -10007 to "Exception error.",
        -11001 to "Validation failed.",
    )

    /**
     * Names mirror the keys of messagesByCode, so a report shows the code, its name and its
     * description for the same entry.
     */
    private val namesByCode = mapOf(
        BillingClient.BillingResponseCode.OK to "OK",
        BillingClient.BillingResponseCode.USER_CANCELED to "USER_CANCELED",
        BillingClient.BillingResponseCode.SERVICE_UNAVAILABLE to "SERVICE_UNAVAILABLE",
        BillingClient.BillingResponseCode.BILLING_UNAVAILABLE to "BILLING_UNAVAILABLE",
        BillingClient.BillingResponseCode.ITEM_UNAVAILABLE to "ITEM_UNAVAILABLE",
        BillingClient.BillingResponseCode.DEVELOPER_ERROR to "DEVELOPER_ERROR",
        BillingClient.BillingResponseCode.ERROR to "ERROR",
        BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED to "ITEM_ALREADY_OWNED",
        BillingClient.BillingResponseCode.ITEM_NOT_OWNED to "ITEM_NOT_OWNED",
        BillingClient.BillingResponseCode.NETWORK_ERROR to "NETWORK_ERROR",
        BillingClient.BillingResponseCode.SERVICE_DISCONNECTED to "SERVICE_DISCONNECTED",
        BillingClient.BillingResponseCode.SERVICE_TIMEOUT to "SERVICE_TIMEOUT",
        BillingClient.BillingResponseCode.FEATURE_NOT_SUPPORTED to "FEATURE_NOT_SUPPORTED",
        -10001 to "BILLING_MANAGER_NOT_INITIALIZED",
        -10002 to "BILLING_CLIENT_NOT_CONNECTED",
        -10003 to "PRODUCT_DETAILS_NOT_FOUND",
        -10004 to "PRODUCT_IDS_EMPTY",
        -10005 to "URL_EMPTY",
        -10006 to "UNKNOWN_ERROR",
        -10007 to "EXCEPTION_ERROR",
        -11001 to "VALIDATION_FAILED",
    )

    fun getDescription(code: Int): String {
        // Unmapped codes do not throw; getDescription(999) returns "Unknown error code: 999".
        return messagesByCode[code] ?: "Unknown error code: $code"
    }

    fun getConstantName(code: Int): String {
        // Unmapped codes give a name like "UNKNOWN(999)", so the raw number stays visible in the
        // report.
        return namesByCode[code] ?: "UNKNOWN($code)"
    }


    /**
     * Example: code -10002 with a null debug message gives "Error Code: -10002
     * (BILLING_CLIENT_NOT_CONNECTED)" and, on a second line, "Description: BillingClient is not
     * connected.".
     */
    fun buildErrorMessage(code: Int, debugMessage: String?): String {
        val name = getConstantName(code)
        val description = getDescription(code)
        return buildString {
            append("Error Code: $code ($name)\n")
            append("Description: $description")
            // A null, empty or whitespace-only debug message adds no line, so the report never
            // ends with an empty "Debug Message:" line.
            if (!debugMessage.isNullOrBlank()) {
                append("\nDebug Message: $debugMessage")
            }
        }
    }

    fun describeResult(billingResult: BillingResult): String {
        // Uses the result's response code and debug message, so library results and the app's own
        // codes share one report format.
        return buildErrorMessage(billingResult.responseCode, billingResult.debugMessage)
    }
}
