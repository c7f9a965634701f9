/*
 * Robolectric tests check that BridgeManager, the entry point the game calls, passes values and
 * calls through correctly. It covers device and app values against the request JSON, the encrypted
 * mobile string, time zone offsets, billing answers, A/B scopes, statistics columns, Adjust and
 * Firebase, app status timing, the warm open ad, vibration and the screens it opens. The local
 * server starts once for the class and stays up. The first SDK start in this process runs a
 * country look-up and a purchase restore in the background. Tests that read country or time zone
 * values first wait for the look-up through lookUpSettled. The @After hook waits for the restore,
 * because the next test's looper reset would drop its remaining steps and leave the purchase lock
 * held.
 */
package com.ez.commerce.inter

import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.net.NetworkInfo
import android.net.Uri
import android.os.Environment
import android.os.Looper
import android.os.Vibrator
import abtest2.AbTestCallback
import ad.AdMgr
import app.commerce.CommercePrefs
import com.android.billingclient.api.StandInStore
import com.ez.commerce.EzCommerceDatabase
import com.ez.commerce.EzCommerceSdk
import com.ez.commerce.ad.IAdShowCallback
import com.ez.commerce.billing.adfree.AdFreeManager
import com.ez.commerce.net.CountryManager
import com.ez.commerce.net.HttpUtils
import com.ez.commerce.utils.DESUtil
import com.ez.localserver.LocalServer
import com.ez.localserver.RecordRoutes
import com.google.firebase.analytics.FirebaseAnalytics
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowNetworkInfo
import org.robolectric.shadows.ShadowStatFs
import org.robolectric.shadows.ShadowSystemClock
import testsupport.cachedRecords
import testsupport.waitFor
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class BridgeManagerTest {
    companion object {
        @BeforeClass @JvmStatic fun server() = LocalServer.start()
    }

    /**
     * A getter, so every use reads the current application.
     */
    private val app: Context get() = RuntimeEnvironment.getApplication()

    /** Lets the country look-up of the first start in this process end (it stores the country and time zone). */
    private fun lookUpSettled() {
        // Polls the flag CountryManager sets while a look-up runs; if no look-up is running, the
        // wait passes at once.
        waitFor("country look-up") { !CountryManager.requestInFlight.get() }
        Thread.sleep(100) // the callback's last steps after it clears requestInFlight
    }

    /**
     * The first start in this process restores purchases under the purchase lock; lets it end here, as the next
     * test's looper reset would drop its steps and leave the lock held.
     */
    @After
    fun settleStartUpRestore() {
        // The BillingManager log is read afresh on each check, since the restore writes to it as
        // it runs.
        val logs = { ShadowLog.getLogsForTag("BillingManager").map { it.msg } }
        // Without an "Initializing" entry no start-up ran during this test, so no restore can be
        // pending.
        if (logs().none { it.startsWith("Initializing") }) return
        // The restore counts as ended once both its "Restore " and "database data" messages are
        // logged.
        waitFor("start-up restore") { logs().any { it.startsWith("Restore ") } && logs().any { it.startsWith("database data") } }
    }

    /** The columns RecordMgr keeps for [event]: uploaded or still in its cache. */
    private fun columns(event: String): List<List<String?>> {
        // Matched by suffix, so any prefix on the event name is ignored.
        val sent = RecordRoutes.records.filter { it.optString("event").endsWith(event) }
            .map { r -> listOf("location", "remark", "remark2", "curr_count", "trans_count").map { r.optString(it, null) } }
        // Records not yet uploaded are read from the cache with the same five fields, in the same
        // order.
        val kept = cachedRecords().filter { it.event.endsWith(event) }
            .map { listOf(it.location, it.remark, it.remark2, it.currCount, it.transCount) }
        // Uploaded records come first, then cached ones; tests using single() need the record to
        // be in exactly one of the two places.
        return sent + kept
    }

    @Test
    fun deviceAndAppInfoAgreeWithTheRequestParameters() {
        // Country and time zone come from the start-up look-up, so it must end before they are
        // compared.
        lookUpSettled()
        val mobile = JSONObject(BridgeManager.getMobileJson())
        assertEquals(mobile.getInt("app_version"), BridgeManager.appVersion())
        assertEquals("en", BridgeManager.language())
        assertEquals(mobile.getString("lang"), BridgeManager.language())
        // The mobile id made at this start.
        assertEquals(CommercePrefs.getMoId(), BridgeManager.mobileId())
        assertEquals(mobile.getString("mobile_id"), BridgeManager.mobileId())
        assertEquals(mobile.getString("gaid"), BridgeManager.gaid())
        // The bridge and the request JSON must give the same install day count, 1.
        assertEquals(1, BridgeManager.installDays())
        assertEquals(1, mobile.getInt("install_days"))
        assertEquals("us", BridgeManager.country())
        assertTrue(BridgeManager.isDebug())

        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 1000, 600, 512)
        // ShadowStatFs counts blocks of 4096 bytes, so the 512 available blocks are 2 097 152
        // bytes, which getAvailableSpace gives as 2.0, that is, in units of 1 048 576 bytes.
        assertEquals(2.0, BridgeManager.getAvailableSpace(), 0.0)
        val since = BridgeManager.getIntervalFromAppStart()
        ShadowSystemClock.advanceBy(Duration.ofSeconds(2))
        // The interval follows the shadow clock: advancing it by 2 s adds exactly 2000 ms.
        assertEquals(since + 2000, BridgeManager.getIntervalFromAppStart())

        assertTrue(BridgeManager.isNetConnected())
        // A disconnected Wi-Fi NetworkInfo becomes the active network, and the connectivity
        // broadcast is sent; idling the looper delivers it, and only then does isNetConnected turn
        // false.
        val off = ShadowNetworkInfo.newInstance(
            NetworkInfo.DetailedState.DISCONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.DISCONNECTED
        )
        shadowOf(app.getSystemService(ConnectivityManager::class.java)).setActiveNetworkInfo(off)
        app.sendBroadcast(Intent(ConnectivityManager.CONNECTIVITY_ACTION))
        shadowOf(Looper.getMainLooper()).idle()
        assertFalse(BridgeManager.isNetConnected())
    }

    @Test
    fun theUrlMobileValueIsTheRequestJsonUnderTheServerPackageAndFollowsUpdates() {
        val plain = JSONObject(BridgeManager.getMobileJson())
        assertEquals(EzCommerceSdk.getPkgName(), plain.getString("package_name"))
        val decrypted = JSONObject(DESUtil.decrypt(BridgeManager.getUrlMobileStr())!!)
        assertEquals("com.ez.commerce.sample", decrypted.getString("package_name"))
        // The two JSON strings differ only in package_name; put replaces that field in place, so
        // the string comparison also checks that every other field and their order match.
        assertEquals(plain.put("package_name", EzCommerceSdk.getServerPkgName()).toString(), decrypted.toString())

        HttpUtils.updateUserLevel(9)
        // The level set here shows on the next getUrlMobileStr, as the string "9".
        assertEquals("9", JSONObject(DESUtil.decrypt(BridgeManager.getUrlMobileStr())!!).getString("user_level"))
    }

    @Test
    fun theSetTimeZoneGivesItsOffsetWithDaylightSaving() {
        // The look-up also stores a time zone, so it must end first or it could overwrite the zone
        // set below.
        lookUpSettled()
        val summer = 1_719_835_200_000L // 2024-07-01 12:00 UTC
        val winter = 1_704_110_400_000L // 2024-01-01 12:00 UTC
        BridgeManager.setTimeZone("Europe/Berlin")
        assertEquals("Europe/Berlin", BridgeManager.getTimeZone())
        // getTimeOffset takes an instant: Berlin gives 7 200 000 ms (two hours) in summer and 3
        // 600 000 ms (one hour) in winter, and Shanghai, without daylight saving, gives 28 800 000
        // ms (eight hours).
        assertEquals(7_200_000L, BridgeManager.getTimeOffset(summer))
        assertEquals(3_600_000L, BridgeManager.getTimeOffset(winter))
        BridgeManager.setTimeZone("Asia/Shanghai")
        assertEquals(28_800_000L, BridgeManager.getTimeOffset(summer))
        // Null is kept as "", which TimeZone reads as GMT.
        BridgeManager.setTimeZone(null)
        assertEquals("", BridgeManager.getTimeZone())
        assertEquals(0L, BridgeManager.getTimeOffset(summer))
    }

    /** What the game hears from the billing calls, in order. */
    private class BillingCalls : BridgeManager.IBillingCallback, BridgeManager.IProductQueryCallback, BridgeManager.IRestoreCallback {
        /**
         * Each callback only appends, so the last entry is always the newest answer.
         */
        val log = mutableListOf<String>()
        override fun onPurchaseSuccess() { log += "success" }
        override fun onPurchasePending() { log += "pending" }
        override fun onPurchaseFailed() { log += "failed" }
        override fun onPurchaseCancelled() { log += "cancelled" }
        override fun onQuerySuccess() { log += "queried" }
        override fun onQueryFailed() { log += "queryFailed" }
        override fun onRestoreSuccess() { log += "restored" }
        override fun onRestoreEmpty() { log += "empty" }
        override fun onRestoreFailed() { log += "restoreFailed" }
    }

    @Test
    fun billingThroughTheBridgeFlattensTheServicesAnswers() {
        waitFor("billing connected") { BridgeManager.isBillingConnected() }
        val calls = BillingCalls()
        // next notes the log size, makes the call, waits for at least one more entry, and returns
        // the newest one.
        fun next(what: String, call: () -> Unit): String {
            val n = calls.log.size
            call()
            waitFor(what) { calls.log.size > n }
            return calls.log.last()
        }
        assertEquals("queried", next("query") { BridgeManager.queryAllProducts(calls) })
        assertEquals("$2.99", BridgeManager.getProductFormattedPrice("sample_remove_ads"))
        // An unknown product gives an empty string, not null.
        assertEquals("", BridgeManager.getProductFormattedPrice("no_such_product"))
        // A null payload, and nothing owned yet, so the answer is empty; the wait below accepts
        // the record either uploaded or still cached.
        assertEquals("empty", next("restore before buying") { BridgeManager.restorePurchases(null, calls) })
        // The default payload is the entrance of the restore's statistics.
        waitFor("restore recorded") { RecordRoutes.records.any { it.optString("event").endsWith("iap_restore_request") && it.optString("entrance") == "unity_restore" } ||
            runBlocking { EzCommerceDatabase.withCacheRecordDaoLock { it.queryByStatusAndMsg(null, 0, 1000, 0) } }
                .any { it.event.endsWith("iap_restore_request") && it.entrance == "unity_restore" } }

        // A blank product id answers failed.
        assertEquals("failed", next("no product") { BridgeManager.purchaseProduct(" ", null, calls) })
        // purchaseProduct takes no activity here, so one is set up and kept until the finally
        // block.
        val activity = Robolectric.buildActivity(Activity::class.java).setup()
        try {
            assertEquals("cancelled", next("unpaid") { BridgeManager.purchaseProduct("sample_remove_ads", null, calls) })
            // A cancelled purchase leaves the product invalid; only the paid one below makes it
            // valid.
            assertFalse(BridgeManager.isProductValid("sample_remove_ads"))
            StandInStore.payNext("sample_remove_ads")
            assertEquals("success", next("paid") { BridgeManager.purchaseProduct("sample_remove_ads", "shop", calls) })
            assertTrue(BridgeManager.isProductValid("sample_remove_ads"))
            assertEquals("restored", next("restore") { BridgeManager.restorePurchases("settings", calls) })
        } finally {
            // The activity is destroyed and ad-free is cleared with an empty server list, so this
            // purchase's state doesn't reach later tests.
            activity.pause().stop().destroy()
            AdFreeManager.updateAdFreeFromServer(emptyList())
        }
    }

    @Test
    fun abPlatformStringsChooseTheirScopes() {
        var results = 0
        val callback = object : AbTestCallback {
            override fun onResult() { results++ }
        }
        // Each value is served by one scope only; an unknown platform string reads Sensors.
        val served = listOf(
            Triple("AB", "level_cap", "30"),
            Triple("newAB", "nab_value", "nab_a"),
            Triple("sensors", "sensors_value", "sensors_a"),
            Triple("other", "sensors_value", "sensors_a"),
        )
        // Each value is loaded asynchronously under its platform and then read from the cache
        // under that same platform; the platform is the assertion's message.
        for ((platform, key, value) in served) {
            val n = results
            BridgeManager.getAbTestConfigAsync(key, "def", callback, platform)
            waitFor("$platform async") { results > n }
            assertEquals(platform, value, BridgeManager.getAbTestConfigCache(key, "def", platform))
        }
        // Reading under another platform's scope gives the default, so AB and newAB values aren't
        // shared.
        assertEquals("def", BridgeManager.getAbTestConfigCache("level_cap", "def", "newAB"))
        assertEquals("def", BridgeManager.getAbTestConfigCache("nab_value", "def", "AB"))
        val n = results
        // Without a platform, both the fast load and the cache read reach the Sensors value.
        BridgeManager.getAbTestConfigFast("sensors_value", "def", callback)
        waitFor("fast") { results > n }
        assertEquals("sensors_a", BridgeManager.getAbTestConfigCache("sensors_value", "def"))
    }

    @Test
    fun bothStatEventFormsFillTheirRecordColumns() {
        // The short form passes a name and three JSON strings; the long form passes a name, mo,
        // three JSON strings and a config string.
        BridgeManager.statEvent("bridge_short", "{\"j\":1}", "{\"a\":2}", "{\"p\":3}")
        BridgeManager.statEvent("bridge_long", "mo", "{\"e\":1}", "{\"a\":2}", "{\"p\":3}", "cfg")
        // A record may already be uploaded or still cached, so columns searches both places.
        waitFor("short form") { columns("bridge_short").isNotEmpty() }
        waitFor("long form") { columns("bridge_long").isNotEmpty() }
        // The short form has no mo parameters: its event, ad and purchase data take the long form's slots.
        assertEquals(listOf(null, "{\"j\":1}", "{\"a\":2}", "{\"p\":3}", null), columns("bridge_short").single())
        assertEquals(listOf("mo", "{\"e\":1}", "{\"a\":2}", "{\"p\":3}", "cfg"), columns("bridge_long").single())
    }

    @Test
    fun adjustEventsAndFirebaseUserPropertiesReachTheirSdks() {
        BridgeManager.trackEvent("bridge_event", "tok_bridge")
        BridgeManager.trackEvent("bridge_no_token", null)
        waitFor("adjust event") { ShadowLog.getLogsForTag("Adjust").any { it.msg == "trackEvent {token=tok_bridge}" } }
        // The event without a token logs no trackEvent, so exactly one reaches Adjust.
        assertEquals(1, ShadowLog.getLogsForTag("Adjust").count { it.msg.startsWith("trackEvent") })

        val properties = FirebaseAnalytics.getInstance(app).userProperties
        BridgeManager.setFirebaseUserProperty("bridge_vip", "1")
        // A blank property name is ignored, so the value "2" is stored under no key.
        BridgeManager.setFirebaseUserProperty(" ", "2")
        assertEquals("1", properties["bridge_vip"])
        assertFalse(properties.containsValue("2"))
        // Setting a null value removes the property.
        BridgeManager.setFirebaseUserProperty("bridge_vip", null)
        assertFalse(properties.containsKey("bridge_vip"))
    }

    @Test
    fun theAppStatusListenerHearsForegroundAndBackgroundWithTheirTimes() {
        val heard = mutableListOf<String>()
        val listener = object : IAppStatusWithTimeListener {
            override fun onAppForeground(name: String, time: Long) { heard += "foreground $name $time" }
            override fun onAppBackground(name: String, time: Long) { heard += "background $name $time" }
        }
        BridgeManager.registerAppStatusWithTimeListener(listener)
        val game = Robolectric.buildActivity(EzMainActivity::class.java).setup()
        // One background and foreground round before clearing, so only the timed round below is
        // heard.
        game.pause().stop().restart().resume()
        val name = EzMainActivity::class.java.name
        heard.clear()
        ShadowSystemClock.advanceBy(Duration.ofSeconds(3))
        game.pause().stop()
        ShadowSystemClock.advanceBy(Duration.ofSeconds(5))
        game.restart().resume()
        // Each event carries the time spent in the state it leaves: 3000 ms in the foreground
        // before going to the background, then 5000 ms in the background before returning.
        assertEquals(listOf("background $name 3000", "foreground $name 5000"), heard)
        BridgeManager.unregisterAppStatusWithTimeListener(listener)
        game.pause().stop().destroy()
        // After unregistering, the final pause and stop add nothing.
        assertEquals(2, heard.size)
    }

    @Test
    fun aWarmOpenAdIsTimedFromItsShowAndTheDebuggerOpens() {
        // Emptied first, so the wait below sees only the five slots made for this activity.
        AdMgr.getAdsByType().clear()
        val game = Robolectric.buildActivity(EzMainActivity::class.java).setup()
        try {
            waitFor("ad slots") { AdMgr.getAdsByType().size == 5 }
            // 0 until a warm open ad has shown.
            assertEquals(0L, BridgeManager.getTimeMillisSinceLastHotOpenAdShow())
            val closes = mutableListOf<String>()
            val callback = object : IAdShowCallback {
                override fun onAdShow() {}
                override fun onAdClicked() {}
                override fun onAdClose(fromAd: Boolean, rewardCount: Int) { closes += "close $fromAd" }
            }
            // The first ask finds none ready and loads one; past the 500 ms fast-click guard the next one shows.
            BridgeManager.showOpenAd(false, "entrance_warm", callback)
            waitFor("open ad loaded") { BridgeManager.isAdReady("open") }
            Thread.sleep(600)
            BridgeManager.showOpenAd(false, "entrance_warm", callback)
            waitFor("open ad closed") { closes.size == 2 }
            // The first close, not from an ad, answers the ask that found none ready; the second
            // closes the ad that showed.
            assertEquals(listOf("close false", "close true"), closes)
            val since = BridgeManager.getTimeMillisSinceLastHotOpenAdShow()
            ShadowSystemClock.advanceBy(Duration.ofSeconds(4))
            // Like the app-start interval, this one follows the shadow clock: 4 s later it is 4000
            // ms more.
            assertEquals(since + 4000, BridgeManager.getTimeMillisSinceLastHotOpenAdShow())

            BridgeManager.showAdDebugger(null)
            // The debugger dialog shows only once the looper has idled.
            shadowOf(Looper.getMainLooper()).idle()
            assertTrue((ShadowDialog.getLatestDialog() as? AlertDialog)?.isShowing == true)
        } finally {
            game.pause().stop().destroy()
        }
    }

    @Test
    fun vibrationGoesToTheVibratorWithItsDuration() {
        val vibrator = shadowOf(app.getSystemService(Vibrator::class.java))
        BridgeManager.vibrate()
        // With no arguments the duration is 100 ms; the three-argument form uses its first value,
        // 300 ms.
        assertEquals(100L, vibrator.milliseconds)
        BridgeManager.vibrate(300L, 20L, 128)
        assertEquals(300L, vibrator.milliseconds)
        vibrator.setHasVibrator(false)
        // With no vibrator the call is dropped, so the recorded duration stays 300.
        BridgeManager.vibrate(700L, 20L, 128)
        assertEquals(300L, vibrator.milliseconds)
    }

    @Test
    fun storageSettingsStorePageAndReviewOpenTheirScreens() {
        val started = shadowOf(RuntimeEnvironment.getApplication())
        // true once the storage settings screen has been started.
        assertTrue(BridgeManager.goToStorageManagement())
        assertEquals("android.settings.INTERNAL_STORAGE_SETTINGS", started.nextStartedActivity.action)

        BridgeManager.openGooglePlayStore()
        val store = started.nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, store.action)
        assertEquals(Uri.parse("market://details?id=com.ez.commerce.sample"), store.data)
        // The store page is opened for the sample package, in the store's own app.
        assertEquals("com.android.vending", store.`package`)

        val reviewed = mutableListOf<Boolean>()
        BridgeManager.requestAppReview(object : IRequestAppReviewListener {
            override fun onReviewFlowComplete(success: Boolean) { reviewed += success }
        })
        // The review flow finishes only when the looper idles; it then reports success and opens
        // the same store page as openGooglePlayStore.
        assertTrue(reviewed.isEmpty())
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(listOf(true), reviewed)
        assertEquals(store.data, started.nextStartedActivity.data)
    }
}
