package app.cache.db

import com.ez.commerce.utils.LogUtil

// 从数据库删除已上传的事件
suspend fun CacheDao.removeUploadedEvents(events: List<RecordBean>): Boolean {
    val ids = events.map { it.id }
    // An empty input skips the DAO call.
    if (ids.isNotEmpty()){
        // queryByIds runs a DELETE for these ids.
        queryByIds(ids as ArrayList<Long>)
        LogUtil.d("ServerCacheManager", "从数据库删除已上传事件，数量: ${ids.size}")
    }
    return true
}
