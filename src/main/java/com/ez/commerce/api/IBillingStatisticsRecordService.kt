package com.ez.commerce.api

import androidx.annotation.Keep

/**
 * 计费打点
 */
@Keep
interface IBillingStatisticsRecordService {
    /**
     * 打点信息
     * @param eventName eventName, paramOne-paramSeven
     * @param extra 扩展字段，可以是json
     */
    fun record(
        eventName: String?,
        paramOne: String? = null,
        paramTwo: String? = null,
        paramThree: String? = null,
        paramFour: String? = null,
        paramFive: String? = null,
        paramSix: String? = null,
        paramSeven: String? = null,
        amount: Double = 0.0,
        extra: String? = null,
        anonymous: Boolean = false,
    )
}
