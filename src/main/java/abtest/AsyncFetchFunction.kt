package abtest

import abtest2.ABTestFetchStrategy
import abtest2.AbProvider

// Bound reference to NewABTestProvider.asyncFetchABTest.
class AsyncFetchFunction(
    private val receiver: AbProvider
) : (String, Any?, ABTestFetchStrategy, NewABTestProvider.ISelfABTestCallBack<Any?>) -> Unit {
    override fun invoke(
        key: String,
        defaultValue: Any?,
        strategy: ABTestFetchStrategy,
        callback: NewABTestProvider.ISelfABTestCallBack<Any?>
    ) {
        (receiver as NewABTestProvider).asyncFetchABTest(key, defaultValue, strategy, callback)
    }
}
