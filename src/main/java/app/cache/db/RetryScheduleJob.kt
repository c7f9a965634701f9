package app.cache.db

import com.ez.commerce.utils.LogUtil
import kotlinx.coroutines.delay

/**
 * 重试调度任务
 * 
 * 用于实现延时重试机制，在延迟指定时间后检查是否应该重试上传，如果应该则执行重试操作。
 */
class RetryScheduleJob(
    private val delayTimeMills: Long,
    private val strategy: BatchUploadStrategy,
    private val nonDbEvents: List<RecordBean>,
    private val tag: String,
    private val retryCount: Int
) {
    
    suspend fun run() {
        delay(delayTimeMills)
        
        // Checked after the delay, so state changes during the wait decide whether the retry
        // happens.
        if (strategy.shouldRetry()) {
            // 上传前先更新每个事件的重试次数
            for (e in nonDbEvents) {
                // priority carries the attempt number here, e.g. retryCount 2 gives priority 3.
                e.priority = retryCount + 1
            }
            
            LogUtil.i(tag, "开始重试: $retryCount ")
            
            strategy.retryUpload(nonDbEvents)
        }
    }
}
