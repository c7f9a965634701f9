/*
 * Retries an OkHttp call in place, following the RetryPolicy found in the request's RequestOptions
 * tag. Requests without a policy pass straight through. An attempt is retried on a failing HTTP
 * status, on a JSON business code that differs from the success code, or on a thrown error, until
 * maxAttempts is reached. Waits block the calling thread.
 */
package app.net

import com.ez.commerce.net.RequestOptions
import com.ez.commerce.utils.LogUtil
import okhttp3.Interceptor
import okhttp3.Response
import okhttp3.ResponseBody.Companion.toResponseBody
import org.json.JSONObject
import java.io.IOException

/**
 * 重试拦截器
 * 注意：使用阻塞 Thread.sleep
 */
class RetryInterceptor : Interceptor {
    override fun intercept(chain: Interceptor.Chain): Response {
        val request = chain.request()
        val options = request.tag(RequestOptions::class.java)
        val retryPolicy = options?.retryPolicy ?: return chain.proceed(request)

        // The delay doubles after each attempt. With the default 2000 ms and 5 attempts, the waits
        // are 2000, 4000, 8000 and 16000 ms.
        var delay = retryPolicy.initialDelayMs
        var attempt = 1
        while (true) {
            try {
                LogUtil.d("RetryInterceptor", "request[$attempt]: ${request.url}")
                val response = chain.proceed(request)
                if (!response.isSuccessful) {
                    // On the last attempt, or for a status the policy won't retry, the failed
                    // response goes back to the caller still open.
                    if (attempt >= retryPolicy.maxAttempts || !retryPolicy.shouldRetryResponse(response.code)) {
                        return response
                    }
                    response.close()
                    LogUtil.i("RetryInterceptor", "[$attempt] HTTP ${response.code} retry in ${delay}ms: ${request.url}")
                } else {
                    val successCode = retryPolicy.businessSuccessCode ?: return response
                    val responseBody = response.body ?: return response
                    // A body can be read only once, so every return path below wraps these bytes
                    // in a new body.
                    val bytes = responseBody.bytes()
                    val bizCode = tryParseBizCode(bytes)
                    // A body that is not JSON or has no integer code counts as success.
                    if (bizCode == null || bizCode == successCode) {
                        return response.newBuilder()
                            .body(bytes.toResponseBody(responseBody.contentType()))
                            .build()
                    }
                    if (attempt >= retryPolicy.maxAttempts) {
                        return response.newBuilder()
                            .body(bytes.toResponseBody(responseBody.contentType()))
                            .build()
                    }
                    response.close()
                    LogUtil.i("RetryInterceptor", "[$attempt] business code $bizCode != $successCode, retry in ${delay}ms: ${request.url}")
                }
            } catch (t: Throwable) {
                if (attempt >= retryPolicy.maxAttempts || !retryPolicy.shouldRetry(t)) {
                    // Any exception inside the try, including one from reading the body, is
                    // handled here. Throwables that are not IOExceptions are wrapped so callers
                    // always see an IOException.
                    throw t as? IOException ?: IOException(t)
                }
                LogUtil.i("RetryInterceptor", "[$attempt] error retry in ${delay}ms: ${request.url} ${t.message}")
            }
            Thread.sleep(delay)
            delay *= 2
            attempt++
        }
    }

    private fun tryParseBizCode(bytes: ByteArray): Int? {
        return try {
            val json = String(bytes, Charsets.UTF_8)
            if (json.isNotBlank()) {
                // Int.MIN_VALUE marks a missing code, which becomes null.
                JSONObject(json).optInt("code", Int.MIN_VALUE).takeIf { it != Int.MIN_VALUE }
            } else {
                null
            }
        } catch (_: Exception) {
            null
        }
    }
}
