/*
 * Sees every accepted record first; only debug builds log it, and the string is masked.
 */
package app.cache

import app.model.LogRecordBean
import com.ez.commerce.EzCommerceSdk
import com.ez.commerce.utils.LogUtil

/**
 * Told of each event RecordMgr accepts, before it is queued; debug builds log the record.
 */
object RecordObserver {
    fun onRecord(recordBean: LogRecordBean) {
        if (EzCommerceSdk.debug) {
            LogUtil.d("RecordMgr", "开始处理: ${recordBean.toMaskedString()}")
        }
    }
}
