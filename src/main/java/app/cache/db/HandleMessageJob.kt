package app.cache.db

/**
 * 消息处理任务
 * 
 * 用于清理数据库中已上传成功的事件。
 */
class HandleMessageJob(
    private val strategy: BatchUploadStrategy
) {
    
    /**
     * Only removes events already uploaded. Any exception propagates to the caller.
     */
    suspend fun run() {
        strategy.cacheManager.clearUploadedEvents()
    }
}
