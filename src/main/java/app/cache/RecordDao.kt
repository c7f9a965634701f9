package app.cache

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import app.model.LogRecordBean

/**
 * The cache_record table; CacheRecordDao is its implementation.
 */
@Dao
interface RecordDao {

    /**
     * A null msg matches rows whose msg is NULL; a non-null msg must match exactly.
     */
    @Query(
        "SELECT * FROM cache_record WHERE status = :status AND ((:msg IS NULL AND msg IS NULL) OR (:msg IS NOT NULL AND msg = :msg)) LIMIT :limit OFFSET :offset"
    )
    suspend fun queryByStatusAndMsg(msg: String?, offset: Int, limit: Int, status: Int): List<LogRecordBean>

    @Query("SELECT COUNT(*) FROM cache_record WHERE status = :status")
    suspend fun countByStatus(status: Int): Long

    @Query("DELETE FROM cache_record WHERE status = :status")
    suspend fun deleteByStatus(status: Int): Int

    @Query("UPDATE cache_record SET status = 1 WHERE id IN (:ids)")
    suspend fun updateStatus(ids: List<Long>): Int

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insert(record: LogRecordBean): Long

    /**
     * Only rows whose msg is still NULL are changed.
     */
    @Query("UPDATE cache_record SET msg = :msg WHERE id IN (:ids) AND (msg IS NULL)")
    suspend fun updateMsg(ids: ArrayList<Long>, msg: String?): Int

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertAll(records: List<LogRecordBean>)

}
