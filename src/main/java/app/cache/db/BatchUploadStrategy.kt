/*
 * Batches event uploads to RECORD_URL. add puts events in the memory queue and triggers flush for
 * an immediate event or a full batch, and a timer triggers flush every 10 seconds when there is
 * work. One upload run at a time sends the memory queue and then the stored rows. A failed memory
 * batch is retried after 1, 2 and 3 seconds and then stored. A failed stored page stays in the
 * database for the next run.
 */
package app.cache.db

import app.net2.ResponseBean
import com.ez.commerce.net.HttpUtils
import com.ez.commerce.utils.LogUtil
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import org.json.JSONArray
import org.json.JSONObject
import java.util.concurrent.ConcurrentLinkedQueue
import java.util.concurrent.atomic.AtomicBoolean

/**
 * 批量上传策略
 *
 * Events wait in memory and go up in batches to RECORD_URL /api/app/log/upload together with the
 * profile; a failed batch is retried with a growing delay and, once retries run out, kept in
 * server_cache_record, whose rows the periodic check uploads later.
 */
class BatchUploadStrategy(
    private var retryCount: Int,
    private val profile: () -> JSONObject? = { null }
) {
    private val tag = "RecordMgrNew_Batch"

    // IO dispatcher because postJsonSync blocks. SupervisorJob keeps a failed child from stopping
    // the timer loop.
    val scope = CoroutineScope(Dispatchers.IO + SupervisorJob())

    val cacheManager = ServerCacheManager()

    val memoryEvents = ConcurrentLinkedQueue<RecordBean>()

    // Ensures at most one startBatchUpload runs; retries run outside this flag.
    private val uploading = AtomicBoolean(false)

    // Starts two coroutines on construction: a one-time removal of uploaded rows and the timer
    // loop.
    init {
        scope.launch { handleMessage() }
        scope.launch {
            while (isActive) {
                delay(FLUSH_INTERVAL_MS)
                periodicFlush()
            }
        }
    }

    fun add(event: RecordBean) {
        memoryEvents.add(event)
        // The 20th queued event, or any event with cacheFlag, requests a flush. A request that
        // comes while an upload is running is refused.
        if (event.cacheFlag || memoryEvents.size >= BATCH_SIZE) flush("add")
    }

    /**
     * Starts one batch upload unless one is already running.
     */
    fun flush(reason: String = "manual") {
        if (!uploading.compareAndSet(false, true)) return
        LogUtil.d(tag, "flush: $reason")
        scope.launch { startBatchUpload() }
    }

    // With MAX_RETRY 3, failure counts 1 to 3 retry and a fourth stores the events. The count is
    // shared by all batches, and any success resets it to 0.
    fun shouldRetry(): Boolean = retryCount <= MAX_RETRY

    suspend fun flushMemoryQueue() {
        while (memoryEvents.isNotEmpty()) {
            val batch = ArrayList<RecordBean>()
            // Polls up to 20 events, stopping early when the queue empties.
            while (batch.size < BATCH_SIZE) batch.add(memoryEvents.poll() ?: break)
            // A failed batch is handed to onUploadFailure, and the loop moves on to the next
            // batch.
            if (batch.isNotEmpty()) upload(batch)
        }
    }

    /**
     * Uploads the stored rows page by page; uploaded rows are deleted, so each page starts at 0.
     * Stops at the first failed page.
     */
    suspend fun processDatabaseQueue() {
        while (true) {
            val events = cacheManager.getFromDatabase(0, BATCH_SIZE)
            // Stops at an empty page or a failed page, so an unreachable server does not make it
            // loop.
            if (events.isEmpty() || !upload(events)) return
        }
    }

    private suspend fun upload(events: List<RecordBean>): Boolean {
        // The body is {"properties": profile, "events": [...]}; properties is left out when
        // profile returns null.
        val body = JSONObject().apply {
            profile()?.let { put("properties", it) }
            put("events", JSONArray().apply {
                // Each event is copied from its JSON string, so adding priority does not change
                // the event's own json.
                events.forEach { put(JSONObject(it.json.toString()).put("priority", it.priority)) }
            })
        }
        return try {
            val result = HttpUtils.postJsonSync(
                HttpUtils.getUrl(HttpUtils.UrlType.NewRecord), ResponseBean::class.java, body.toString()
            )
            // Success means no exception; code and message are only logged.
            handleUploadSuccess(result.code, result.message, events)
            true
        } catch (e: Exception) {
            onUploadFailure(events, e)
            false
        }
    }

    suspend fun handleUploadSuccess(code: Int, message: String?, events: List<RecordBean>) {
        LogUtil.i(tag, "上传成功: $code $message, 数量: ${events.size}")
        retryCount = 0
        events.forEach { it.markUploaded() }
        // Only rows that came from the database have an id and are removed from it; memory events
        // are just marked.
        val dbEvents = events.filter { it.hasId() }
        if (dbEvents.isNotEmpty()) cacheManager.removeUploadedEvents(ArrayList(dbEvents))
    }

    fun onUploadFailure(events: List<RecordBean>, e: Exception) {
        LogUtil.e(tag, "上传失败, 数量: ${events.size}", e)
        val nonDbEvents = events.filter { !it.hasId() }
        // Stored rows are neither retried nor counted here, because the next run reads them from
        // the database again.
        if (nonDbEvents.isEmpty()) return
        retryCount++
        if (shouldRetry()) {
            // The count is captured so a later change does not alter this delay. Example: a second
            // failure gives count 2 and a 2000 ms wait.
            val count = retryCount
            scope.launch { retrySchedule(RETRY_DELAY_MS * count, nonDbEvents, count) }
        } else {
            retryCount = 0
            storeFailed(nonDbEvents)
        }
    }

    private fun storeFailed(events: List<RecordBean>) {
        events.forEach {
            // The events are tagged before storing so their stored rows carry the reason.
            it.clientCache = true
            it.clientCacheReason = "upload_failed"
        }
        cacheManager.storeBatch(ArrayList(events))
    }

    /**
     * 周期性刷新任务: flush when the database holds rows or the memory queue has events.
     */
    private suspend fun periodicFlush() {
        try {
            val cacheStats = cacheManager.getCacheStats()
            LogUtil.d(tag, "数据库缓存数量 ${cacheStats.databaseCacheCount}")

            // 如果缓存数量大于0或内存队列有数据，触发刷新
            if (cacheStats.databaseCacheCount > 0 || memoryEvents.isNotEmpty()) {
                flush("Flush_check")
            }
        } catch (e: Exception) {
            LogUtil.e(tag, "定时Flush失败", e)
        }
    }

    /**
     * 开始批量上传: the memory queue first, then the database; the upload flag is always cleared.
     */
    private suspend fun startBatchUpload() {
        try {
            LogUtil.d(tag, "处理内存队列中的数据，数量: ${memoryEvents.size}")

            if (memoryEvents.isNotEmpty())
            {
                // 先处理内存队列的数据
                flushMemoryQueue()
            }

            LogUtil.d(tag, "处理数据库队列中的数据")

            // 再处理数据库的数据
            processDatabaseQueue()

        } catch (e: Exception) {
            LogUtil.e(tag, "上传失败", e)
        } finally {
            // Clearing the flag in finally lets the next flush start even after an exception.
            uploading.set(false)
            // An immediate event that came while this upload ran was refused by flush.
            if (memoryEvents.any { it.cacheFlag }) flush("immediate")
        }
    }

    /**
     * 消息处理任务: removes rows already uploaded.
     */
    private suspend fun handleMessage() {
        cacheManager.clearUploadedEvents()
    }

    /**
     * 重试调度任务: after the delay, retries if still allowed, else keeps the events in the database.
     */
    private suspend fun retrySchedule(delayTimeMills: Long, nonDbEvents: List<RecordBean>, retryCount: Int) {
        // The waiting coroutine holds no flag, so a batch upload may run during the delay.
        delay(delayTimeMills)

        // Checked after the delay, so state changes during the wait decide whether the retry
        // happens.
        if (shouldRetry()) {
            // 上传前先更新每个事件的重试次数
            for (e in nonDbEvents) {
                // priority carries the attempt number here, e.g. retryCount 2 gives priority 3.
                e.priority = retryCount + 1
            }

            LogUtil.i(tag, "开始重试: $retryCount ")

            // A failed retry goes back through onUploadFailure, which either schedules the next
            // attempt or stores the events.
            upload(nonDbEvents)
        } else {
            storeFailed(nonDbEvents)
        }
    }

    companion object {
        const val BATCH_SIZE = 20
        const val MAX_RETRY = 3
        const val RETRY_DELAY_MS = 1000L
        const val FLUSH_INTERVAL_MS = 10_000L
    }
}
