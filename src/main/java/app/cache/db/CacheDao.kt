package app.cache.db

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.Query
import androidx.room.Update

/**
 * Room generates this DAO for local_cache_items. deleteByIds deletes the listed rows,
 * deleteUploadedEvents removes every row with uploadDone set, and updateItems matches rows by
 * their primary key id.
 */
@Dao
interface CacheDao {
    // 保存事件到数据库
    @Insert
    suspend fun insertItem(item: ServerCacheRecordItem)

    // 批量保存事件到数据库
    @Insert
    suspend fun insertAll(items: List<ServerCacheRecordItem>)

    // 查询指定范围的数据
    @Query("SELECT * FROM local_cache_items LIMIT :limit OFFSET :offset")
    suspend fun getItemsInRange(offset: Int, limit: Int): List<ServerCacheRecordItem>

    // 查询缓存事件总数
    @Query("SELECT COUNT(*) FROM local_cache_items")
    suspend fun countItems(): Int

    // 删除已上传的事件
    @Query("DELETE FROM local_cache_items WHERE uploadDone = 1")
    suspend fun deleteUploadedEvents()

    // 按 id 删除事件
    @Query("DELETE FROM local_cache_items WHERE id IN (:ids)")
    suspend fun deleteByIds(ids: ArrayList<Long>)

    // 使用Update来修改ServerCacheRecordItem
    @Update
    suspend fun updateItems(items: ArrayList<ServerCacheRecordItem>)

}
