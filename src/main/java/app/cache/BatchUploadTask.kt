package app.cache

import com.ez.commerce.utils.LogUtil
import kotlinx.coroutines.sync.Semaphore
import app.model.LogRecordBean

/**
 * 分批次生成的后台上传任务Coroutine
 */
internal class BatchUploadTask(
    private val semaphore: Semaphore,
    private val batchIndex: Int,
    private val index: Int,
    private val eventType: String,
    private val batchList: List<LogRecordBean>,
    private val instantUpload: Boolean
) {
    suspend fun run(): RecordMgr.UploadResult {
        // The shared semaphore caps how many batches upload at once; finally releases the permit
        // even on the early return or an exception.
        semaphore.acquire()
        try {
            // For example, eventType "click" with batchIndex 10 and index 2 gives "click
            // batch-12".
            val tag = "${eventType} batch-${batchIndex + index}"
            // Readiness is checked again after the permit is acquired, because it may change while
            // waiting; a skipped batch reports failure with its full size.
            val isSuccess = if (RecordMgr.checkUploadReady()) {
                if (RecordMgr.isDebug()) {
                    LogUtil.i(
                        "RecordMgr_Upload",
                        "${tag} uploadBatch 上传开始, total: ${
                            batchList.size
                        }, ${batchList.map { it.event }}"
                    )
                }
                RecordMgr.uploadBatchGenericFor(tag, batchList, instantUpload)
            } else {
                if (RecordMgr.isDebug()) {
                    LogUtil.d(
                        "RecordMgr_Upload",
                        "skipped batch ${batchIndex + index} due to condition change"
                    )
                }
                return RecordMgr.UploadResult(false, batchList.size)
            }
            if (RecordMgr.isDebug()) {
                if (isSuccess) {
                    LogUtil.i(
                        "RecordMgr_Upload",
                        "${tag} uploadBatch上传成功, total: ${batchList.size}, ${batchList.map { it.event }}"
                    )
                } else {
                    LogUtil.e(
                        "RecordMgr_Upload",
                        "${tag} uploadBatch上传失败, total: ${batchList.size}, ${batchList.map { it.event }}"
                    )

                }

            }
            return RecordMgr.UploadResult(isSuccess, batchList.size)
        } finally {
            semaphore.release()
        }
    }
}
