package app.cache

import com.ez.commerce.utils.LogUtil
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.channels.ClosedReceiveChannelException
import kotlinx.coroutines.isActive

private suspend fun CoroutineScope.uploadTriggerWorkerCoroutine() {
    while (isActive) {
        // Checked only before waiting, so a switch turned off during receive takes effect after
        // the next signal.
        if (!RecordMgr.isStatisticsSwitchOn()) break
        try {
            // Suspends until a signal arrives. A closed channel throws here and ends the loop.
            RecordMgr.getFlushChannel().receive()
            if (RecordMgr.isDebug()) {
                LogUtil.d("RecordMgr_Upload", "收到上传触发信号")
            }


            // Discard queued duplicate signals, so a burst of triggers leads to a single upload
            // run.
            var drainedCount = 0
            while (isActive && RecordMgr.getFlushChannel().tryReceive().getOrNull() != null) {
                drainedCount++
            }


            if (drainedCount > 0 && RecordMgr.isDebug()) {
                LogUtil.d(
                    "RecordMgr_Upload",
                    "清空了 $drainedCount 条重复触发信号，只执行一次上传逻辑"
                )
            }


            RecordMgr.runUploadWorker()
        } catch (_: ClosedReceiveChannelException) {
            if (RecordMgr.isDebug()) {
                LogUtil.d("RecordMgr_Upload", "上传触发 Channel 已关闭")
            }
            break
        } catch (e: Exception) {
            LogUtil.e("RecordMgr_Upload", "处理上传触发失败", e)
        }
    }
}
