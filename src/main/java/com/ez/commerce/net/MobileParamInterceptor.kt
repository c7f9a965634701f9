/*
 * OkHttp interceptor that reads the RequestOptions tag of each request and rewrites the request so
 * it carries a single current "mobile" value before passing it down the chain. QueryParam takes
 * the value from HttpUtils.getUrlMoStr, while Header takes the encrypted JSON from the
 * UserPropertiesTracker. Requests without a tag, or tagged with None, go through as they are.
 */
package com.ez.commerce.net

import app.net2.UserPropertiesTracker
import okhttp3.Interceptor
import okhttp3.Response

/**
 * 移动参数拦截器
 * 根据 RequestOptions 中的配置，将 mobile 参数以查询参数或请求头字段形式添加到请求中
 */
class MobileParamInterceptor(
    private val mobile: UserPropertiesTracker
) : Interceptor {

    private val mobileParamName = "mobile"

    override fun intercept(chain: Interceptor.Chain): Response {
        val originalRequest = chain.request()
        // Any exception from the tag lookup is treated the same as a missing tag.
        val options = try {
            originalRequest.tag(RequestOptions::class.java)
        } catch (e: Exception) {
            null
        }

        val mobileType = options?.mobileType

        // A request built without RequestOptions never gets the mobile parameter.
        if (mobileType == null || mobileType == HttpUtils.MobileType.None) {
            return chain.proceed(originalRequest)
        }

        val url = originalRequest.url

        when (mobileType) {
            HttpUtils.MobileType.QueryParam -> {
                val urlMobileValue = HttpUtils.getUrlMoStr()
                val mobileValue = url.queryParameter(mobileParamName)
                // An existing value is removed first, so "?mobile=a&mobile=b" ends up as one
                // mobile parameter holding the current value.
                val newUrl = if (mobileValue == null) {
                    url.newBuilder().addQueryParameter(mobileParamName, urlMobileValue).build()
                } else {
                    url.newBuilder().removeAllQueryParameters(mobileParamName)
                        .addQueryParameter(mobileParamName, urlMobileValue).build()
                }
                val newRequest = originalRequest.newBuilder().url(newUrl).build()
                return chain.proceed(newRequest)
            }

            HttpUtils.MobileType.Header -> {
                val value = originalRequest.header(mobileParamName)
                val newRequestBuilder = originalRequest.newBuilder()
                val jsonStr = mobile.getEncryptedJson()
                // removeHeader drops every existing mobile header, so exactly one is sent.
                if (value == null) {
                    newRequestBuilder.addHeader(mobileParamName, jsonStr)
                } else {
                    newRequestBuilder.removeHeader(mobileParamName).addHeader(mobileParamName, jsonStr)
                }
                val newRequest = newRequestBuilder.build()
                return chain.proceed(newRequest)
            }

            else -> {}
        }

        // Reached only for a mobile type that is neither None, QueryParam nor Header, since those
        // branches return.
        return chain.proceed(originalRequest)
    }
}
