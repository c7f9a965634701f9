package app.cache

suspend fun uploadDbCacheCoroutine() {
    // 允许上传（解锁）
    if (!RecordMgr.getUploadEnabled().getAndSet(true)) {
        // 之前未解锁时，刷新一次开关
        RecordMgr.refreshSwitch()
    }

    // Flush the handler before the upload runs.
    RecordMgr.getHandlerFor().flush()

    // 执行上传逻辑
    RecordMgr.runUploadWorker()
}
