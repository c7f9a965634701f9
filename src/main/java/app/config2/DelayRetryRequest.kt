/*
 * Waits a backoff delay on the IO dispatcher, then calls ConfigManager.requestConfig with the same
 * entrance, but only if the calling scope is still active.
 */
package app.config2

import com.ez.commerce.utils.LogUtil
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.withContext
import kotlin.math.pow

internal class DelayRetryRequest(private val entrance: String) {

    suspend fun CoroutineScope.execute() {
        // 延迟重试
        withContext(Dispatchers.IO) {
            // 算法：2的N次方，上限32秒
            val delay = (2.0.pow(ConfigManager.retryCount.toDouble()).toInt()).coerceAtMost(32)
            LogUtil.i(
                "ConfigManager",
                "delayRetryRequest delaySecond = $delay  entrance = $entrance"
            )
            delay(delay * 1000L)
        }
        if (isActive) {
            ConfigManager.requestConfig(entrance)
        }
    }
}
