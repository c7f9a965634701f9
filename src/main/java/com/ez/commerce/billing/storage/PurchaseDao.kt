/*
 * Declares the Room queries on the purchases table: a replacing insert, a full read, a row count,
 * a full delete and two updates matched on purchaseToken.
 */
package com.ez.commerce.billing.storage

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query

@Dao
interface PurchaseDao {
    
    /**
     * A purchaseToken already stored is replaced, so a later save updates its row.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertPurchase(purchase: PurchaseEntity)

    @Query("SELECT * FROM purchases")
    suspend fun getAllPurchases(): List<PurchaseEntity>




    /**
     * Only the row with this purchaseToken changes, and an unknown token changes nothing; a caller
     * that omits serverOrderId writes 0 over any stored ID, and updatedAt defaults to the time of
     * each call.
     */
    @Query("UPDATE purchases SET validationStatus = :validationStatus, validationTime = :validationTime, serverOrderInfo = :serverOrderInfo, serverOrderId = :serverOrderId, updatedAt = :updatedAt WHERE purchaseToken = :purchaseToken")
    suspend fun updateValidationStatus(
        purchaseToken: String,
        validationStatus: String,
        validationTime: Long,
        serverOrderInfo: String?,
        serverOrderId: Long = 0,
        updatedAt: Long = System.currentTimeMillis()
    )


    @Query("SELECT COUNT(*) FROM purchases")
    suspend fun getPurchaseCount(): Int
    
    /**
     * Clears every row, so a following getPurchaseCount returns 0.
     */
    @Query("DELETE FROM purchases")
    suspend fun deleteAll()

    /**
     * 根据购买令牌更新确认状态
     * @param purchaseToken 购买令牌
     * @param isAcknowledged 确认状态
     * @param updatedAt 更新时间
     */
    @Query("UPDATE purchases SET isAcknowledged = :isAcknowledged, updatedAt = :updatedAt WHERE purchaseToken = :purchaseToken")
    suspend fun updateAcknowledgedStatusByToken(
        purchaseToken: String,
        isAcknowledged: Boolean,
        updatedAt: Long = System.currentTimeMillis()
    )
}
