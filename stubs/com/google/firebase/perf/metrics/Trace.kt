// Stand-in for a Firebase Performance trace: keeps its metrics and logs them when stopped.
package com.google.firebase.perf.metrics

import android.util.Log

class Trace(val name: String) {
    val metrics = LinkedHashMap<String, Long>()

    /**
     * Starts no timer here, unlike Firebase, which times the trace from start to stop.
     */
    fun start() {}

    fun putMetric(metricName: String, value: Long) {
        metrics[metricName] = value
    }

    fun stop() {
        Log.i("FirebasePerformance", "trace $name $metrics")
    }
}
