package app.cache

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.sync.Semaphore
import app.model.LogRecordBean

private class BatchUploadAllTask(
    private val batches: List<List<LogRecordBean>>,
    private val semaphore: Semaphore,
    private val batchIndex: Int,
    private val eventType: String,
    private val instantUpload: Boolean
) {
    /**
     * One async per batch in the caller's scope; awaitAll keeps batch order and throws if any
     * batch throws.
     */
    suspend fun run(scope: CoroutineScope): List<RecordMgr.UploadResult> =
        batches.mapIndexed { index, list ->
            scope.async {
                BatchUploadTask(
                    semaphore,
                    batchIndex,
                    index,
                    eventType,
                    list,
                    instantUpload
                ).run()
            }
        }.awaitAll()
}
