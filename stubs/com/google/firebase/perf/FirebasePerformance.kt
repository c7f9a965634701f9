// Stand-in for Firebase Performance (not served): hands out traces that log their metrics.
package com.google.firebase.perf

import com.google.firebase.perf.metrics.Trace

class FirebasePerformance private constructor() {
    fun newTrace(traceName: String): Trace = Trace(traceName)

    companion object {
        private val instance = FirebasePerformance()

        @JvmStatic
        fun getInstance(): FirebasePerformance = instance
    }
}
