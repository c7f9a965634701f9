/*
 * Robolectric tests of AdMgr, driven through BridgeManager the way the game calls it, against an
 * AppLovin SDK whose loads are logged under the StandInAds tag and steered by extra parameters
 * such as fail_loads and revenue. Each test builds a fresh EzMainActivity and waits for the five
 * ad slots. It then checks what the game's callback hears, which messages go to Unity, which
 * events reach Firebase, Adjust and the record server, and how loading, retrying, replacing and
 * hiding behave. Shows are spaced 600 ms apart to get past the bridge's fast-click guard.
 */
package ad

import android.app.AlertDialog
import android.os.Looper
import android.view.ViewGroup
import android.widget.TextView
import abtest2.ABTestFetchStrategy
import abtest2.ABTestManager2
import abtest2.ConfigScope
import app.adconfig.AdConfigManager
import app.commerce.CommercePrefs
import app.model.LogRecordBean
import com.applovin.sdk.AppLovinSdk
import com.ez.commerce.ad.IAdShowCallback
import com.ez.commerce.billing.adfree.AdFreeManager
import com.ez.commerce.inter.BridgeManager
import com.ez.commerce.inter.EzMainActivity
import com.ez.localserver.AbRoutes
import com.ez.localserver.LocalServer
import com.ez.localserver.RecordRoutes
import com.ez.localserver.Reply
import com.google.firebase.analytics.FirebaseAnalytics
import com.google.gson.Gson
import com.unity3d.player.UnityPlayer
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLog
import testsupport.cachedRecords
import testsupport.tracked
import testsupport.waitFor
import java.io.OutputStream
import java.io.PrintStream
import java.time.Duration
import java.util.Collections

@RunWith(RobolectricTestRunner::class)
class AdMgrTest {
    companion object {
        @BeforeClass @JvmStatic fun server() = LocalServer.start()
    }

    /** What the game hears through its callback. */
    private class Calls : IAdShowCallback {
        val log = mutableListOf<String>()
        override fun onAdShow() { log.add("show") }
        override fun onAdClicked() { log.add("click") }
        /**
         * Written as "close <fromAd> <rewardCount>"; "close false 0" means nothing was shown.
         */
        override fun onAdClose(fromAd: Boolean, rewardCount: Int) { log.add("close $fromAd $rewardCount") }
    }

    private lateinit var activity: EzMainActivity

    @Before
    fun start() {
        // Each test's app makes its own slots.
        AdMgr.getAdsByType().clear()
        // Undoes a failure count an earlier test may have left set.
        settings().setExtraParameter("fail_loads", "0")
        // Clearing the log makes load counts and load order start from this test.
        ShadowLog.clear()
        UnityPlayer.sentMessages.clear()
        // Building the activity starts the app, which creates the slots and begins preloading.
        activity = Robolectric.buildActivity(EzMainActivity::class.java).setup().get()
        // Tests act only once all five slots exist.
        waitFor("ad slots") { AdMgr.getAdsByType().size == 5 }
    }

    private fun settings() = AppLovinSdk.getInstance(RuntimeEnvironment.getApplication()).settings

    /**
     * Counts load requests for one format, e.g. "REWARDED", in the SDK's log.
     */
    private fun loads(format: String) = ShadowLog.getLogsForTag("StandInAds").count { it.msg.startsWith("load $format") }

    /** Waits out the bridge's 500 ms fast-click guard (wall clock). */
    private fun pause() = Thread.sleep(600)

    /** Runs [show] after the fast-click guard, then the main looper until [calls] closes. */
    private fun show(calls: Calls, show: () -> Unit) {
        pause()
        show()
        // Waits until the callback reports a close, whatever its arguments.
        waitFor("close") { calls.log.any { it.startsWith("close") } }
    }

    /** RecordMgr's record of [event] at [entrance]: in its database cache or at the record server. */
    private fun recorded(event: String, entrance: String, match: (LogRecordBean) -> Boolean = { true }) =
        recorded(event) { it.entrance == entrance && match(it) }

    private fun recorded(event: String, match: (LogRecordBean) -> Boolean): Boolean {
        // Records the server received, parsed back into the bean the cache holds.
        val sent = RecordRoutes.records.map { Gson().fromJson(it.toString(), LogRecordBean::class.java) }
        // A debug build prefixes its event names with "test_".
        return (sent + cachedRecords()).any { it.event.endsWith(event) && match(it) }
    }

    /** The threads the stand-in's loads are asked on from now, read off the log as it is written. */
    private fun loadThreads(): List<Thread> {
        // Log lines can be written from any thread, so the list is synchronized.
        val threads = Collections.synchronizedList(mutableListOf<Thread>())
        val out = ShadowLog.stream
        // Wraps the current stream, passing every line through, and notes the thread of each load
        // line; with no stream set, output goes nowhere.
        ShadowLog.stream = object : PrintStream(out ?: OutputStream.nullOutputStream(), true) {
            override fun println(x: String?) {
                if (x != null && "/StandInAds: load " in x) threads.add(Thread.currentThread())
                out?.println(x)
            }
        }
        // The list keeps filling after this returns, as later loads are logged.
        return threads
    }

    @Test
    fun startPreloadsTheRewardFirstThenTheSwitchedOnTypes() {
        // Hooked in before the preloads are logged, so both load threads are caught.
        val threads = loadThreads()
        waitFor("reward and inter preloaded") { AdMgr.isAdReady("reward") && AdMgr.isAdReady("inter") }
        // Dropping everything from " sample" on leaves only the format, e.g. "load REWARDED".
        val order = ShadowLog.getLogsForTag("StandInAds").map { it.msg.substringBefore(" sample") }
        assertEquals(listOf("load REWARDED", "load INTER"), order)
        // Both preloads ask the SDK on the main thread.
        assertEquals(List(2) { Looper.getMainLooper().thread }, threads.toList())
        // The first reward revenue is kept.
        assertEquals(0.01f, AdMgr.getFirstRewardRevenue(), 0f)
    }

    @Test
    fun anInterstitialShowsWithItsCallbackRevenueAndEvents() {
        waitFor("inter") { AdMgr.isAdReady("inter") }
        val calls = Calls()
        show(calls) { BridgeManager.showInterAd("entrance_level_end", calls) }
        // An interstitial closes with fromAd true and a reward count of 0.
        assertEquals(listOf("show", "close true 0"), calls.log)
        val events = FirebaseAnalytics.getInstance(activity).loggedEvents
        // The impression event carries the unit name of the ad shown.
        waitFor("impression") { events.any { it.first == "ad_impression" && it.second!!.getString("ad_unit_name") == "sample_inter_unit" } }
        val adjust = ShadowLog.getLogsForTag("Adjust").map { it.msg }
        // Adjust receives the ad revenue tagged with the same unit.
        assertTrue(adjust.any { it.startsWith("trackAdRevenue") && "unit=sample_inter_unit" in it })
        // Key behaviour: 0.01 in revenue meets event_h (0.01) and two steps of event_i (0.004).
        waitFor("key behaviour") { ShadowLog.getLogsForTag("Adjust").count { "token=samplei" in it.msg } == 2 }
        assertEquals(1, ShadowLog.getLogsForTag("Adjust").count { "token=sampleh" in it.msg })
        // Each step of the show must reach both the record pipeline and event tracking for this
        // entrance.
        for (event in listOf("ad_trigger", "ad_prepare", "ad_show", "ad_close")) {
            waitFor("$event recorded") { recorded(event, "entrance_level_end") }
            waitFor("$event tracked") { tracked(event, "entrance_level_end") }
        }
        // It reloads after it closed.
        waitFor("inter reloaded") { AdMgr.isAdReady("inter") }
    }

    @Test
    fun aRewardNotReadyWaitsBehindTheLoadingDialogThenShowsOrGivesUp() {
        waitFor("reward") { AdMgr.isAdReady("reward") }
        // Its reload after this show fails, so the next ask finds no reward ready.
        settings().setExtraParameter("fail_loads", "1")
        val first = Calls()
        // This show uses the ready reward; with fail_loads at 1, its reload fails.
        show(first) { BridgeManager.showRewardAd("entrance_first", first) }
        assertEquals(listOf("show", "close true 1"), first.log)
        val calls = Calls()
        show(calls) {
            // Checked inside the block, so it holds right before the ask.
            assertFalse(AdMgr.isAdReady("reward"))
            BridgeManager.showRewardAd("entrance_chest", calls)
            // Runs the main looper so the loading dialog gets shown.
            shadowOf(Looper.getMainLooper()).idle()
            assertTrue(ShadowDialog.getLatestDialog() is LoadingDialog)
        }
        // The next load succeeds while the dialog waits, so the reward still shows and pays one.
        assertEquals(listOf("show", "close true 1"), calls.log)
        // The dialog is dismissed once the wait ends.
        assertFalse(ShadowDialog.getLatestDialog().isShowing)
        // While loads keep failing, the wait gives up after 10 polls of 500 ms.
        settings().setExtraParameter("fail_loads", "100")
        val next = Calls()
        show(next) { BridgeManager.showRewardAd("entrance_next", next) }
        val late = Calls()
        show(late) { BridgeManager.showRewardAd("entrance_late", late) }
        // With every load failing, the wait gives up and the game hears only a close, with no show
        // and no reward.
        assertEquals(listOf("close false 0"), late.log)
        assertFalse(ShadowDialog.getLatestDialog().isShowing)
    }

    /** Has the app fetch AB traffic that hands out [config] as inter_replace_config, and waits until it applies. */
    private fun serveInterReplace(config: JSONObject) {
        LocalServer.route("/api/app/ab/traffic") {
            // Putting the config in the variant id makes each served config a distinct variant.
            Reply.ok(AbRoutes.experiments().put(JSONObject().put("experimentId", "exp_ads_replace").put("variantId", "var_$config")
                .put("needConfirmation", false).put("parameters", JSONObject().put("inter_replace_config", config.toString()))))
        }
        // Asks for the key only to make the app fetch traffic now; the answer is ignored.
        ABTestManager2.getValueAsync("inter_replace_config", "", {}, ConfigScope.NEW_AB, ABTestFetchStrategy.ASYNC)
        // Waits until AdConfigManager holds the config with the requested switch.
        waitFor("inter_replace_config") { AdConfigManager.getInterReplaceConfig()?.switch == config.getInt("switch") }
    }

    @Test
    fun anInterstitialStandsInForARewardWhenItPaysMore() {
        waitFor("reward and inter") { AdMgr.isAdReady("reward") && AdMgr.isAdReady("inter") }
        // The next interstitial pays 0.02: 0.02 × 0.8 beats the reward's 0.01.
        settings().setExtraParameter("revenue", "0.02")
        val inter = Calls()
        // The interstitial reloaded after this show carries the revenue of 0.02.
        show(inter) { BridgeManager.showInterAd("entrance_inter", inter) }
        waitFor("inter reloaded") { AdMgr.isAdReady("inter") }
        // Switch 1 turns replacement on, with the interstitial's revenue weighted by 0.8.
        serveInterReplace(JSONObject().put("switch", 1).put("replace_percentage", 0.8))
        try {
            val calls = Calls()
            show(calls) { BridgeManager.showRewardAd("entrance_swap", calls) }
            // The game still sees a rewarded close with one reward, although an interstitial
            // played.
            assertEquals(listOf("show", "close true 1"), calls.log)
            // The reward was not used, so it stays ready.
            assertTrue(AdMgr.isAdReady("reward"))
            waitFor("swap recorded") { recorded("ad_show", "entrance_swap") { it.remark == "mobpub_media_screen" } }
        } finally {
            settings().setExtraParameter("revenue", "0.01")
            serveInterReplace(JSONObject().put("switch", 0))
            AbRoutes.register()
        }
    }

    @Test
    fun aFailedLoadRetriesAfterTwoThenFourSeconds() {
        waitFor("reward") { AdMgr.isAdReady("reward") }
        // The reload after the show and its first retry both fail.
        settings().setExtraParameter("fail_loads", "2")
        val calls = Calls()
        show(calls) { BridgeManager.showRewardAd("entrance_a", calls) }
        // The reload after the show has failed.
        val tried = loads("REWARDED")
        val looper = shadowOf(Looper.getMainLooper())
        // At 1.8 s no retry has happened yet.
        looper.idleFor(Duration.ofMillis(1800))
        assertEquals(tried, loads("REWARDED"))
        // By 2.1 s the first retry, due at 2 s, has been asked; it fails too.
        looper.idleFor(Duration.ofMillis(300))
        assertEquals(tried + 1, loads("REWARDED"))
        // At 5.8 s, still inside the 4 s wait after that retry, no new load.
        looper.idleFor(Duration.ofMillis(3700))
        assertEquals(tried + 1, loads("REWARDED"))
        // At 6.1 s the second retry has gone out and succeeded.
        looper.idleFor(Duration.ofMillis(300))
        assertTrue(AdMgr.isAdReady("reward"))
    }

    @Test
    fun bannerShowsOnlyAtItsSwitchedOnEntranceAndHides() {
        // By then the banner's entrance switches have come in.
        waitFor("inter preloaded") { AdMgr.isAdReady("inter") }
        val calls = Calls()
        // With no banner loaded yet, this first ask closes at once with no show.
        show(calls) { BridgeManager.showBannerAds("entrance_default_banner", calls) }
        assertEquals(listOf("close false 0"), calls.log)
        // The game gets message 122 once the banner has loaded.
        waitFor("122") { "Messenger.OnReceiveMsg(122)" in UnityPlayer.sentMessages }
        val shown = Calls()
        pause()
        // A second ask finds the banner loaded and shows it.
        BridgeManager.showBannerAds("entrance_default_banner", shown)
        waitFor("banner show") { shown.log == listOf("show") }
        // The banner sits in a container found by its tag under the content view.
        val container = activity.findViewById<ViewGroup>(android.R.id.content)!!.findViewWithTag<ViewGroup>("commerce_banner_ad_container")!!
        assertEquals(1, container.childCount)
        BridgeManager.hideBannerAds()
        waitFor("banner hidden") { container.childCount == 0 }
        // Hiding ends the show with a close from the ad and no reward.
        assertEquals(listOf("show", "close true 0"), shown.log)
        val off = Calls()
        // An entrance whose banner switch is off is refused the same way as an unloaded banner.
        show(off) { BridgeManager.showBannerAds("entrance_switched_off", off) }
        assertEquals(listOf("close false 0"), off.log)
    }

    @Test
    fun nativeShowsInItsOwnLayoutAndHides() {
        val calls = Calls()
        show(calls) { BridgeManager.showNativeAd("entrance_native", 900, true, 40, calls) }
        // Message 123 tells the game the native ad has loaded; the first ask only started the
        // load.
        waitFor("123") { "Messenger.OnReceiveMsg(123)" in UnityPlayer.sentMessages }
        val shown = Calls()
        pause()
        BridgeManager.showNativeAd("entrance_native", 900, true, 40, shown)
        waitFor("native show") { shown.log == listOf("show") }
        val container = activity.findViewById<ViewGroup>(android.R.id.content)!!.findViewWithTag<ViewGroup>("commerce_native_ad_container")!!
        // The title comes from the SDK's native ad, bound into the res.ViewIds title view.
        assertEquals("Stand-in ad", container.findViewById<TextView>(res.ViewIds.title_text_view)!!.text)
        BridgeManager.hideNativeAd()
        waitFor("native hidden") { container.childCount == 0 }
        assertEquals(listOf("show", "close true 0"), shown.log)
    }

    @Test
    fun aColdStartOpenAdTellsTheGameWhenLoadedThenShows() {
        val calls = Calls()
        // The first cold-start ask only starts the open ad's load.
        show(calls) { BridgeManager.showOpenAd(true, "entrance_cold", calls) }
        waitFor("121") { "Messenger.OnReceiveMsg(121)" in UnityPlayer.sentMessages }
        // The bridge reports the open slot ready once the load message has gone out.
        assertTrue(BridgeManager.isAdReady("open"))
        val shown = Calls()
        show(shown) { BridgeManager.showOpenAd(true, "entrance_cold", shown) }
        // The second ask shows the loaded open ad.
        assertEquals(listOf("show", "close true 0"), shown.log)
    }

    @Test
    fun anAdFreeUserGetsNoInterstitialButStillTheReward() {
        waitFor("reward and inter") { AdMgr.isAdReady("reward") && AdMgr.isAdReady("inter") }
        // Owning sample_remove_ads marks the user ad-free.
        AdFreeManager.updateAdFreeFromServer(listOf("sample_remove_ads"))
        try {
            val inter = Calls()
            show(inter) { BridgeManager.showInterAd("entrance_free", inter) }
            // The interstitial is refused, and the game hears only a close.
            assertEquals(listOf("close false 0"), inter.log)
            val reward = Calls()
            show(reward) { BridgeManager.showRewardAd("entrance_free", reward) }
            // Rewarded ads still play for an ad-free user.
            assertEquals(listOf("show", "close true 1"), reward.log)
        } finally {
            // Clears the ad-free state so other tests see ads again.
            AdFreeManager.updateAdFreeFromServer(emptyList())
        }
    }

    @Test
    fun theAdjustAdidIsUploadedAndRecorded() {
        waitFor("adid match") { LocalServer.received("/sp/api/ez/v1/adjust/match").isNotEmpty() }
        // The last match request carries the id in its ad_id query parameter.
        val adId = LocalServer.received("/sp/api/ez/v1/adjust/match").last().query["ad_id"]
        // It must be the ad id stored in CommercePrefs.
        assertEquals(CommercePrefs.getAdId(), adId)
        // The upload is also recorded, with the id as its remark.
        waitFor("upload recorded") { recorded("upload_adjust_adid") { it.remark == adId } }
    }

    @Test
    fun levelEventsGoToAxonAndTheDebuggerOpens() {
        // Level numbers reach the AppLovin event log as value parameters, in call order.
        BridgeManager.reportLevelStart(3)
        BridgeManager.reportLevelComplete(3)
        val events = ShadowLog.getLogsForTag("AppLovinEvents").map { it.msg }
        assertEquals(listOf("level_start {value=3}", "level_complete {value=3}"), events)
        // Opening the mediation debugger shows an alert dialog.
        AdMgr.showMediationDebugger()
        assertTrue((ShadowDialog.getLatestDialog() as AlertDialog).isShowing)
    }
}
