/*
 * Bridges a ResultCallback to a coroutine: logging through the provider's settings, then resuming
 * the suspended fetchValue caller with whatever result it receives.
 */
package abtest2

import com.ez.commerce.utils.LogUtil
import kotlinx.coroutines.CancellableContinuation
import kotlin.coroutines.resume

class SuspendResultCallback(
    private val provider: SelfABTestProvider,
    private val key: String,
    private val strategy: ABTestFetchStrategy,
    private val continuation: CancellableContinuation<Any?>
) : SelfABTestProvider.ResultCallback<Any?> {
    override fun onResult(result: Any?) {
        if (provider.logEnabled) LogUtil.i(provider.logTag, "suspend result key=$key strategy=$strategy result=$result")
        continuation.resume(result)
    }
}
