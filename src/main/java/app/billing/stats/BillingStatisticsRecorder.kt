/*
 * Reports each billing stage (purchase, backend validation, restore and billing initialization) by
 * writing a debug log line and then forwarding the event to up to two optional recording services
 * on EzCommerceSdk. The methods keep no state and do not depend on one another. The only shared
 * state is the SDK's service references, each reached through a safe call, so an unset service
 * just skips that sink. Purchase, validation and restore events go both to
 * billingStatisticsRecordService.record, under a fixed event key with entrance as from and the
 * product as id, and to a matching typed iapRecordService method. The two initialization events go
 * only to record.
 */
package app.billing.stats

import com.ez.commerce.EzCommerceSdk
import com.ez.commerce.utils.LogUtil
import org.json.JSONException

/**
 * 统一的计费统计记录辅助类
 * 用于在支付流程各个阶段记录统计数据
 */
public object BillingStatisticsRecorder {
    /**
     * 记录购买请求事件
     */
    public fun recordPurchaseRequest(productId: String, entrance: String?, price: Double) {
        // Logs before either service call, so the line appears even when both services are unset.
        LogUtil.d("BillingStatistics", "recordPurchaseRequest: productId=$productId, entrance=$entrance, price=$price")

        // Generic sink: only key, from and id are set here, and the other record arguments fall
        // back to their defaults.
        EzCommerceSdk.billingStatisticsRecordService?.record(
            key = "iap_purchase_request",
            from = entrance,
            id = productId
        )

        // The typed sink receives price, which the generic record call never carries.
        EzCommerceSdk.iapRecordService?.iapPurchaseRequest(
            productId = productId,
            entrance = entrance,
            price = price
        )
    }

    /**
     * 记录购买成功事件
     */
    public fun recordPurchaseSuccess(
        productId: String,
        orderId: String?,
        purchaseToken: String,
        purchaseTime: Long,
        entrance: String?,
        price: Double,
    ) {
        LogUtil.d("BillingStatistics", "recordPurchaseSuccess: productId=$productId, orderId=$orderId")

        // A null orderId is sent as an empty string. The purchase time travels in the result field
        // as its decimal text, so 1234 becomes "1234".
        EzCommerceSdk.billingStatisticsRecordService?.record(
            key = "iap_purchase_success",
            from = entrance,
            id = productId,
            orderId = orderId ?: "",
            purchaseToken = purchaseToken,
            result = purchaseTime.toString()
        )

        // The typed call gets orderId unchanged, so it may see null where record saw an empty
        // string.
        EzCommerceSdk.iapRecordService?.iapPurchaseSuccess(
            productId = productId,
            orderId = orderId,
            purchaseToken = purchaseToken,
            purchaseTime = purchaseTime,
            entrance = entrance,
            price = price
        )
    }

    /**
     * 记录购买失败事件
     */
    public fun recordPurchaseFail(
        productId: String,
        errorReason: String,
        entrance: String?,
        price: Double,
    ) {
        LogUtil.d("BillingStatistics", "recordPurchaseFail: productId=$productId, errorReason=$errorReason")

        // The failure reason goes in the result field. No order or token is passed for a failed
        // purchase.
        EzCommerceSdk.billingStatisticsRecordService?.record(
            key = "iap_purchase_fail",
            from = entrance,
            id = productId,
            result = errorReason
        )

        EzCommerceSdk.iapRecordService?.iapPurchaseFail(
            productId = productId,
            errorReason = errorReason,
            entrance = entrance,
            price = price
        )
    }

    /**
     * 记录后端验证请求事件
     */
    public fun recordValidationRequest(
        productId: String,
        orderId: String?,
        purchaseToken: String,
        entrance: String?,
        price: Double,
    ) {
        LogUtil.d("BillingStatistics", "recordValidationRequest: productId=$productId, orderId=$orderId, entrance=$entrance, price=$price")

        EzCommerceSdk.billingStatisticsRecordService?.record(
            key = "iap_validation_request",
            from = entrance,
            id = productId,
            orderId = orderId ?: "",
            purchaseToken = purchaseToken
        )

        EzCommerceSdk.iapRecordService?.iapValidationRequest(
            productId = productId,
            orderId = orderId,
            purchaseToken = purchaseToken,
            entrance = entrance,
            price = price
        )
    }

    /**
     * 记录后端验证结果事件
     */
    @Throws(JSONException::class)
    public fun recordValidationResult(
        productId: String,
        orderId: String?,
        purchaseToken: String,
        result: String,
        entrance: String?,
        price: Double,
    ) {
        LogUtil.d("BillingStatistics", "recordValidationResult: productId=$productId, orderId=$orderId, result=$result")

        // The validation outcome string is forwarded verbatim to both sinks.
        EzCommerceSdk.billingStatisticsRecordService?.record(
            key = "iap_validation_result",
            from = entrance,
            id = productId,
            orderId = orderId ?: "",
            purchaseToken = purchaseToken,
            result = result
        )

        EzCommerceSdk.iapRecordService?.iapValidationResult(
            productId = productId,
            orderId = orderId,
            purchaseToken = purchaseToken,
            result = result,
            entrance = entrance,
            price = price
        )
    }

    /**
     * 记录恢复请求事件
     */
    public fun recordRestoreRequest(productId: String?, entrance: String?) {
        LogUtil.d("BillingStatistics", "recordRestoreRequest: productId=$productId, entrance=$entrance")

        // productId is nullable here, unlike in the other restore methods, and is passed to both
        // sinks as is.
        EzCommerceSdk.billingStatisticsRecordService?.record(
            key = "iap_restore_request",
            from = entrance,
            id = productId
        )

        EzCommerceSdk.iapRecordService?.iapRestoreRequest(
            productId = productId,
            entrance = entrance
        )
    }

    /**
     * 记录恢复成功事件
     */
    public fun recordRestoreSuccess(
        productId: String,
        orderId: String?,
        purchaseToken: String?,
        entrance: String?,
    ) {
        LogUtil.d("BillingStatistics", "recordRestoreSuccess: productId=$productId, orderId=$orderId")

        // Unlike the purchase and validation methods, orderId is passed without the empty-string
        // fallback, so record may receive null, as it may for purchaseToken.
        EzCommerceSdk.billingStatisticsRecordService?.record(
            key = "iap_restore_success",
            from = entrance,
            id = productId,
            orderId = orderId,
            purchaseToken = purchaseToken
        )

        // All restore outcomes share iapRestoreResult and are told apart by the result string
        // "success", "fail" or "null".
        EzCommerceSdk.iapRecordService?.iapRestoreResult(
            productId = productId,
            result = "success",
            orderId = orderId,
            purchaseToken = purchaseToken,
            entrance = entrance,
            errorReason = null
        )
    }

    /**
     * 记录恢复失败事件
     */
    public fun recordRestoreFail(
        productId: String,
        errorReason: String,
        entrance: String?,
    ) {
        LogUtil.d("BillingStatistics", "recordRestoreFail: productId=$productId, errorReason=$errorReason")

        EzCommerceSdk.billingStatisticsRecordService?.record(
            key = "iap_restore_fail",
            from = entrance,
            id = productId,
            result = errorReason
        )

        EzCommerceSdk.iapRecordService?.iapRestoreResult(
            productId = productId,
            result = "fail",
            orderId = null,
            purchaseToken = null,
            entrance = entrance,
            errorReason = errorReason
        )

        // A failed restore is reported twice to the typed sink: once as a restore result and once
        // as a failed restore validation. Both calls carry the same reason and no order or token.
        EzCommerceSdk.iapRecordService?.iapRestoreValidation(
            productId = productId,
            orderId = null,
            purchaseToken = null,
            result = "fail",
            entrance = entrance,
            errorReason = errorReason
        )
    }

    /**
     * 记录恢复无结果事件
     * 恢复购买时没有找到任何有效的购买记录
     */
    public fun recordRestoreNone(productId: String, entrance: String?) {
        LogUtil.d("BillingStatistics", "recordRestoreNone: productId=$productId")

        EzCommerceSdk.billingStatisticsRecordService?.record(
            key = "iap_restore_none",
            from = entrance,
            id = productId
        )

        // The result is the four-letter string "null", not a null reference, which separates an
        // empty restore from success and failure.
        EzCommerceSdk.iapRecordService?.iapRestoreResult(
            productId = productId,
            result = "null",
            orderId = null,
            purchaseToken = null,
            entrance = entrance,
            errorReason = null
        )
    }

    /**
     * 记录计费初始化失败事件（耗时与首次启动标记）
     */
    fun recordBillingInitializeFail(result: String) {
        // Falls back to an empty string when billingDataService is unset, so record always gets a
        // non-null value.
        val isFirstLaunch = EzCommerceSdk.billingDataService?.getRecordRemark2FirstStart() ?: ""
        val duration = EzCommerceSdk.intervalFromAppStart

        LogUtil.d("BillingStatistics", "recordBillingInitializeFail: duration=$duration, isFirstLaunch=$isFirstLaunch")

        // Initialization events reuse the purchase fields. id holds the interval as text (850
        // becomes "850"), orderId holds the first-start value and purchaseToken holds the failure
        // result. No entrance is sent, and iapRecordService is not called.
        EzCommerceSdk.billingStatisticsRecordService?.record(
            key = "start_billing_initialize_fail",
            id = duration.toString(),
            orderId = isFirstLaunch,
            purchaseToken = result
        )
    }

    /**
     * 记录计费初始化完成事件（耗时与首次启动标记）
     */
    fun recordBillingInitializeFinish() {
        val isFirstLaunch = EzCommerceSdk.billingDataService?.getRecordRemark2FirstStart() ?: ""
        val duration = EzCommerceSdk.intervalFromAppStart

        LogUtil.d("BillingStatistics", "recordBillingInitializeFinish: duration=$duration, isFirstLaunch=$isFirstLaunch")

        // Same field layout as the failure event, but with no result in purchaseToken.
        EzCommerceSdk.billingStatisticsRecordService?.record(
            key = "start_billing_initialize_finish",
            id = duration.toString(),
            orderId = isFirstLaunch
        )
    }
}
