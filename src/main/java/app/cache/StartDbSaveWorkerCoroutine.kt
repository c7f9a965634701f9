package app.cache

import com.ez.commerce.utils.LogUtil
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.channels.ClosedReceiveChannelException
import kotlinx.coroutines.isActive

private suspend fun CoroutineScope.startDbSaveWorkerCoroutine() {
    while (isActive) {
        // The switch is rechecked on every pass, so turning it off stops the worker before the
        // next batch.
        if (!RecordMgr.isStatisticsSwitchOn()) break
        try {
            val batchList = RecordMgr.collectInstantBatch()
            if (RecordMgr.isDebug()) {
                LogUtil.d(
                    "RecordMgr_Db",
                    "【普通事件】缓冲收集完成，共 ${batchList.size} 条记录，开始批量保存 ${batchList.map { it.event }}"
                )
            }

            // A failed save is only logged; this worker does not retry that batch.
            val saved = RecordMgr.saveBatchViaHandler(batchList)
            if (saved) {
                // Set only after a successful save, so a failed batch never flags pending data.
                RecordMgr.getHasPendingMsg().set(true)
                if (RecordMgr.isDebug()) {
                    LogUtil.d("RecordMgr_Db", "【普通事件】批量保存成功，共 ${batchList.size} 条记录, ${batchList.map { it.event }}")
                }
            } else {
                LogUtil.e("RecordMgr_Db", "【普通事件】批量保存失败，共 ${batchList.size} 条记录, ${batchList.map { it.event }}")
            }

            // While the retry cooldown runs or an upload is active, no upload check is made, even
            // when the backlog is large.
            if (RecordMgr.getRetryPending().get()) {
                if (RecordMgr.isDebug()) {
                    LogUtil.w("RecordMgr_Db", "【普通事件】正处于重试 CD 中,跳过上传检查")
                }
            } else if (RecordMgr.getUploadInProgress().get()) {
                if (RecordMgr.isDebug()) {
                    LogUtil.w("RecordMgr_Db", "【普通事件】正在上传中,跳过上传检查")
                }
            } else {
                val shouldTriggerUpload = RecordMgr.checkUploadInterval()
                        || RecordMgr.isBacklogOverLimit()
                if (shouldTriggerUpload) {
                    if (RecordMgr.isDebug()) {
                        LogUtil.d("RecordMgr_Db", "【普通事件】满足批量上传条件,触发上传")
                    }
                    // Flush the handler first, then signal the upload worker. trySend never
                    // suspends, and its result is ignored.
                    RecordMgr.getHandlerFor().flush()
                    RecordMgr.getFlushChannel().trySend(Unit)
                } else {
                    RecordMgr.getHandlerFor().trigger()
                }
            }
        } catch (_: ClosedReceiveChannelException) {
            if (RecordMgr.isDebug()) {
                LogUtil.d("RecordMgr_Db", "【普通事件】数据库保存 Channel 已关闭")
            }
            break
        } catch (e: Exception) {
            LogUtil.e("RecordMgr_Db", "【普通事件】保存到数据库失败", e)
        }
    }
}
