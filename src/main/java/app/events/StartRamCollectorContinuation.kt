/*
 * Refreshes the memory level at once, then every 30 seconds until cancelled.
 */
package app.events

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive

suspend fun CoroutineScope.startRamCollectorContinuation(): Unit {
    while (isActive) {
        RecordMgrNew.updateMemoryLevel()
        delay(30000)
    }
}
