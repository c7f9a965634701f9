/*
 * Adapts the SDK's fast fetch into a three-argument function, so fetch code can take the strategy
 * as a value.
 */
package abtest2

import com.sensorsdata.abtest.OnABTestReceivedData
import com.sensorsdata.abtest.SensorsABTest

class FastFetchFunction(private val sensorsABTest: SensorsABTest) : Function3<String, Any?, OnABTestReceivedData<Any?>, Unit> {
    override fun invoke(key: String, defaultValue: Any?, callback: OnABTestReceivedData<Any?>) {
        sensorsABTest.fastFetchABTest(key, defaultValue, callback)
    }
}
