package app.cache

import com.ez.commerce.utils.LogUtil

private class DelayHandlerUploadTaskSecond {
    suspend fun run() {
        LogUtil.d("RecordMgr_DelayHandler", "开始处理定时批量上传逻辑")
        // Same body as DelayHandlerUploadTask, so keep the two in step when editing.
        RecordMgr.runUploadWorker()
    }
}
