package com.ez.commerce.api

import androidx.annotation.Keep

/**
 * 计费打点
 */
@Keep
interface IBillingStatisticsRecordService {
    /**
     * 打点信息
     * @param key 事件名, from-result 及 transCount、adNetwork 为参数
     * @param extra 扩展字段，可以是json
     */
    fun record(
        key: String?,
        from: String? = null,
        id: String? = null,
        orderId: String? = null,
        purchaseToken: String? = null,
        result: String? = null,
        transCount: String? = null,
        adNetwork: String? = null,
        amount: Double = 0.0,
        extra: String? = null,
        anonymous: Boolean = false,
    )
}
