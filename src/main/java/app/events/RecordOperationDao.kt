/*
 * Room DAO for the PendingRecordOperations table, with every query filtered by platformKey.
 */
package app.events

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.Query
import androidx.room.Update

@Dao
interface RecordOperationDao {
    /**
     * Sorting by ascending id keeps OFFSET paging in order. For example, offset 20 and limit 10
     * return the 21st to 30th matching rows.
     */
    @Query("SELECT * FROM PendingRecordOperations WHERE platformKey = :platformKey AND status = :status ORDER BY id ASC LIMIT :limit OFFSET :offset")
    suspend fun queryPendingOperations(
        platformKey: String,
        status: Int,
        offset: Int,
        limit: Int
    ): List<PendingRecordOperations>

    @Insert
    suspend fun insertOperation(operation: PendingRecordOperations)

    @Update
    suspend fun updateOperations(operations: List<PendingRecordOperations>)

    @Query("DELETE FROM PendingRecordOperations WHERE platformKey = :platformKey")
    suspend fun deleteByPlatform(platformKey: String)

    @Query("SELECT COUNT(*) FROM PendingRecordOperations WHERE platformKey = :platformKey AND status = :status")
    suspend fun countByStatus(platformKey: String, status: Int): Int
}
