package app.cache

import app.model.LogRecordBean

/**
 * Passes straight through. A null msg means all records except 'progress'.
 */
suspend fun RecordDao.recordsByMsgCoroutine(
    msg: String?,
    offset: Int,
    limit: Int,
    isUploaded: Int,
): MutableList<LogRecordBean> {
    return this.queryRecordsByMsg(msg, offset, limit, isUploaded)
}
