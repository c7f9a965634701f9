package app.cache

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.Query
import app.model.LogRecordBean

@Dao
interface RecordDao {

    /**
     * A null msg returns every row except 'progress'; a non-null msg must match exactly. Ordering
     * by bagId keeps offset paging stable.
     */
    @Query(
        "SELECT * FROM record WHERE ((:msg IS NULL AND msg != 'progress') OR (:msg IS NOT NULL AND msg = :msg)) AND isUploaded = :isUploaded ORDER BY bagId ASC LIMIT :limit OFFSET :offset"
    )
    suspend fun queryRecordsByMsg(msg: String?, offset: Int, limit: Int, isUploaded: Int): MutableList<LogRecordBean>

    @Query("SELECT COUNT(*) FROM record WHERE isUploaded = :isUploaded ")
    suspend fun countByStatus(isUploaded: Int): Long

    @Query("DELETE FROM record WHERE isUploaded = :isUploaded")
    suspend fun deleteByStatus(isUploaded: Int): Int

    @Query("UPDATE record SET isUploaded = 1 WHERE bagId IN (:ids)")
    suspend fun updateUploadedByIds(ids: MutableList<Long>): Int

    @Insert
    suspend fun insert2(record: LogRecordBean): Long

    /**
     * Marks rows as failed (-1) and writes errorMsg into the eventTime column.
     */
    @Query("UPDATE record SET isUploaded = -1, eventTime = :errorMsg WHERE bagId IN (:ids)")
    suspend fun updateStatusByIds(ids: ArrayList<Long>, errorMsg: String)

    @Insert
    suspend fun insertAll(records: MutableList<LogRecordBean>)

}
