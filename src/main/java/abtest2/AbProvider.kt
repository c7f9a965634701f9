package abtest2

interface AbProvider {

    fun onPrivacyFlowFinished()

    fun prepare()

    fun <T> getValue(key: String, defaultValue: T): T

    fun <T> getValueAsync(
        key: String,
        defaultValue: T,
        callback: (T) -> Unit,
        strategy: ABTestFetchStrategy
    )

    /**
     * Unlike getValue, the result is untyped; a null default may come back as null.
     */
    suspend fun fetchValue(
        key: String,
        defaultValue: String?,
        strategy: ABTestFetchStrategy
    ): Any?

    /**
     * The manager reads values only when this is true.
     */
    fun isInitialized(): Boolean

    fun notifyConfigChanged()

    fun addListener(listener: ConfigListener)

}
