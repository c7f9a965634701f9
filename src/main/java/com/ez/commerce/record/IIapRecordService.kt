package com.ez.commerce.record

import androidx.annotation.Keep
import org.json.JSONException

@Keep
interface IIapRecordService {

    fun iapPurchaseRequest(productId: String, sid: String?, price: Double)
    /**
     * price is a Long here, while the other methods pass amounts as Double.
     */
    fun iapPurchaseSuccess(
        productId: String,
        orderId: String?,
        type: String,
        price: Long,
        productType: String?,
        p: Double,
    )

    fun iapPurchaseFail(productId: String, code: String, msg: String?, p: Double)

    fun iapValidationRequest(
        productId: String,
        orderId: String?,
        type: String,
        sid: String?,
        p: Double,
    )

    /**
     * Callers must handle JSONException from this method.
     */
    @Throws(JSONException::class)
    fun iapValidationResult(
        productId: String,
        sid: String?,
        s: String,
        msg: String,
        orderId: String?,
        p: Double,
    )

    fun iapRestoreRequest(productId: String?, sid: String?)
    fun iapRestoreValidation(
        productId: String,
        sid: String?,
        s: String?,
        msg: String,
        orderId: String?,
        rs: String?,
    )

    fun iapRestoreResult(
        productId: String,
        sid: String,
        msg: String?,
        type: String?,
        ad1: String?,
        ad2: String?,
    )
}
