/*
 * Implements the billing statistics record interface by passing each billing event straight to
 * RecordMgr on the calling thread, with no buffering or checks of its own.
 */
package com.ez.commerce.record.refactor

import androidx.annotation.Keep
import app.cache.RecordMgr
import com.ez.commerce.api.IBillingStatisticsRecordService

/**
 * 计费打点：作为事件记录交给 RecordMgr（参数依次填入事件的七个文本字段，amount 为收入）
 */
@Keep
class DefaultBillingStatisticsRecordService : IBillingStatisticsRecordService {
    override fun record(
        key: String?,
        from: String?,
        id: String?,
        orderId: String?,
        purchaseToken: String?,
        result: String?,
        transCount: String?,
        adNetwork: String?,
        amount: Double,
        extra: String?,
        anonymous: Boolean,
    ) {
        // The nine arguments pass on unchanged, in the order they arrive.
        RecordMgr.recordEventWithDefaults(key, from, id, orderId, purchaseToken, result, transCount, adNetwork, amount)
    }
}
