/*
 * Implements an A/B test provider on the Sensors ABTest SDK. onInitialize starts the SDK with the
 * configured URL and the extra JSON as global custom properties, and prepare later pushes the
 * refreshed shared properties from ABTestManager. Cached values are read synchronously. Async and
 * fast fetches either suspend until TimedResumeCallback resumes the coroutine or hand the result
 * to a plain callback through dispatchFetch. When logEnabled is set, each read logs its elapsed
 * time.
 */
package abtest2

import android.content.Context
import android.os.SystemClock
import com.ez.commerce.utils.LogUtil
import com.sensorsdata.abtest.OnABTestReceivedData
import com.sensorsdata.abtest.SensorsABTest
import com.sensorsdata.abtest.SensorsABTestConfigOptions
import kotlinx.coroutines.suspendCancellableCoroutine

class SensorsABTestProvider : AbProviderBase("SensorsABTestProvider") {

    /**
     * The custom properties are attached to the options before the SDK starts, so the first fetch
     * already carries them.
     */
    override fun onInitialize(context: Context, config: ProviderConfig) {
        val targetUrl = config.apiUrl
        val customProps = config.extraJson
        val sensorsOptions = SensorsABTestConfigOptions(targetUrl).apply {
            setCustomProperties(customProps)
        }
        if (logEnabled) {
            LogUtil.i(logTag, "设置神策ABTest全局自定义属性成功: $customProps")
        }
        SensorsABTest.startWithConfigOptions(context, sensorsOptions)
        if (logEnabled) {
            LogUtil.i(logTag, "神策ABTest SDK 初始化成功: $targetUrl")
        }
    }

    /**
     * Any exception is caught here and logged only when logging is enabled, so callers never see a
     * failed refresh.
     */
    override fun prepare() {
        try {
            val dynamicProps = ABTestManager.getDynamicProperties()
            SensorsABTest.shareInstance().setCustomProperties(dynamicProps)
            if (logEnabled) {
                LogUtil.i(logTag, "更新神策ABTest全局自定义属性成功: $dynamicProps")
            }
        } catch (e: Exception) {
            if (logEnabled) {
                LogUtil.e(logTag, "更新神策ABTest全局自定义属性失败", e)
            }
        }
    }

    override fun <T> getValue(key: String, defaultValue: T): T {
        val startTime = SystemClock.elapsedRealtime()
        // This reads only what the SDK has cached, without waiting on the network, so the timing
        // log measures just this lookup.
        val value = SensorsABTest.shareInstance().fetchCacheABTest(key, defaultValue)
        if (logEnabled) {
            LogUtil.i(
                logTag,
                "${ABTestFetchStrategy.CACHE} spend time ${SystemClock.elapsedRealtime() - startTime}ms $key $value"
            )
        }
        return value
    }

    override suspend fun fetchValue(key: String, defaultValue: String?, strategy: ABTestFetchStrategy): Any? {
        return when (strategy) {
            ABTestFetchStrategy.CACHE -> getValue(key, defaultValue)
            // The coroutine stays suspended until the SDK calls onResult, which
            // TimedResumeCallback turns into a resume with that value.
            ABTestFetchStrategy.ASYNC -> suspendCancellableCoroutine<Any?> { continuation ->
                val startTime = SystemClock.elapsedRealtime()
                AsyncFetchFunction(SensorsABTest.shareInstance()).invoke(
                    key, defaultValue, TimedResumeCallback(
                        this, strategy, startTime, key, continuation
                    )
                )
            }
            ABTestFetchStrategy.FAST -> suspendCancellableCoroutine<Any?> { continuation ->
                val startTime = SystemClock.elapsedRealtime()
                FastFetchFunction(SensorsABTest.shareInstance()).invoke(
                    key, defaultValue, TimedResumeCallback(
                        this, strategy, startTime, key, continuation
                    )
                )
            }
        }
    }

    override fun <T> getValueAsync(key: String, defaultValue: T, callback: Function1<T, Unit>, strategy: ABTestFetchStrategy) {
        when (strategy) {
            // For cache reads the callback runs synchronously on the calling thread. For the other
            // two strategies it runs from the SDK's result callback.
            ABTestFetchStrategy.CACHE -> callback(getValue(key, defaultValue))
            ABTestFetchStrategy.ASYNC -> dispatchFetch(
                key, defaultValue, strategy,
                NestedAsyncFetchFunction(SensorsABTest.shareInstance()), callback
            )
            ABTestFetchStrategy.FAST -> dispatchFetch(
                key, defaultValue, strategy,
                NestedFastFetchFunction(SensorsABTest.shareInstance()), callback
            )
        }
    }

    fun <T> dispatchFetch(
        key: String,
        defaultValue: T,
        strategy: ABTestFetchStrategy,
        fetchFunction: Function3<String, Any?, OnABTestReceivedData<Any?>, Unit>,
        callback: Function1<T, Unit>
    ) {
        // Timing starts just before the fetch call, so the logged time covers the whole SDK round
        // trip to the result.
        val startTime = SystemClock.elapsedRealtime()
        fetchFunction(key, defaultValue, object : OnABTestReceivedData<Any?> {
            override fun onResult(value: Any?) {
                if (logEnabled) {
                    LogUtil.i(logTag, "async $strategy spend time ${SystemClock.elapsedRealtime() - startTime}ms $key $value")
                }
                // The cast is unchecked under erasure, so T must match the type the SDK returns
                // for this default. A mismatch only fails where the callback uses the value.
                @Suppress("UNCHECKED_CAST")
                callback(value as T)
            }
        })
    }

    /**
     * This uses the same delegation as AsyncFetchFunction and FastFetchFunction, but is kept
     * private to this class's callback path.
     */
    private class NestedAsyncFetchFunction(private val test: SensorsABTest) : Function3<String, Any?, OnABTestReceivedData<Any?>, Unit> {
        override fun invoke(key: String, defaultValue: Any?, callback: OnABTestReceivedData<Any?>) = test.asyncFetchABTest(key, defaultValue, callback)
    }

    private class NestedFastFetchFunction(private val test: SensorsABTest) : Function3<String, Any?, OnABTestReceivedData<Any?>, Unit> {
        override fun invoke(key: String, defaultValue: Any?, callback: OnABTestReceivedData<Any?>) = test.fastFetchABTest(key, defaultValue, callback)
    }
}
