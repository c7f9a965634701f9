/*
 * Measures launch times from process start: first frame drawn (ttid) and fully drawn (ttfd). Each
 * is recorded at most once, logged, and sent to Firebase Performance through reflection. register
 * hooks the lifecycle callbacks. The first resumed activity gets a frame-metrics listener, and
 * that listener calls reportFirstFrame. reportFullyDrawn is called from outside. The companion
 * holds the shared start time, the once-only flags and the callback lists.
 */
package app.launch

import android.app.Activity
import android.app.Application
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import app.cache.RecordMgr
import app.lifecycle.ActivityLifecycleCallbacksAdapter
import com.ez.commerce.utils.LogUtil
import com.google.firebase.perf.FirebasePerformance
import java.lang.ref.WeakReference
import java.util.concurrent.atomic.AtomicBoolean

class AppLaunchTracker private constructor() : ActivityLifecycleCallbacksAdapter() {

    private var firstResume = true

    companion object {

        val instance = AppLaunchTracker()
        /**
         * Uses the process start time when it is readable and positive. If the call throws or
         * returns 0, it falls back to the clock value when this companion is first initialized,
         * which gives shorter measurements. For example, a start of 1000 and a first frame at 1850
         * give ttid 850.
         */
        private val processStartMs: Long = (try {
            android.os.Process.getStartElapsedRealtime()
        } catch (e: Exception) {
            0L
        }).takeIf { it > 0L } ?: SystemClock.elapsedRealtime()
        /**
         * These flags make each metric report only once, even if a report method is called more
         * than once.
         */
        private val firstFrameDrawn = AtomicBoolean(false)
        private val fullyDrawnReported = AtomicBoolean(false)
        private val firstFrameCallbacks = ArrayList<() -> Unit>()
        private val fullyDrawnCallbacks = ArrayList<() -> Unit>()

        /**
         * Stays 0 until reportFirstFrame runs; the same holds for ttfdMs until reportFullyDrawn
         * runs.
         */
        var ttidMs: Long = 0L
            private set
        var ttfdMs: Long = 0L
            private set

        internal fun reportFirstFrame(source: String) {
            if (!firstFrameDrawn.compareAndSet(false, true)) {
                return
            }
            ttidMs = SystemClock.elapsedRealtime() - processStartMs
            LogUtil.i("LaunchMgr", "$source onFirstFrameDrawn ttid=${ttidMs} ms")

            if (firstFrameCallbacks.isNotEmpty()) {
                // The list is copied and cleared under the lock, and the callbacks run after the
                // lock is released. Each callback runs once, and none of them runs while the lock
                // is held.
                val callbacks = synchronized(instance) { firstFrameCallbacks.toList().also { firstFrameCallbacks.clear() } }
                callbacks.forEach { it() }
            }

            reportToFirebasePerf("app_start_ttid", "ttid_ms", ttidMs)
        }

        /**
         * Any exception is caught and logged, so failed reporting never reaches the caller. If
         * getInstance or newTrace returns null, the method returns without logging.
         */
        private fun reportToFirebasePerf(traceName: String, metricName: String, value: Long) {
            try {
                val fpClass = FirebasePerformance::class.java
                val fpInstance = fpClass.getMethod("getInstance").invoke(null) ?: return
                val trace = fpClass.getMethod("newTrace", String::class.java).invoke(fpInstance, traceName) ?: return
                val traceClass = trace.javaClass
                traceClass.getMethod("start").invoke(trace)
                traceClass.getMethod("putMetric", String::class.java, Long::class.javaPrimitiveType).invoke(trace, metricName, value)
                traceClass.getMethod("stop").invoke(trace)
            } catch (e: ClassNotFoundException) {
                LogUtil.e("LaunchMgr", "FirebasePerformance not found, skip reporting", e)
            } catch (e: Exception) {
                LogUtil.e("LaunchMgr", "reportToFirebasePerf error", e)
            }
        }
    }

    private var callbacksRegistered = false
    fun register(app: Application) {
        // A second register call returns here, so the lifecycle callbacks are never added twice.
        if (callbacksRegistered) {
            return
        }
        callbacksRegistered = true
        app.registerActivityLifecycleCallbacks(this)
    }

    override fun onActivityResumed(activity: Activity) {
        super.onActivityResumed(activity)
        // Only the first resumed activity gets a frame listener; later resumes do nothing here.
        if (firstResume) {
            firstResume = false
            ActivityFrameWatcher(activity).attachFrameListener()
        }
    }

    class ActivityFrameWatcher(activity: Activity) {
        /**
         * The weak reference keeps the watcher from holding the activity. If the activity has
         * already been collected, attachFrameListener does nothing.
         */
        val activityRef = WeakReference(activity)
        /**
         * FrameMetricsListener reads and sets this flag, so only the first frame-metrics delivery
         * counts.
         */
        var reported = false

        fun attachFrameListener() {
            val activity = activityRef.get() ?: return
            try {
                // Frame metrics are delivered on the main-looper handler, so the plain
                // reported flag needs no synchronization.
                activity.window.addOnFrameMetricsAvailableListener(
                    FrameMetricsListener(this),
                    Handler(Looper.getMainLooper())
                )
            } catch (e: Exception) {
            }
        }
    }

    /**
     * Runs once. It records the time, then calls RecordMgr, then drains the waiting callbacks,
     * then reports to Firebase. The lock here is the same object that reportFirstFrame locks,
     * because instance is the only object created.
     */
    fun reportFullyDrawn() {
        if (!fullyDrawnReported.compareAndSet(false, true)) return
        ttfdMs = SystemClock.elapsedRealtime() - processStartMs
        LogUtil.i("LaunchMgr", "onReportFullyDrawn ttfd=${ttfdMs} ms")

        RecordMgr.recordReportFullDrawn()

        if (fullyDrawnCallbacks.isNotEmpty()) {
            val callbacks = synchronized(this) {
                fullyDrawnCallbacks.toList().also { fullyDrawnCallbacks.clear() }
            }
            callbacks.forEach { it() }
        }

        reportToFirebasePerf("app_start_ttfd", "ttfd_ms", ttfdMs)
    }
}
