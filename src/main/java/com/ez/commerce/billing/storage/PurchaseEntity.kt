/*
 * Defines one row of the purchases table, keyed by purchaseToken, and builds rows from
 * PurchaseInfo. fromPurchaseInfo copies each field across one to one, except that validationStatus
 * is stored by its name string. createdAt and updatedAt are not copied, so they take the moment
 * the entity is built.
 */
package com.ez.commerce.billing.storage

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.PrimaryKey
import com.ez.commerce.api.PurchaseInfo

/**
 * Because purchaseToken is the primary key, saving the same token again through insertPurchase
 * replaces the whole row, createdAt included, with the newly built values.
 */
@Entity(tableName = "purchases")
data class PurchaseEntity(
    @PrimaryKey @ColumnInfo val purchaseToken: String,
    @ColumnInfo val serverOrderId: Long = 0, // 服务器订单ID
    @ColumnInfo val orderId: String? = null,
    @ColumnInfo val productId: String,
    @ColumnInfo val purchaseTime: Long,
    @ColumnInfo val purchaseState: Int,
    @ColumnInfo val developerPayload: String? = null,
    @ColumnInfo val originalJson: String? = null,
    @ColumnInfo val signature: String? = null,
    @ColumnInfo val isAcknowledged: Boolean = false,
    @ColumnInfo val isAutoRenewing: Boolean = false,
    @ColumnInfo val validationStatus: String = "PENDING",
    @ColumnInfo val validationTime: Long = 0,
    @ColumnInfo val serverOrderInfo: String? = null, // 服务器订单信息
    @ColumnInfo val createdAt: Long = System.currentTimeMillis(),
    @ColumnInfo val updatedAt: Long = System.currentTimeMillis()
) {
    companion object {
        /**
         * Convert PurchaseInfo to PurchaseEntity
         */
        fun fromPurchaseInfo(purchaseInfo: PurchaseInfo): PurchaseEntity {
            // A fresh entity built here has validationStatus set from the PurchaseInfo rather than
            // the "PENDING" default, so a saved row keeps whatever status the caller already
            // holds.
            return PurchaseEntity(
                purchaseToken = purchaseInfo.purchaseToken,
                serverOrderId = purchaseInfo.serverOrderId,
                orderId = purchaseInfo.orderId,
                productId = purchaseInfo.productId,
                purchaseTime = purchaseInfo.purchaseTime,
                purchaseState = purchaseInfo.purchaseState,
                developerPayload = purchaseInfo.developerPayload,
                originalJson = purchaseInfo.originalJson,
                signature = purchaseInfo.signature,
                isAcknowledged = purchaseInfo.isAcknowledged,
                isAutoRenewing = purchaseInfo.isAutoRenewing,
                validationStatus = purchaseInfo.validationStatus.name,
                validationTime = purchaseInfo.validationTime,
                serverOrderInfo = purchaseInfo.serverOrderInfo
            )
        }
    }
}
