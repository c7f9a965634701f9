/*
 * Exercises RecordMgrNew from event to upload. Tracked events and user properties reach both the
 * record server's upload path and the Sensors path. Operations wait as pending database rows until
 * a user id arrives. Failed uploads are retried and, after the last retry, kept in the cache. Each
 * test tracks events and then polls the bodies the local server received; the server is reset
 * before each test, and the routes are re-registered after it because one test replaces the upload
 * route.
 */
package app.events

import app.cache.db.BatchUploadStrategy
import app.cache.db.ServerRecordMgr
import app.commerce.CommercePrefs
import com.ez.commerce.inter.BridgeManager
import com.ez.localserver.EventRoutes
import com.ez.localserver.LocalServer
import com.ez.localserver.Reply
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import testsupport.sleepTurn
import testsupport.waitFor
import java.util.concurrent.atomic.AtomicInteger

@RunWith(RobolectricTestRunner::class)
class RecordMgrNewTest {
    companion object {
        const val UPLOAD = "/api/app/log/upload"
        @BeforeClass @JvmStatic fun server() = LocalServer.start()
    }

    @Before
    fun forget() = LocalServer.reset()

    @After
    fun restoreRoutes() = EventRoutes.register()

    /**
     * Polls check every 50 ms for up to seconds, and the text is the message used on timeout.
     */
    private fun until(seconds: Int = 15, check: () -> Boolean) = waitFor("not within $seconds s", seconds * 1000L, sleepTurn(50), check)

    /** The event name without the "test_" prefix debug builds give server records. */
    private fun JSONObject.named() = optString("event").removePrefix("test_")

    /**
     * Turns the JSON array at key into a list of its objects.
     */
    private fun list(body: JSONObject, key: String) =
        body.getJSONArray(key).let { a -> (0 until a.length()).map { a.getJSONObject(it) } }

    /** The first body received on [path] that holds an item named [event] in [key]. */
    private fun awaitBody(path: String, key: String, event: String, seconds: Int = 15): JSONObject {
        var found: JSONObject? = null
        until(seconds) {
            // Re-reads every received body on each poll, since the matching one may arrive at any
            // time.
            found = LocalServer.received(path).map { it.json() }
                .firstOrNull { b -> list(b, key).any { it.named() == event } }
            found != null
        }
        // Not null here, because until returns only after check has set found.
        return found!!
    }

    /**
     * Counts the server platform's operations still pending in the cache, with runBlocking running
     * the cache call to completion on the test thread.
     */
    private fun pending() = runBlocking { RecordMgrNew.cache.getPendingOperationCount(RecordMgrNew.PLATFORM_SERVER) }

    /**
     * Tracks name for every platform except Sensors, passing true as the last argument.
     */
    private fun track(name: String, props: JSONObject = JSONObject()) =
        RecordMgrNew.trackAppEventNamed(name, props, RecordMgrNew.getNonSensorPlatformKeys(), true)

    @Test
    fun eventsAndPropertiesReachTheRecordServerAndSensors() {
        // The mobile id the start made; the gaid arrives later.
        val moId = CommercePrefs.getMoId()
        // The user id is the mobile id, and ga_1 comes back in the upload as os_adid.
        RecordMgrNew.updateUserId(moId, "ga_1")
        // As the game calls it: an "app" event for every platform, sent at once.
        BridgeManager.setUserLevel(7)
        // The level set just before shows up as user_level in the upload's properties.
        BridgeManager.statEventNew("level_up", "{\"level\":3}", "app", true, false)

        val upload = awaitBody(UPLOAD, "events", "level_up")
        val props = upload.getJSONObject("properties")
        assertEquals(moId, props.getString("user_id"))
        assertEquals("ga_1", props.getString("os_adid"))
        assertEquals("7", props.getString("user_level"))
        val event = list(upload, "events").first { it.named() == "level_up" }
        assertEquals("app", event.getString("event_type"))
        // attribute_value holds the props as a JSON string, so it is parsed again to read level.
        assertEquals(3, JSONObject(event.getString("attribute_value")).getInt("level"))
        // The RAM collector's first sample.
        assertTrue(event.has("phone_remaining_ram"))

        // Sensors: the event under the login id, and the user id set once in the profile.
        val sensors = awaitBody("/sa", "data_list", "level_up")
        val record = list(sensors, "data_list").first { it.optString("event") == "level_up" }
        // distinct_id ends with an underscore followed by the mobile id.
        assertTrue(record.getString("distinct_id").endsWith("_$moId"))
        assertEquals(3, record.getJSONObject("properties").getInt("level"))
        val sent = LocalServer.received("/sa").flatMap { list(it.json(), "data_list") }
        assertTrue(sent.any { it.getString("type") == "profile_set_once" && it.getJSONObject("properties").optString("u_user_id") == moId })
        assertTrue(sent.any { it.getString("type") == "profile_set" && it.getJSONObject("properties").optInt("u_user_level") == 7 })
    }

    @Test
    fun operationsWaitInTheDatabaseUntilTheUserIdArrivesThenRunInOrder() {
        // Without a user id the server platform is not enabled: the operations wait as pending rows.
        // The id the start made is taken back, as on a start before it is handed on.
        until { (RecordMgrNew.platforms[RecordMgrNew.PLATFORM_SERVER] as ServerRecordMgr).userId != null }
        (RecordMgrNew.platforms[RecordMgrNew.PLATFORM_SERVER] as ServerRecordMgr).userId = null
        track("early_1")
        RecordMgrNew.updateUserLevel(4)
        track("early_2")
        // Two events and one level update make three pending rows.
        until { pending() >= 3 }
        // Gives any batching time to run, so that an early upload would show in the check below.
        Thread.sleep(5500)
        // A batch the platform already held before the id was taken back may still go out; the waiting operations may not.
        assertTrue(LocalServer.received(UPLOAD).flatMap { list(it.json(), "events") }.none { it.named().startsWith("early") })

        RecordMgrNew.updateUserId("mo_2", "ga_2")
        val upload = awaitBody(UPLOAD, "events", "early_2")
        // The level update queued between the two events applies by the time early_2 is uploaded.
        assertEquals("4", upload.getJSONObject("properties").getString("user_level"))
        val sent = LocalServer.received(UPLOAD).flatMap { list(it.json(), "events") }.map { it.named() }
        // The waiting operations run in the order they were queued: early_1 before early_2.
        assertEquals(listOf("early_1", "early_2"), sent.filter { it.startsWith("early") })
        until { pending() == 0 }
    }

    /** The upload bodies that carried [event]. */
    private fun tries(event: String) = LocalServer.received(UPLOAD).map { it.json() }
        .filter { b -> list(b, "events").any { it.named() == event } }

    @Test
    fun aFailedUploadIsRetriedAndAfterTheLastRetryKeptInTheDatabase() {
        // Queues a user id first, so the server platform is enabled and uploads.
        RecordMgrNew.enqueueOperation(Event.UpdateUserId("mo_3", "ga_3"), RecordMgrNew.getNonSensorPlatformKeys())
        val failures = AtomicInteger(1)
        var failing = "retry_event"
        // Answers 503 while failures is positive and the body holds the failing name, decrementing
        // failures on each failed try; with failures at 1, the first try fails and the second
        // succeeds.
        LocalServer.route(UPLOAD) {
            if (it.body.contains(failing) && failures.getAndDecrement() > 0) Reply.text("", 503) else Reply.ok()
        }
        track("retry_event")
        until { tries("retry_event").size == 2 }
        val priorities = tries("retry_event").map { b -> list(b, "events").first { it.named() == "retry_event" }.getInt("priority") }
        // The event's priority grows with each try: 1 on the first, 2 on the retry.
        assertEquals(listOf(1, 2), priorities)

        // Every try fails: after the last retry the event is kept in server_cache_record.
        failing = "kept_event"
        // 1 + MAX_RETRY failures cover the first try and every retry, so the event ends up in the
        // database cache.
        failures.set(1 + BatchUploadStrategy.MAX_RETRY)
        track("kept_event")
        val batcher = (RecordMgrNew.platforms[RecordMgrNew.PLATFORM_SERVER] as ServerRecordMgr).eventBatcher
        until { runBlocking { batcher.cacheManager.getCacheStats().databaseCacheCount } >= 1 }
        // One first try plus MAX_RETRY retries went out, and all of them failed.
        assertEquals(1 + BatchUploadStrategy.MAX_RETRY, tries("kept_event").size)

        // The flush sends the cached event once more; failures is now 0, so the try succeeds,
        // bringing the total to 2 + MAX_RETRY bodies.
        batcher.flush()
        until { tries("kept_event").size == 2 + BatchUploadStrategy.MAX_RETRY }
        val kept = list(tries("kept_event").last(), "events").first { it.named() == "kept_event" }
        // The body sent from the cache marks the event with the reason it was cached.
        assertEquals("upload_failed", kept.getString("cache_reason"))
        until { runBlocking { batcher.cacheManager.getCacheStats().databaseCacheCount } == 0 }
    }
}
