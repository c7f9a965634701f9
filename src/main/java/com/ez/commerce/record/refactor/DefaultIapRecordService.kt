/*
 * Implements the purchase and restore tracking interface by passing each callback straight to the
 * matching report method on the shared RecordMgrNew.instance reporter. No state is held and no
 * checks are made. Arguments keep their order, but every method that takes a Double price drops it
 * and never passes it on. Nullable values such as orderId, entrance and errorReason are handed on
 * unchanged, including when they are null.
 */
package com.ez.commerce.record.refactor

import androidx.annotation.Keep
import app.events.RecordMgrNew
import com.ez.commerce.record.IIapRecordService
import org.json.JSONException

@Keep
class DefaultIapRecordService :IIapRecordService {

    /**
     * Only productId, errorReason and entrance are reported; price is part of the interface
     * signature but is ignored.
     */
    override fun iapPurchaseFail(
        productId: String,
        errorReason: String,
        entrance: String?,
        price: Double
    ) {
        RecordMgrNew.instance.reportIapPurchaseFail(productId, errorReason, entrance)
    }

    override fun iapPurchaseRequest(productId: String, entrance: String?, price: Double) {
        RecordMgrNew.instance.reportIapPurchaseRequest(productId, entrance)
    }

    override fun iapPurchaseSuccess(
        productId: String,
        orderId: String?,
        purchaseToken: String,
        purchaseTime: Long,
        entrance: String?,
        price: Double
    ) {
        // purchaseTime (Long) and entrance are what gets reported here, not the Double price.
        RecordMgrNew.instance.reportIapPurchaseSuccess(productId, orderId, purchaseToken, purchaseTime, entrance)
    }

    /**
     * Unlike the other callbacks, productId may be null here, and it is passed on as is.
     */
    override fun iapRestoreRequest(productId: String?, entrance: String?) {
        RecordMgrNew.instance.reportIapRestoreRequest(productId, entrance)
    }

    override fun iapRestoreResult(
        productId: String,
        result: String,
        orderId: String?,
        purchaseToken: String?,
        entrance: String?,
        errorReason: String?
    ) {
        RecordMgrNew.instance.reportIapRestoreResult(
            productId,
            result,
            orderId,
            purchaseToken,
            entrance,
            errorReason
        )
    }

    /**
     * The parameter order differs from iapRestoreResult: orderId and purchaseToken come before
     * result here, and the call keeps that same order.
     */
    override fun iapRestoreValidation(
        productId: String,
        orderId: String?,
        purchaseToken: String?,
        result: String,
        entrance: String?,
        errorReason: String?
    ) {
        RecordMgrNew.instance.reportIapRestoreValidation(
            productId,
            orderId,
            purchaseToken,
            result,
            entrance,
            errorReason
        )
    }

    override fun iapValidationRequest(
        productId: String,
        orderId: String?,
        purchaseToken: String,
        entrance: String?,
        price: Double
    ) {
        RecordMgrNew.instance.reportIapValidationRequest(
            productId,
            orderId,
            purchaseToken,
            entrance
        )
    }

    /**
     * The annotation declares JSONException for Java callers. The body itself only delegates, so
     * any such exception would come from the report call.
     */
    @Throws(JSONException::class)
    override fun iapValidationResult(
        productId: String,
        orderId: String?,
        purchaseToken: String,
        result: String,
        entrance: String?,
        price: Double
    ) {
        RecordMgrNew.instance.reportIapValidationResult(
            productId,
            orderId,
            purchaseToken,
            result,
            entrance
        )
    }
}
