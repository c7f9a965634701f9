package app.cache.db

import com.ez.commerce.utils.LogUtil

// 开始批量上传任务
// 
// 用于处理批量上传的核心逻辑：
// 1. 先处理内存队列中的数据
// 2. 再处理数据库中的数据
class StartBatchUploadJob(
    private val strategy: BatchUploadStrategy,
    private val tag: String
) {
    
    /**
     * Exceptions are logged, not rethrown. A failure in the memory step skips the database step.
     * endBatchUpload always runs.
     */
    suspend fun run() {
        try {
            LogUtil.d(tag, "处理内存队列中的数据，数量: ${strategy.memoryEvents.size}")
            
            if (strategy.memoryEvents.isNotEmpty())
            {
                // 先处理内存队列的数据
                strategy.flushMemoryQueue()
            }
            
            LogUtil.d(tag, "处理数据库队列中的数据")
            
            // 再处理数据库的数据
            strategy.processDatabaseQueue()
            
        } catch (e: Exception) {
            LogUtil.e(tag, "上传失败", e)
        } finally {
            strategy.endBatchUpload()
        }
    }
}
