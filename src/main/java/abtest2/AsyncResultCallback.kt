/*
 * Wraps a plain (Any?) -> Unit lambda as a ResultCallback, logging the result through the
 * provider's log settings before passing it to the lambda unchanged.
 */
package abtest2

import com.ez.commerce.utils.LogUtil

class AsyncResultCallback(
    private val provider: SelfABTestProvider,
    private val key: String,
    private val strategy: ABTestFetchStrategy,
    private val callback: (Any?) -> Unit
) : SelfABTestProvider.ResultCallback<Any?> {
    override fun onResult(result: Any?) {
        if (provider.logEnabled) LogUtil.i(provider.logTag, "async result key=$key strategy=$strategy result=$result")
        callback.invoke(result)
    }
}
