/*
 * Drives the record manager against the local server replacement to check that recorded events are
 * cached in the database, sent together in one batch when the app goes to the background, kept
 * while offline or after a failed upload, and removed only after a successful upload. Each test
 * records through RecordMgr, then polls what the server received and what rows are cached until
 * the expected state appears. The server starts once per class and is reset before each test. The
 * mobile id is set in both the prefs and the manager, so batches carry a known id.
 */
package app.cache

import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.net.NetworkInfo
import android.os.Looper
import app.commerce.CommercePrefs
import app.model.LogRecordBean
import com.ez.commerce.inter.EzMainActivity
import com.ez.commerce.utils.TimeIntervalUtils
import com.ez.localserver.LocalServer
import com.ez.localserver.RecordRoutes
import com.ez.localserver.Reply
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Before
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowNetworkInfo
import testsupport.cachedRecords
import testsupport.sleepTurn
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class RecordMgrTest {
    companion object {
        @BeforeClass @JvmStatic fun server() = LocalServer.start()
        const val BATCH = "/sp/api/ez/action/collect/batch"
    }

    private val context: Context get() = RuntimeEnvironment.getApplication()

    @Before
    fun ready() {
        // Reset before each test so that uploads from earlier tests cannot satisfy this test's
        // checks.
        LocalServer.reset()
        // The prefs and RecordMgr get the same id, and the first test expects it as the batch's
        // mobile_id.
        CommercePrefs.setMoId("mo_records")
        RecordMgr.updateMoId("mo_records")
    }

    /** Lets an upload run end inside its test: its reset message would not outlive the test's main looper. */
    @After
    fun settle() = Thread.sleep(300)

    /**
     * Polls check every 50 ms until it holds, within the time limit testsupport.waitFor applies.
     */
    private fun waitFor(what: String, check: () -> Boolean) = testsupport.waitFor(what, turn = sleepTurn(50), done = check)

    /**
     * True once any record the server received has an event name ending in event; endsWith lets a
     * prefix come before the name.
     */
    private fun uploaded(event: String) = RecordRoutes.records.any { it.getString("event").endsWith(event) }

    /**
     * Reads the cached rows that cachedRecords returns for the values 0 and 1, and keeps those
     * whose event ends with event.
     */
    private fun stored(event: String): List<LogRecordBean> = cachedRecords(listOf(0, 1)).filter { it.event.endsWith(event) }

    /** Changes the connectivity the system reports and broadcasts it, as Android does. */
    private fun setNetwork(connected: Boolean) {
        // Builds a Wi-Fi NetworkInfo whose state and detailed state both match connected.
        val state = if (connected) NetworkInfo.State.CONNECTED else NetworkInfo.State.DISCONNECTED
        val info = ShadowNetworkInfo.newInstance(
            if (connected) NetworkInfo.DetailedState.CONNECTED else NetworkInfo.DetailedState.DISCONNECTED,
            ConnectivityManager.TYPE_WIFI, 0, true, state
        )
        // The reported network is set before the broadcast, so receivers read the new state when
        // they handle it.
        shadowOf(context.getSystemService(ConnectivityManager::class.java)).setActiveNetworkInfo(info)
        context.sendBroadcast(Intent(ConnectivityManager.CONNECTIVITY_ACTION))
        // Runs the main looper so the broadcast's receivers have finished before the caller
        // continues.
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test
    fun recordedEventsLandInTheReplacementInABatchAndLeaveTheDatabase() {
        RecordMgr.recordEventWithDefaults("rec_batch_a", "entrance_a", remark = "r1", currCount = "3")
        RecordMgr.recordEventWithDefaults("rec_batch_b", "entrance_b")
        // Holds once both rows are cached or an earlier flush already uploaded them, so
        // backgrounding never happens before the records exist.
        waitFor("stored") { stored("rec_batch_a").size + stored("rec_batch_b").size == 2 || uploaded("rec_batch_b") }

        // Going to the background flushes the database cache.
        AppStatusListener().onAppBackground()
        waitFor("batch uploaded") { uploaded("rec_batch_a") && uploaded("rec_batch_b") }
        // Takes the one batch body containing rec_batch_a; single fails if the event went out in
        // no batch or in two.
        val batch = LocalServer.received(BATCH).map { it.json() }
            .single { it.toString().contains("rec_batch_a") }
        assertEquals("mo_records", batch.getString("mobile_id"))
        val details = batch.getJSONArray("log_detail_list")
        // Turns log_detail_list into a list and takes the single entry for rec_batch_a.
        val first = (0 until details.length()).map { details.getJSONObject(it) }
            .single { it.getString("event").endsWith("rec_batch_a") }
        assertEquals("entrance_a", first.getString("entrance"))
        assertEquals("r1", first.getString("remark"))
        assertEquals("3", first.getString("curr_count"))
        // Rows leave the database only after the upload succeeds, so this waits instead of
        // asserting at once.
        waitFor("deleted after upload") { stored("rec_batch_a").isEmpty() && stored("rec_batch_b").isEmpty() }
    }

    @Test
    fun anEventRecordedOfflineIsKeptAndUploadedWhenTheNetworkReturns() {
        // After an upload the batching path waits 15 s, so only the reconnect can upload below.
        AppStatusListener().onAppBackground()
        // record_last_upload_time is under 15 000 ms old only after the background flush has
        // uploaded, so the 15 s wait after an upload is already running.
        waitFor("an upload ran") { TimeIntervalUtils.getIntervalFromNow("record_last_upload_time") < 15_000 }
        // Disconnected before recording, so the event cannot go out and stays cached.
        setNetwork(false)
        RecordMgr.recordEventWithDefaults("rec_offline")

        waitFor("kept offline") { stored("rec_offline").isNotEmpty() }
        // While it waits for a later upload, the cached row's msg reads cache.
        assertEquals("cache", stored("rec_offline").single().msg)
        assertFalse(uploaded("rec_offline"))

        setNetwork(true)
        waitFor("uploaded on reconnect") { uploaded("rec_offline") }
        waitFor("deleted after upload") { stored("rec_offline").isEmpty() }
    }

    @Test
    fun aFailedUploadKeepsTheRowsAndTheRetryUploadsThem() {
        // With the server offline the background upload fails, and finally restarts the server
        // even if a wait times out, so later checks still have a server.
        LocalServer.goOffline()
        try {
            RecordMgr.recordEventWithDefaults("rec_failed")
            waitFor("stored") { stored("rec_failed").isNotEmpty() }
            AppStatusListener().onAppBackground()
            // The failed upload leaves the single row in place, marked cache.
            waitFor("marked for later") { stored("rec_failed").singleOrNull()?.msg == "cache" }
        } finally {
            LocalServer.start()
        }
        assertFalse(uploaded("rec_failed"))

        // The retry cool-down ends after 15 s on the main looper.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(15))
        waitFor("uploaded by the retry") { uploaded("rec_failed") }
        waitFor("deleted after upload") { stored("rec_failed").isEmpty() }
    }

    @Test
    fun aRetryThatFindsTheDeviceOfflineLeavesTheUploadToTheReconnect() {
        // The batch path answers 503, so the upload fails while the server stays reachable.
        LocalServer.route(BATCH) { Reply.text("", 503) }
        try {
            RecordMgr.recordEventWithDefaults("rec_retry_offline")
            waitFor("stored") { stored("rec_retry_offline").isNotEmpty() }
            AppStatusListener().onAppBackground()
            waitFor("marked for later") { stored("rec_retry_offline").singleOrNull()?.msg == "cache" }
        } finally {
            // Restores the normal record routes, so the later upload on reconnect succeeds.
            RecordRoutes.register()
        }
        // The failed run ends and starts its 15 s retry cool-down, which ends while the device is offline.
        waitFor("retry cool-down started") {
            // Waits for the DelayHandler log line that starts the retry cool-down, so the network
            // is cut only after the retry is scheduled.
            ShadowLog.getLogsForTag("RecordMgr_DelayHandler").any { "开始重试 CD" in it.msg }
        }
        // The cool-down ends while the device is disconnected, so the retry finds no network and
        // only the reconnect below can upload.
        setNetwork(false)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(15))

        setNetwork(true)
        waitFor("uploaded on reconnect") { uploaded("rec_retry_offline") }
        waitFor("deleted after upload") { stored("rec_retry_offline").isEmpty() }
    }

    @Test
    fun theGameActivitysStartUpReportIsRecordedAndUploaded() {
        // setup runs the activity through create, start and resume, which records the start-up
        // report.
        Robolectric.buildActivity(EzMainActivity::class.java).setup()
        // Accepts the report either still cached or already uploaded by an earlier flush.
        waitFor("recorded") { stored("start_Activity_onResume").isNotEmpty() || uploaded("start_Activity_onResume") }

        AppStatusListener().onAppBackground()
        waitFor("uploaded") { uploaded("start_Activity_onResume") }
        // remark: ms since the app started.
        val report = RecordRoutes.records.last { it.getString("event").endsWith("start_Activity_onResume") }
        // The remark must parse as a long of zero or more.
        assertTrue(report.getString("remark").toLong() >= 0)
    }
}
