/*
 * Counts accepted upload batches in an AtomicInteger, so calls from any thread each raise the
 * count by exactly one, and logs each new total.
 */
package app.report

import com.ez.commerce.utils.LogUtil
import java.util.concurrent.atomic.AtomicInteger

/**
 * State of the event-record uploads: RecordMgr tells it of each batch the server accepted.
 */
object ReportState {
    private val uploadSuccessCount = AtomicInteger()

    fun onUploadSuccess() {
        LogUtil.d("ReportState", "onUploadSuccess count: ${uploadSuccessCount.incrementAndGet()}")
    }
}
