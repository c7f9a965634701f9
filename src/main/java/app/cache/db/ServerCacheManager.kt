/*
 * Keeps records in a local database cache and reads, updates, deletes and counts them, with each
 * database call going through an EzCommerceDatabase lock helper that hands out a CacheDao. Stores
 * and updates are launched on a shared background scope and return at once, while reads, deletes
 * and counts suspend until done. Each call catches exceptions, logs them and gives back a fallback
 * (empty list, false, zero or nothing) instead of throwing.
 */
package app.cache.db

import com.ez.commerce.EzCommerceDatabase
import com.ez.commerce.utils.LogUtil
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

/**
 * 数据库缓存管理器
 * 负责管理所有数据的缓存和存储
 */
class ServerCacheManager {

    /**
     * SupervisorJob keeps one failed launch from cancelling the others; nothing in this class
     * cancels the scope.
     */
    val scope = CoroutineScope(Dispatchers.Default + SupervisorJob())

    /**
     * limit has no default and follows start, so a caller skipping start must pass limit by name.
     */
    suspend fun getFromDatabase(start:Int = 0,  limit: Int): List<RecordBean> {
        return try {
            EzCommerceDatabase.withServerCacheRecordDaoLock {  cacheDao ->
                val records = cacheDao.getItemsInRange( start, limit)
                    .map { it.toRecordBean() }
                LogUtil.d("ServerCacheManager","从数据库获取事件，数量: ${records.size}")
                records
            }
        } catch (e: Exception) {
            LogUtil.e("ServerCacheManager","从数据库获取事件失败", e)
            // An empty list on failure looks the same to callers as an empty table.
            emptyList()
        }
    }

    /**
     * 从数据库中删除指定的事件
     */
    suspend fun removeUploadedEvents(events: ArrayList<RecordBean>): Boolean {
        return try {
            // Calls the private CacheDao extension below, with the locked dao as its receiver.
            EzCommerceDatabase.withServerCacheRecordDaoLock { it.removeUploadedEvents(events) }
        } catch (e: Exception) {
            LogUtil.e("ServerCacheManager","从数据库删除事件失败", e)
            false
        }
    }

    /**
     * 清空事件表中已经上传的事件
     */
    suspend fun clearUploadedEvents() {
        try {
            EzCommerceDatabase.withServerCacheRecordDaoLock { cacheDao ->
                cacheDao.deleteUploadedEvents()
                LogUtil.d("ServerCacheManager", "清理已经上传的事件完成")
            }
        } catch (e: Exception) {
            LogUtil.e("ServerCacheManager", "清理已经上传的事件失败", e)
        }
    }

    // ==================== 存储方法 ====================

    /**
     * Store batch records to database
     * @param recordBeans The records to be stored
     */
    fun storeBatch(
        recordBeans: ArrayList<RecordBean>,
    ) {
        scope.launch {
            // Launched, so this returns before the insert runs; the log below does not mean the
            // rows are saved, and the caller's list is read only when the coroutine runs.
            saveToDatabase(recordBeans)
        }

        LogUtil.d("ServerCacheManager", "批量存储到数据库，数量: ${recordBeans.size}，确保数据不丢失")
    }

    /**
     * 直接更新数据库中的Record
     * */
    fun updateCaches(recordBeans: List<RecordBean>) {
        LogUtil.d("ServerCacheManager","更新数据库数据")
        scope.launch {
            try {
                // Updates take a different lock from the insert, read, delete and count paths.
                EzCommerceDatabase.withUpdateItemsLock { cacheDao ->
                    val items = recordBeans.map {
                       val item = ServerCacheRecordItem.RecordItemFactory.fromRecordBeanWithId(it)
                        LogUtil.d("ServerCacheManager","更新Item: ${item}")
                        item
                    }
                    cacheDao.updateItems(ArrayList(items))
                    LogUtil.d("ServerCacheManager","更新数量: ${items.size}")
                }
            } catch (e: Exception) {
                LogUtil.e("ServerCacheManager","更新数据库失败", e)
            }
        }
    }

    /**
     * Store single record to database
     */
    fun storeRecord(recordBean: RecordBean) {
        scope.launch {
            saveToDatabase(listOf(recordBean))
        }

        LogUtil.d("ServerCacheManager","直接存储到数据库，确保数据不丢失")
    }

    private suspend fun saveToDatabase(
        events: List<RecordBean>
    ) {
        try {
            // Conversion is inside the try, so one failing record is logged like a database error
            // and none of the batch is inserted.
            val items = events.map {
                ServerCacheRecordItem.RecordItemFactory.fromRecordBean(it)
            }

            EzCommerceDatabase.withServerCacheRecordDaoLock { cacheDao ->
                cacheDao.insertAll(items)
                LogUtil.d("ServerCacheManager", "保存到数据库成功，数量: ${items.size}")
            }
        } catch (e: Exception) {
            LogUtil.e("ServerCacheManager", "保存到数据库失败", e)
        }
    }

    // 从数据库删除已上传的事件
    private suspend fun CacheDao.removeUploadedEvents(events: List<RecordBean>): Boolean {
        val ids = events.map { it.id }
        // An empty list skips the delete but still reports true.
        if (ids.isNotEmpty()){
            deleteByIds(ArrayList(ids))
            LogUtil.d("ServerCacheManager", "从数据库删除已上传事件，数量: ${ids.size}")
        }
        // True whenever deleteByIds does not throw; a thrown exception turns into false in
        // removeUploadedEvents above.
        return true
    }

    // ==================== 统计方法 ====================

    /**
     * 获取缓存统计信息
     */
    suspend fun getCacheStats(): CacheStats {
        // 获取数据库缓存统计
        val databaseCacheCount = try {
            EzCommerceDatabase.withServerCacheRecordDaoLock {  it.countItems() }
        } catch (e: Exception) {
            LogUtil.e("ServerCacheManager","获取数据库统计失败", e)
            // A failed count is reported as 0 cached records.
            0
        }

        // Both fields hold the same database count.
        return CacheStats(
            databaseCacheCount = databaseCacheCount,
            totalCacheCount = databaseCacheCount
        )
    }

    /**
     * 缓存统计信息数据类
     */
    data class CacheStats(
        val databaseCacheCount: Int,
        val totalCacheCount: Int
    )
}
