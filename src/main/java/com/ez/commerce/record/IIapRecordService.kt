/*
 * Contract for recording each stage of an in-app purchase: the request, success or failure, server
 * validation and its result, and a restore with its validation and result. Order ids may be null
 * in every call, and restore calls also accept a null purchase token and error reason. @Keep stops
 * code shrinking from removing or renaming the interface.
 */
package com.ez.commerce.record

import androidx.annotation.Keep
import org.json.JSONException

@Keep
interface IIapRecordService {

    fun iapPurchaseRequest(productId: String, entrance: String?, price: Double)
    fun iapPurchaseSuccess(
        productId: String,
        orderId: String?,
        purchaseToken: String,
        purchaseTime: Long,
        entrance: String?,
        price: Double,
    )

    fun iapPurchaseFail(productId: String, errorReason: String, entrance: String?, price: Double)

    fun iapValidationRequest(
        productId: String,
        orderId: String?,
        purchaseToken: String,
        entrance: String?,
        price: Double,
    )

    /**
     * The only method declaring JSONException, which Java callers must then handle.
     */
    @Throws(JSONException::class)
    fun iapValidationResult(
        productId: String,
        orderId: String?,
        purchaseToken: String,
        result: String,
        entrance: String?,
        price: Double,
    )

    /**
     * The only method where productId may be null.
     */
    fun iapRestoreRequest(productId: String?, entrance: String?)
    fun iapRestoreValidation(
        productId: String,
        orderId: String?,
        purchaseToken: String?,
        result: String,
        entrance: String?,
        errorReason: String?,
    )

    fun iapRestoreResult(
        productId: String,
        result: String,
        orderId: String?,
        purchaseToken: String?,
        entrance: String?,
        errorReason: String?,
    )
}
