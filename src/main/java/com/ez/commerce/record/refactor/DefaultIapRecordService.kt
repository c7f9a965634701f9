package com.ez.commerce.record.refactor

import androidx.annotation.Keep
import app.events.RecordMgrNew
import com.ez.commerce.record.IIapRecordService
import org.json.JSONException

@Keep
class DefaultIapRecordService :IIapRecordService {

    override fun iapPurchaseFail(
        productId: String,
        errorReason: String,
        orderId: String?,
        price: Double
    ) {
        RecordMgrNew.instance.reportIapPurchaseFail(productId, errorReason, orderId)
    }

    override fun iapPurchaseRequest(productId: String, orderId: String?, productPrice: Double) {
        RecordMgrNew.instance.reportIapPurchaseRequest(productId, orderId)
    }

    override fun iapPurchaseSuccess(
        productId: String,
        orderId: String?,
        purchaseToken: String,
        productPrice: Long,
        currency: String?,
        price: Double
    ) {
        // productPrice (Long) and currency are what gets reported here, not the Double price.
        RecordMgrNew.instance.reportIapPurchaseSuccess(productId, orderId, purchaseToken, productPrice, currency)
    }

    override fun iapRestoreRequest(productId: String?, transactionId: String?) {
        RecordMgrNew.instance.reportIapRestoreRequest(productId, transactionId)
    }

    override fun iapRestoreResult(
        productId: String,
        result: String,
        purchaseToken: String?,
        originalTxnId: String?,
        transactionId: String?,
        storeProductId: String?
    ) {
        RecordMgrNew.instance.reportIapRestoreResult(
            productId,
            result,
            purchaseToken,
            originalTxnId,
            transactionId,
            storeProductId
        )
    }

    override fun iapRestoreValidation(
        productId: String,
        orderId: String?,
        purchaseToken: String?,
        result: String,
        originalTxnId: String?,
        storeProductId: String?
    ) {
        RecordMgrNew.instance.reportIapRestoreValidation(
            productId,
            orderId,
            purchaseToken,
            result,
            originalTxnId,
            storeProductId
        )
    }

    override fun iapValidationRequest(
        productId: String,
        orderId: String?,
        purchaseToken: String,
        storeProductId: String?,
        price: Double
    ) {
        RecordMgrNew.instance.reportIapValidationRequest(
            productId,
            orderId,
            purchaseToken,
            storeProductId
        )
    }

    @Throws(JSONException::class)
    override fun iapValidationResult(
        productId: String,
        orderId: String?,
        purchaseToken: String,
        result: String,
        storeProductId: String?,
        price: Double
    ) {
        RecordMgrNew.instance.reportIapValidationResult(
            productId,
            orderId,
            purchaseToken,
            result,
            storeProductId
        )
    }
}
