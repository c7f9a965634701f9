package app.cache

import com.ez.commerce.utils.LogUtil
import com.ez.commerce.utils.NetworkUtil
import app.model.LogRecordBean

private class RecordEventTask(private val recordBean: LogRecordBean, private val event: String) {
    suspend fun run() {
        // getAndSet returns the old flag, so the switch refreshes only while the flag was still
        // false.
        if (!RecordMgr.getUploadEnabled().getAndSet(true)) {
            RecordMgr.refreshSwitch()
        }

        if (!RecordMgr.isStatisticsSwitchOn()) {
            if (RecordMgr.isDebug()) LogUtil.w("RecordMgr", "旧统计已关闭，忽略事件:$event")
            return
        }

        // Beans that are not ready are filled from the shared template before they are logged or
        // sent.
        if (!recordBean.isReady()) {
            RecordMgr.initRecordTemplate()
            recordBean.copyFrom(RecordMgr.getRecordTemplate())
        }

        if (RecordMgr.isDebug()) {
            LogUtil.d(
                "RecordMgr",
                "开始处理${RecordMgr.getEventLabel(recordBean)}: ${recordBean.toMaskedString()}"
            )
        }

        RecordMgr.ensureWorkerJob()
        RecordMgr.ensureTimerJob()

        // With no connection the event is stored; reported beans join the batch queue, others go
        // through sendRecord.
        if (!NetworkUtil.getConnected()) {
            RecordMgr.saveOffline(recordBean)
        } else if (recordBean.isReported()) {
            RecordMgr.offerAndUpload(recordBean)
        } else {
            RecordMgr.sendRecord(recordBean)
        }
    }
}
