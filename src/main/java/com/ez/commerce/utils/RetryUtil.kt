/*
 * Runs a suspending operation on a chosen dispatcher and retries failures with a doubling delay
 * until it succeeds, the error callback declines, or the attempt limit is reached; every failure
 * path returns null.
 */
package com.ez.commerce.utils

import java.util.concurrent.CancellationException

import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.delay
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

object RetryUtil {
    /**
     * 带指数退避的重试机制
     * @param context 执行操作所用的协程调度器
     * @param maxAttempts 最大重试次数，默认5次
     * @param initialDelayMs 初始延迟毫秒数，默认1000ms
     * @param operation 要执行的操作
     * @param onError 每次失败时的回调，返回是否继续重试
     * @param onMaxAttemptsReached 达到最大重试次数时的回调
     * @return 操作结果，最终失败返回null
     */
    suspend fun <T> retryWithExponentialBackoff(
        context: CoroutineDispatcher = Dispatchers.IO,
        maxAttempts: Int = 5,
        initialDelayMs: Long = 1000,
        operation: suspend () -> T?,
        onError: suspend (attempt: Int, error: Exception) -> Boolean = { _, _ -> true },
        onMaxAttemptsReached: suspend () -> Unit = {}
    ): T? {
        return withContext(context) {
            var attempt = 1
            var currentDelay = initialDelayMs

            // With maxAttempts of zero or less the operation never runs and null is returned.
            while (attempt <= maxAttempts) {
                try {
                    // Any returned value, null included, ends retrying, so callers cannot tell a
                    // null result from failure.
                    return@withContext operation()

                } catch (e: CancellationException) {
                    // Cancellation is rethrown instead of counted as a failure, so retries stop
                    // when the coroutine is cancelled.
                    throw e // 重新抛出取消异常
                } catch (e: Exception) {
                    // Runs for every failure, the last one included, so its answer is ignored on
                    // the final attempt.
                    val shouldRetry = onError(attempt, e)

                    if (attempt == maxAttempts) {
                        onMaxAttemptsReached()
                        return@withContext null
                    }

                    if (!shouldRetry) {
                        return@withContext null
                    }

                    delay(currentDelay)
                    // With the defaults, the waits between five attempts are 1000, 2000, 4000 and
                    // 8000 ms.
                    currentDelay *= 2 // 指数退避
                    attempt++
                }
            }

            null
        }
    }

}
