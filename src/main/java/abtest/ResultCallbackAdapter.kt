/*
 * Lets a Kotlin lambda serve as a provider ResultCallback, passing each result straight through.
 */
package abtest

class ResultCallbackAdapter(
    private val callback: (Any?) -> Unit
) : NewABTestProvider.ResultCallback<Any?> {
    override fun onResult(result: Any?) {
        callback(result)
    }
}
