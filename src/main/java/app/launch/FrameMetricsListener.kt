/*
 * Handles frame metrics for the watched window. On the first delivery it marks the watcher
 * reported, triggers reportFirstFrame and removes itself; later deliveries return early.
 */
package app.launch

import android.view.FrameMetrics
import android.view.Window

internal class FrameMetricsListener(
    private val owner: AppLaunchTracker.ActivityFrameWatcher
) : Window.OnFrameMetricsAvailableListener {
    override fun onFrameMetricsAvailable(window: Window?, metrics: FrameMetrics?, dropCount: Int) {
        if (owner.reported) {
            return
        }
        owner.reported = true

        AppLaunchTracker.reportFirstFrame("FrameMetrics")
        window?.removeOnFrameMetricsAvailableListener(this)
    }
}
