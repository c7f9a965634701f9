/*
 * Bridges an SDK result callback to a suspended coroutine. When the value arrives, it logs the
 * time elapsed since startTime if the provider has logging on, then resumes the continuation with
 * the value.
 */
package abtest2

import android.os.SystemClock
import com.ez.commerce.utils.LogUtil
import com.sensorsdata.abtest.OnABTestReceivedData
import kotlinx.coroutines.CancellableContinuation

class TimedResumeCallback<T>(
    val provider: SensorsABTestProvider,
    val strategy: ABTestFetchStrategy,
    val startTime: Long,
    val key: String,
    val continuation: CancellableContinuation<T>
) : OnABTestReceivedData<T> {
    override fun onResult(value: T) {
        if (provider.logEnabled) {
            LogUtil.i(
                provider.logTag,
                "Suspend $strategy spend time ${SystemClock.elapsedRealtime() - startTime}ms $key $value"
            )
        }
        continuation.resumeWith(Result.success(value))
    }
}
