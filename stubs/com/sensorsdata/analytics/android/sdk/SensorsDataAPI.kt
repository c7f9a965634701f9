// Replacement of the Sensors analytics SDK (its modules are not served): queues track and profile records with the
// super properties and the login id, and posts them as {"data_list": [...]} to the Sensors server each flush interval.
package com.sensorsdata.analytics.android.sdk

import android.content.Context
import android.util.Log
import org.json.JSONArray
import org.json.JSONObject
import java.net.HttpURLConnection
import java.net.URL
import java.util.UUID
import java.util.concurrent.ConcurrentLinkedQueue
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean

class SensorsDataAPI private constructor(context: Context?, private val options: SAConfigOptions?) {
    private val prefs = context?.getSharedPreferences("sensors_analytics_replacement", Context.MODE_PRIVATE)
    private val superProperties = JSONObject()
    /**
     * Records are held only in memory and are lost if the process ends before a flush, unlike
     * Sensors, which stores them in a database until they are sent.
     */
    private val queue = ConcurrentLinkedQueue<JSONObject>()
    private val scheduled = AtomicBoolean(false)
    private val executor = Executors.newSingleThreadScheduledExecutor { Thread(it, "sensors-flush").apply { isDaemon = true } }
    private val anonymousId: String = prefs?.getString(KEY_ANONYMOUS_ID, null)
        ?: UUID.randomUUID().toString().also { prefs?.edit()?.putString(KEY_ANONYMOUS_ID, it)?.apply() }
    @Volatile
    private var loginId: String? = prefs?.getString(KEY_LOGIN_ID, null)

    fun registerSuperProperties(properties: JSONObject) = synchronized(superProperties) {
        properties.keys().forEach { superProperties.put(it, properties.get(it)) }
    }

    fun login(loginId: String) {
        if (loginId == this.loginId) return
        this.loginId = loginId
        prefs?.edit()?.putString(KEY_LOGIN_ID, loginId)?.apply()
        enqueue("track_signup", "\$SignUp", JSONObject())
    }

    fun profileSet(properties: JSONObject) = enqueue("profile_set", null, properties)

    fun profileSetOnce(properties: JSONObject) = enqueue("profile_set_once", null, properties)

    fun trackAppInstall() {
        if (prefs == null || prefs.getBoolean(KEY_INSTALL_TRACKED, false)) return
        prefs.edit().putBoolean(KEY_INSTALL_TRACKED, true).apply()
        track("\$AppInstall", JSONObject())
    }

    fun track(eventName: String, properties: JSONObject) {
        val merged = synchronized(superProperties) { JSONObject(superProperties.toString()) }
        properties.keys().forEach { merged.put(it, properties.get(it)) }
        enqueue("track", eventName, merged)
    }

    private fun enqueue(type: String, event: String?, properties: JSONObject) {
        val options = options ?: run { Log.w(TAG, "SDK not started, drop $type $event"); return }
        val record = JSONObject()
            .put("type", type)
            .put("distinct_id", loginId ?: anonymousId)
            .put("anonymous_id", anonymousId)
            .put("time", System.currentTimeMillis())
            .put("properties", JSONObject(properties.toString()))
        event?.let { record.put("event", it) }
        loginId?.let { record.put("login_id", it) }
        // Of the options only logEnabled, flushInterval and serverUrl are read, so auto-tracking
        // and encryption never happen, unlike Sensors, which acts on those settings.
        if (options.logEnabled) Log.i(TAG, "enqueue $record")
        queue.add(record)
        // Flushes only by timer, unlike Sensors, which also flushes once enough records are
        // queued.
        if (scheduled.compareAndSet(false, true)) {
            executor.schedule({ scheduled.set(false); flush() }, options.flushInterval.toLong(), TimeUnit.MILLISECONDS)
        }
    }

    /** Posts the queued records; on failure they go back to the queue for the next flush. */
    private fun flush() {
        val options = options ?: return
        val batch = generateSequence { queue.poll() }.toList()
        if (batch.isEmpty()) return
        try {
            val conn = URL(options.serverUrl).openConnection() as HttpURLConnection
            conn.requestMethod = "POST"
            conn.doOutput = true
            conn.setRequestProperty("Content-Type", "application/json")
            conn.outputStream.use { it.write(JSONObject().put("data_list", JSONArray(batch)).toString().toByteArray()) }
            if (conn.responseCode !in 200..299) throw IllegalStateException("HTTP ${conn.responseCode}")
            conn.inputStream.close()
        } catch (e: Exception) {
            Log.e(TAG, "flush failed, ${batch.size} records kept", e)
            queue.addAll(batch)
        }
    }

    companion object {
        private const val TAG = "SA.SensorsDataAPI"
        private const val KEY_ANONYMOUS_ID = "anonymous_id"
        private const val KEY_LOGIN_ID = "login_id"
        private const val KEY_INSTALL_TRACKED = "app_install_tracked"

        @Volatile
        private var instance: SensorsDataAPI? = null
        private val disabled by lazy { SensorsDataAPI(null, null) }

        @JvmStatic
        fun startWithConfigOptions(context: Context, options: SAConfigOptions) = synchronized(this) {
            if (instance == null) instance = SensorsDataAPI(context.applicationContext, options)
        }

        /** Before the start every call is dropped. */
        @JvmStatic
        fun sharedInstance(): SensorsDataAPI = instance ?: disabled
    }
}
