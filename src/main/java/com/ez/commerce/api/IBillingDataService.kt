package com.ez.commerce.api

import androidx.annotation.Keep

/**
 * 提供数据给计费SDK
 */
@Keep
interface IBillingDataService {

    /**
     * 获取GaId
     */
    fun getGaId(): String

    /**
     * 获取首次计费打点
     */
    fun getRecordRemark2FirstStart(): String

}
