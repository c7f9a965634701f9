/*
 * Queues an event for a platform, then starts the pending-operation check loop.
 */
package app.events

suspend fun addPendingOperationContinuation(
    platformKey: String,
    operation: Event
): Unit {
    RecordMgrNew.cache.addPendingOperation(platformKey, operation)
    RecordMgrNew.startCheckPendingOperations()
}
