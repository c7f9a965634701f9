package app.cache

import com.ez.commerce.utils.LogUtil

private class DelayHandlerUploadTask {
    suspend fun run() {
        LogUtil.d("RecordMgr_DelayHandler", "开始处理定时批量上传逻辑")
        // Scheduled batch upload entry point; all the work happens in the shared upload worker.
        RecordMgr.runUploadWorker()
    }
}
