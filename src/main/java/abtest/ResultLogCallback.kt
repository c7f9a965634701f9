/*
 * Connects the provider's callback style to a suspended caller by resuming that caller's
 * cancellable continuation with the fetched value.
 */
package abtest

import abtest2.ABTestFetchStrategy
import kotlin.coroutines.resume
import kotlinx.coroutines.CancellableContinuation

// Logs the fetched value and resumes the suspended getValueSuspend call with it.
class ResultLogCallback(
    private val provider: NewABTestProvider,
    private val key: String,
    private val strategy: ABTestFetchStrategy,
    private val continuation: CancellableContinuation<Any?>
) : NewABTestProvider.ResultCallback<Any?> {
    override fun onResult(result: Any?) {
        provider.logInfo("getValueSuspend result key=$key strategy=$strategy result=$result")
        // A continuation can be resumed only once, so onResult must not be delivered twice.
        continuation.resume(result)
    }
}
