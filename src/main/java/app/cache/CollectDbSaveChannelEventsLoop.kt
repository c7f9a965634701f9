package app.cache

import app.model.LogRecordBean

private class CollectDbSaveChannelEventsLoop(private val batchList: MutableList<LogRecordBean>) {

    suspend fun run() {
        // Never ends by itself; it stops only when cancelled or when receive fails on a closed
        // channel.
        while (true) {
            val firstItem = RecordMgr.getEventChannel().receive()
            batchList.add(firstItem)
        }
    }
}
