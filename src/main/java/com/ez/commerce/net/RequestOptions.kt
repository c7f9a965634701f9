/*
 * Per-request settings passed to HttpUtils and read back by MobileParamInterceptor from the
 * request tag; the defaults put the mobile value in the query string with no retry policy.
 */
package com.ez.commerce.net

import app.net.RetryPolicy

/**
 * 请求配置
 */
internal data class RequestOptions(
    val mobileType: HttpUtils.MobileType = HttpUtils.MobileType.QueryParam,
    val retryPolicy: RetryPolicy? = null // 重试策略（可选）
) {
    companion object {
        // 默认配置：使用查询参数字段
        @JvmField
        val DEFAULT = RequestOptions()
        
        // 新接口配置：使用请求头字段
        @JvmField
        val NEW_API = RequestOptions(mobileType = HttpUtils.MobileType.Header)
        
        // 新接口配置：使用请求头字段,并启用重试
        @JvmField
        val NEW_API_WITH_RETRY = RequestOptions(
            mobileType = HttpUtils.MobileType.Header,
            retryPolicy = RetryPolicy.DEFAULT
        )
    }
}
