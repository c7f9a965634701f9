// Stand-in for the Sensors AB test SDK: posts the custom properties to the AB server and keeps the values it answers.
package com.sensorsdata.abtest

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.util.Log
import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.Executors
import org.json.JSONObject

class SensorsABTest private constructor(private val options: SensorsABTestConfigOptions) {
    private val cache = ConcurrentHashMap<String, Any>()
    private val executor = Executors.newSingleThreadExecutor()
    private val mainHandler = Handler(Looper.getMainLooper())

    fun setCustomProperties(customProperties: JSONObject) {
        options.properties = customProperties
    }

    fun <T> fetchCacheABTest(paramName: String, defaultValue: T): T = convert(cache[paramName], defaultValue)

    fun <T> asyncFetchABTest(paramName: String, defaultValue: T, callback: OnABTestReceivedData<T>) {
        request { callback.onResult(convert(cache[paramName], defaultValue)) }
    }

    fun <T> fastFetchABTest(paramName: String, defaultValue: T, callback: OnABTestReceivedData<T>) {
        if (cache.containsKey(paramName)) {
            mainHandler.post { callback.onResult(convert(cache[paramName], defaultValue)) }
        } else {
            asyncFetchABTest(paramName, defaultValue, callback)
        }
    }

    /** POST {"custom_properties": {...}} to the server; it answers {"results": {name: value}}. Callbacks run on main. */
    private fun request(done: (() -> Unit)?) {
        executor.execute {
            try {
                val conn = URL(options.url).openConnection() as HttpURLConnection
                conn.requestMethod = "POST"
                conn.doOutput = true
                conn.setRequestProperty("Content-Type", "application/json")
                val body = JSONObject().put("custom_properties", options.properties ?: JSONObject())
                conn.outputStream.use { it.write(body.toString().toByteArray()) }
                val text = conn.inputStream.use { it.readBytes().toString(Charsets.UTF_8) }
                val results = JSONObject(text).getJSONObject("results")
                results.keys().forEach { cache[it] = results.get(it) }
            } catch (e: Exception) {
                Log.e(TAG, "fetch failed: ${options.url}", e)
            }
            done?.let { mainHandler.post(it) }
        }
    }

    @Suppress("UNCHECKED_CAST")
    private fun <T> convert(value: Any?, defaultValue: T): T {
        val result: Any? = when (defaultValue) {
            is String -> if (value is String || value is JSONObject) value.toString() else null
            is Int -> (value as? Number)?.toInt()
            is Boolean -> value as? Boolean
            is JSONObject -> value as? JSONObject
            null -> value
            else -> null
        }
        return (result ?: defaultValue) as T
    }

    companion object {
        private const val TAG = "SensorsABTest"
        @Volatile
        private var instance: SensorsABTest? = null

        @JvmStatic
        fun startWithConfigOptions(context: Context, options: SensorsABTestConfigOptions) {
            instance = SensorsABTest(options).also { it.request(null) }
        }

        @JvmStatic
        fun shareInstance(): SensorsABTest = checkNotNull(instance) { "SensorsABTest not started" }
    }
}
