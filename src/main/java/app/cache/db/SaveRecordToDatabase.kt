package app.cache.db

import com.ez.commerce.EzCommerceDatabase
import com.ez.commerce.utils.LogUtil

// 保存到数据库
suspend fun saveToDatabase(
    record: RecordBean
) {
    // Conversion and insert errors are only logged, so a failed save returns normally.
    try {
        val item = ServerCacheRecordItem.RecordItemFactory.fromRecordBean(record)

        EzCommerceDatabase.runInTransaction { cacheDao ->
            cacheDao.insertItem(item)
            LogUtil.d("ServerCacheManager", "保存到数据库成功")
        }
    } catch (e: Exception) {
        LogUtil.e("ServerCacheManager", "保存到数据库失败", e)
    }
}
