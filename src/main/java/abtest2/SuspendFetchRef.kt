/*
 * Forwards a four-argument fetch to SelfABTestProvider.asyncFetchABTest; fetchValue uses it to
 * start a fetch from inside a suspending call.
 */
package abtest2

class SuspendFetchRef(private val provider: SelfABTestProvider) : (String, Any?, ABTestFetchStrategy, SelfABTestProvider.ResultCallback<Any?>) -> Unit {
    override fun invoke(key: String, defaultValue: Any?, strategy: ABTestFetchStrategy, callback: SelfABTestProvider.ResultCallback<Any?>) {
        provider.asyncFetchABTest(key, defaultValue, strategy, callback)
    }
}
