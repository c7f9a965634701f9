package app.cache.db

import com.ez.commerce.EzCommerceDatabase
import com.ez.commerce.utils.LogUtil

suspend fun saveToDatabase(
    events: List<RecordBean>
) {
    // Errors are only logged, so callers never see a failure.
    try {
        val items = events.map {
            ServerCacheRecordItem.RecordItemFactory.fromRecordBean(it)
        }
        
        // One transaction, so a failed insert keeps none of the batch.
        EzCommerceDatabase.runInTransaction { cacheDao ->
            cacheDao.insertAll(items)
            LogUtil.d("ServerCacheManager", "保存到数据库成功，数量: ${items.size}")
        }
    } catch (e: Exception) {
        LogUtil.e("ServerCacheManager", "保存到数据库失败", e)
    }
}
