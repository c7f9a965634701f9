/*
 * By default there are five attempts starting 2000 ms apart. Every throwable except
 * CancellationException is retried, every HTTP status except 404 is retried, and the business
 * success code is 20000.
 */
package app.net

import java.util.concurrent.CancellationException

data class RetryPolicy(
    val maxAttempts: Int = 5,
    val initialDelayMs: Long = 2000L,
    val shouldRetry: (Throwable) -> Boolean = ::isRetryableError,
    val shouldRetryResponse: (Int) -> Boolean = ::isRetryableHttpStatus,
    val businessSuccessCode: Int? = 20000,  // null = 跳过业务码判断
) {
    companion object {
        val DEFAULT = RetryPolicy()

        private fun isRetryableError(t: Throwable): Boolean = t !is CancellationException

        private fun isRetryableHttpStatus(code: Int): Boolean = code != 404
    }
}
