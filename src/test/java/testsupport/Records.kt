/*
 * Checks that look for an event first among what the local test server received and then in the
 * recorder's unsent store, so the event counts before or after upload; recorded serves RecordMgr
 * and tracked serves RecordMgrNew, and the store reads block the test thread through runBlocking.
 */
package testsupport

import app.events.RecordMgrNew
import app.model.LogRecordBean
import com.ez.commerce.EzCommerceDatabase
import com.ez.localserver.LocalServer
import com.ez.localserver.RecordRoutes
import kotlinx.coroutines.runBlocking

/** RecordMgr's rows still in cache_record: each of [statuses], msg null or "cache". */
fun cachedRecords(statuses: List<Int> = listOf(0)): List<LogRecordBean> = runBlocking {
    EzCommerceDatabase.withCacheRecordDaoLock { dao ->
        statuses.flatMap { status -> listOf(null, "cache").flatMap { dao.queryByStatusAndMsg(it, 0, 1000, status) } }
    }
}

/** RecordMgr's [event] from [entrance] at [location]: uploaded or still in its cache. */
fun recorded(event: String, entrance: String, location: String): Boolean {
    // Only the end of the event name must match, so a prefixed name still counts; entrance and
    // location must be equal.
    val of = { e: String?, from: String?, at: String? -> e.orEmpty().endsWith(event) && from == entrance && at == location }
    if (RecordRoutes.records.any { of(it.optString("event"), it.optString("entrance"), it.optString("location")) }) return true
    return cachedRecords().any { of(it.event, it.entrance, it.location) }
}

/** RecordMgrNew's [event] from [entrance]: sent to the record server or waiting among its pending operations. */
fun tracked(event: String, entrance: String): Boolean {
    // A plain substring test over whole texts, so both may match in any field.
    val of = { text: String -> event in text && entrance in text }
    if (LocalServer.received("/api/app/log/upload").any { of(it.body) }) return true
    return runBlocking { RecordMgrNew.cache.getPendingOperations(RecordMgrNew.PLATFORM_SERVER, 0, 0, 1000) }.any { of(it.operation.toString()) }
}
