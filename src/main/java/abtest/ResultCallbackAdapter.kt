package abtest

class ResultCallbackAdapter(
    private val callback: (Any?) -> Unit
) : NewABTestProvider.ISelfABTestCallBack<Any?> {
    override fun onResult(result: Any?) {
        callback(result)
    }
}
