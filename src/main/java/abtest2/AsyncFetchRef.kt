/*
 * Adapts SelfABTestProvider.asyncFetchABTest into a four-argument function object, so callers can
 * invoke a fetch directly with key, default, strategy and callback.
 */
package abtest2

class AsyncFetchRef(private val provider: SelfABTestProvider) : (String, Any?, ABTestFetchStrategy, SelfABTestProvider.ResultCallback<Any?>) -> Unit {
    override fun invoke(key: String, defaultValue: Any?, strategy: ABTestFetchStrategy, callback: SelfABTestProvider.ResultCallback<Any?>) {
        provider.asyncFetchABTest(key, defaultValue, strategy, callback)
    }
}
