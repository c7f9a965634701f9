/*
 * Polls every five seconds, registering a job for each enabled platform that still has pending
 * operations; the first pass that finds none cancels the check and leaves the loop.
 */
package app.events

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive

suspend fun CoroutineScope.startCheckPendingOperationsContinuation(): Unit {
    while (isActive) {
        // Waiting first means the first check runs five seconds after start.
        delay(5000)
        var hasPendingOperations = false
        for (platform in RecordMgrNew.platforms) {
            val analytics = RecordMgrNew.platforms[platform.key]
            if (analytics?.isEnabled == true) {
                val pendingCount =
                    RecordMgrNew.cache.getPendingOperationCount(platform.key)
                if (pendingCount > 0) {
                    RecordMgrNew.registerPlatformJob(
                        platform.key,
                        platform.value
                    )
                    hasPendingOperations = true
                }
            }
        }
        if (!hasPendingOperations) {
            RecordMgrNew.cancelCheckPendingOperations()
            break
        }
    }
}
