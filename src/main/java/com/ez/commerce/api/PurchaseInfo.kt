/*
 * Holds one store purchase together with what the server side fills in later. The server order id,
 * validation status, validation time and server order info are var, so they can change in place;
 * the rest is fixed at creation.
 */
package com.ez.commerce.api

/**
 * 购买信息
 */
data class PurchaseInfo(
    var serverOrderId: Long = 0L,
    val orderId: String?,
    val purchaseToken: String,
    val productId: String,
    val purchaseTime: Long,
    val purchaseState: Int,
    val developerPayload: String?,
    val originalJson: String?,
    val signature: String?,
    val isAcknowledged: Boolean,
    val isAutoRenewing: Boolean,
    var validationStatus: ValidationStatus = ValidationStatus.PENDING,
    var validationTime: Long = 0L,
    var serverOrderInfo: String? = null,
) {
    /**
     * 服务端验证状态
     */
    enum class ValidationStatus {
        /**
         * A new PurchaseInfo starts in PENDING unless the caller passes another status.
         */
        PENDING,
        VALIDATING,
        VALID,
        FAILED
    }
}
