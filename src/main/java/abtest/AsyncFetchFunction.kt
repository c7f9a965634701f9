/*
 * Wraps a provider so that its asynchronous fetch can be passed wherever a plain four-argument
 * function value is expected.
 */
package abtest

import abtest2.ABTestFetchStrategy

// Bound reference to NewABTestProvider.asyncFetchABTest.
class AsyncFetchFunction(
    private val receiver: NewABTestProvider
) : (String, Any?, ABTestFetchStrategy, NewABTestProvider.ResultCallback<Any?>) -> Unit {
    override fun invoke(
        key: String,
        defaultValue: Any?,
        strategy: ABTestFetchStrategy,
        callback: NewABTestProvider.ResultCallback<Any?>
    ) {
        // Arguments are forwarded unchanged, and the value arrives later through callback.
        receiver.asyncFetchABTest(key, defaultValue, strategy, callback)
    }
}
