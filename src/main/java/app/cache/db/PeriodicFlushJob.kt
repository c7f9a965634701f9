package app.cache.db

import com.ez.commerce.utils.LogUtil

/**
 * 周期性刷新任务
 * 
 * 用于定期检查数据库中缓存的事件数量，如果数量大于0或内存队列有数据，则触发刷新操作。
 * 每次执行完成后都会调用endFlush方法，允许下一次Flush。
 */
class PeriodicFlushJob(
    private val strategy: BatchUploadStrategy,
    private val tag: String
) {
    
    /**
     * In finally so endFlush runs even when getCacheStats or flush throws. The error is only
     * logged, never rethrown.
     */
    suspend fun run() {
        try {
            val cacheStats = strategy.cacheManager.getCacheStats()
            LogUtil.d(tag, "数据库缓存数量 ${cacheStats.databaseCount}")
            
            // 如果缓存数量大于0或内存队列有数据，触发刷新
            if (cacheStats.databaseCount > 0 || strategy.memoryEvents.isNotEmpty()) {
                strategy.flush("Flush_check")
            }
        } catch (e: Exception) {
            LogUtil.e(tag, "定时Flush失败", e)
        } finally {
            strategy.endFlush()
        }
    }
}
