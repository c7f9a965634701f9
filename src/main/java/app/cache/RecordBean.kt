package app.cache

import app.model.LogRecordBean

/**
 * Does nothing, so every record is accepted.
 */
fun checkRecordBean(recordBean: LogRecordBean) {
    // 无校验逻辑
}
