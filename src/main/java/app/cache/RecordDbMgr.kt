/*
 * Gives RecordMgr coroutine access to the cache_record table through the DAO lock, turning
 * exceptions into fallback values. Rows move from status 0 to status 1 when uploaded and are then
 * deleted, and failed rows are relabelled by msg, so paging always reads from offset 0.
 */
package app.cache

import app.model.LogRecordBean
import com.ez.commerce.EzCommerceDatabase
import com.ez.commerce.utils.LogUtil

/**
 * RecordMgr's access to the cache_record table. Every call goes through the DAO's lock; a failed
 * call is logged and answers false, 0, null or an empty result, so the caller keeps its flow.
 */
class RecordDbMgr(private val isDebug: Boolean) {

    /**
     * False means nothing can be assumed about which rows were written.
     */
    suspend fun insertAll(list: List<LogRecordBean>): Boolean = try {
        EzCommerceDatabase.withCacheRecordDaoLock { it.insertAll(list) }
        true
    } catch (e: Exception) {
        LogUtil.e(TAG, "insertAll error ${e.message}", e)
        false
    }

    /**
     * Returns the new row id, or -1 when the insert failed.
     */
    suspend fun insert(bean: LogRecordBean): Long = try {
        EzCommerceDatabase.withCacheRecordDaoLock { it.insert(bean) }
    } catch (e: Exception) {
        LogUtil.e(TAG, "insert error ${e.message}", e)
        -1L
    }

    /**
     * One page of rows not yet uploaded (status 0) with this msg. Uploaded rows are deleted and
     * failed rows relabelled, so the next page always starts at offset 0.
     */
    suspend fun queryByMsg(msg: String?): List<LogRecordBean>? = try {
        // Example: with 30 pending rows of this msg, the first call returns 25. Once those are
        // deleted or relabelled, the next call returns the remaining 5.
        EzCommerceDatabase.withCacheRecordDaoLock { it.queryByStatusAndMsg(msg, 0, PAGE_SIZE, 0) }
    } catch (e: Exception) {
        LogUtil.e(TAG, "queryByMsg error ${e.message}", e)
        null
    }

    suspend fun updateMsg(list: List<LogRecordBean>, msg: String): Int = try {
        // Returns the number of rows relabelled; 0 also stands for a failure.
        EzCommerceDatabase.withCacheRecordDaoLock { dao ->
            dao.updateMsg(ArrayList(list.map { it.recordId }), msg)
        }
    } catch (e: Exception) {
        LogUtil.e(TAG, "updateMsg error ${e.message}", e)
        0
    }

    /**
     * Marks the rows uploaded (status 1), then deletes every uploaded row. describe is only
     * evaluated for the debug log.
     */
    suspend fun deleteByIds(ids: List<Long>, describe: () -> String) {
        try {
            val count = EzCommerceDatabase.withCacheRecordDaoLock { dao ->
                dao.updateStatus(ids)
                // Deletes every row with status 1, including rows marked earlier by other calls;
                // count is the number deleted.
                dao.deleteByStatus(1)
            }
            if (isDebug) {
                LogUtil.d(TAG, "deleteByIds count: $count, ${describe()}")
            }
        } catch (e: Exception) {
            LogUtil.e(TAG, "deleteByIds error ${e.message}", e)
        }
    }

    suspend fun queryCount(): Long = try {
        // Counts only the rows still waiting to upload.
        EzCommerceDatabase.withCacheRecordDaoLock { it.countByStatus(0) }
    } catch (e: Exception) {
        LogUtil.e(TAG, "queryCount error ${e.message}", e)
        0L
    }

    /**
     * Holds nothing of its own: the database is shared with the other DAOs and stays open.
     */
    fun release() {
        LogUtil.i(TAG, "release")
    }

    companion object {
        private const val TAG = "RecordMgr_Db"
        private const val PAGE_SIZE = 25
    }
}
