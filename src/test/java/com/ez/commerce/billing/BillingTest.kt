/*
 * Robolectric tests drive the SDK's billing service from start to end against a local server and
 * StandInStore: the product query, restore statistics, unpaid, paid and consumable purchases,
 * reconnecting after a failed connection, and the test screen the bridge opens. Billing work
 * resumes on the main looper, so every wait goes through waitFor, which turns the looper between
 * checks; a plain sleep would leave that work stalled. Each test starts only once billing reports
 * connected. Each test ends only once the purchase lock can be taken from the main thread, so the
 * next test's looper reset cannot drop a step that still holds it. Outcome and Heard record
 * callbacks as strings and the tests compare whole lists, so an extra or repeated callback fails
 * the assertion.
 */
package com.ez.commerce.billing

import android.app.Activity
import android.os.Looper
import android.widget.LinearLayout
import com.android.billingclient.api.StandInStore
import com.ez.commerce.EzCommerceSdk
import com.ez.commerce.api.BillingCallback
import com.ez.commerce.api.ProductInfo
import com.ez.commerce.api.PurchaseInfo
import com.ez.commerce.billing.activity.BillingTestActivity
import com.ez.commerce.billing.google.GoogleBillingClient
import com.ez.commerce.billing.storage.BillingDatabase
import com.ez.commerce.billing.storage.PurchaseEntity
import com.ez.commerce.inter.BridgeManager
import com.ez.localserver.BillingRoutes
import com.ez.localserver.LocalServer
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.async
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeoutOrNull
import org.junit.After
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import testsupport.looperTurn
import testsupport.recorded
import testsupport.tracked

@OptIn(ExperimentalCoroutinesApi::class)
@RunWith(RobolectricTestRunner::class)
class BillingTest {
    /**
     * The local server runs for the whole class; goOffline after the last test frees its port.
     */
    companion object {
        @BeforeClass @JvmStatic fun server() = LocalServer.start()
        @AfterClass @JvmStatic fun freePort() = LocalServer.goOffline()
    }

    /**
     * Read on every use rather than cached; the !! fails the test at once if the SDK has no
     * billing service.
     */
    private val billing get() = EzCommerceSdk.getBillingService()!!

    /** Runs the main looper until [done] holds. */
    private fun waitFor(what: String, done: () -> Boolean) = testsupport.waitFor(what, 30_000, looperTurn(10), done)

    /**
     * A fresh, fully set-up Activity on each call, handed to purchaseProduct to host the purchase
     * flow.
     */
    private fun activity(): Activity = Robolectric.buildActivity(Activity::class.java).setup().get()

    /** The stored purchases, read while the main looper runs (billing work resumes on it while holding the lock). */
    private fun stored(): List<PurchaseEntity> {
        // The query runs on an IO thread because the main thread must keep turning the looper: the
        // billing steps that hold the lock resume there, and blocking the main thread on the lock
        // would never let them release it.
        val rows = CoroutineScope(Dispatchers.IO).async { BillingDatabase.withPurchaseDaoLock { it.getAllPurchases() } }
        waitFor("stored purchases") { rows.isCompleted }
        // getCompleted throws unless the Deferred has finished, and the wait above ensures that it
        // has; an exception thrown inside the query is rethrown here.
        return rows.getCompleted()
    }

    /** Records each callback of a purchase or restore as "name:detail". */
    private class Outcome : BillingCallback.IPurchaseCallback, BillingCallback.IRestoreCallback {
        /**
         * Keeps order and duplicates, so a test asserting listOf("success") also proves that no
         * second callback came.
         */
        val calls = mutableListOf<String>()
        /**
         * Replaced rather than appended: a success holds its single purchase, and a restore holds
         * its whole list.
         */
        var purchases = emptyList<PurchaseInfo>()
        override fun onPurchaseSuccess(purchaseInfo: PurchaseInfo) { purchases = listOf(purchaseInfo); calls += "success" }
        override fun onPurchaseCancelled(code: Int) { calls += "cancelled:$code" }
        override fun onPurchaseFailed(code: Int, message: String) { calls += "failed:$code" }
        override fun onRestoreSuccess(purchases: List<PurchaseInfo>) { this.purchases = purchases; calls += "restored" }
        override fun onRestoreEmpty() { calls += "empty" }
        override fun onRestoreFailed(code: Int, message: String) { calls += "restoreFailed:$code" }
    }

    /**
     * Every test needs a connected client; this waits up to the 30 s limit, turning the looper,
     * until billing says so.
     */
    @Before
    fun connected() = waitFor("billing connected at start") { billing.isConnected() }

    /**
     * Lets billing work still waiting on the main looper finish before the next test resets the looper (dropping a step
     * that holds the purchase lock): the lock is taken here on the main thread, so no main-looper work can still hold it.
     */
    @After
    fun settle() = waitFor("purchase lock") { runBlocking { withTimeoutOrNull(100) { BillingDatabase.withPurchaseDaoLock { } } } != null }

    @Test
    fun productsAreListedWithTheStorePrices() {
        // Stays null until the callback runs, which is what the wait below polls.
        var products: List<ProductInfo>? = null
        billing.queryProducts(EzCommerceSdk.getData().getBillingProductInfos(), object : BillingCallback.IProductQueryCallback {
            override fun onQuerySuccess(products0: List<ProductInfo>) { products = products0 }
            // A failed query fails the test with the message billing passed on.
            override fun onQueryFailed(code: Int, message: String) = throw AssertionError(message)
        })
        waitFor("products") { products != null }
        // Ids are compared as a set, so the order of the answer doesn't matter; sample_vip_weekly
        // is the only subscription.
        assertEquals(setOf("sample_coins_100", "sample_coins_500", "sample_remove_ads", "sample_vip_weekly"), products!!.map { it.productId }.toSet())
        assertEquals("subs", products!!.single { it.productId == "sample_vip_weekly" }.productType)
        // Read only after the query has answered.
        assertEquals("$2.99", billing.getProductFormattedPrice("sample_remove_ads"))
    }

    @Test
    fun aRestoreRequestIsRecordedInTheStatisticsAndTheIapRecords() {
        // Only the records of the restore are awaited, not its callback.
        billing.restorePurchases("stats_entrance", Outcome())
        // RecordMgr keeps the product id as the location.
        waitFor("statistics") { recorded("iap_restore_request", "stats_entrance", "sample_remove_ads") }
        // Both stores must see the request: recorded checks the statistics with the product id as
        // location, and tracked checks the IAP record with the entrance.
        waitFor("iap record") { tracked("iap_restore_request", "stats_entrance") }
    }

    @Test
    fun anUnpaidPurchaseEndsCancelledAndGrantsNothing() {
        val outcome = Outcome()
        // No payNext before this purchase, so the store answers it as unpaid.
        billing.purchaseProduct(activity(), "sample_coins_100", "test", outcome)
        waitFor("purchase outcome") { outcome.calls.isNotEmpty() }
        // Exactly one callback, cancelled with code 1, and no success or failure next to it.
        assertEquals(listOf("cancelled:1"), outcome.calls)
        assertTrue(StandInStore.owned().none { it.products[0] == "sample_coins_100" })
    }

    @Test
    fun aPaidPurchaseIsAcknowledgedValidatedStoredAndRestored() {
        // payNext before purchaseProduct is what makes this purchase paid, as against the unpaid
        // test.
        StandInStore.payNext("sample_remove_ads")
        val outcome = Outcome()
        billing.purchaseProduct(activity(), "sample_remove_ads", "test", outcome)
        waitFor("purchase outcome") { outcome.calls.isNotEmpty() }
        assertEquals(listOf("success"), outcome.calls)
        // The token ties the callback's purchase to the stored row, the server's order and the
        // store's owned record.
        val token = outcome.purchases[0].purchaseToken
        // Ad-free already holds when success is reported, before validation is awaited.
        assertTrue(EzCommerceSdk.getAdFreeProvider()!!.isAdFree())

        // Submitted, validated by the server and stored as VALID with the server's order id.
        waitFor("validated") { stored().any { it.purchaseToken == token && it.validationStatus == "VALID" } }
        val row = stored().single { it.purchaseToken == token }
        // The stored serverOrderId must be the id the local server gave the order for this token.
        assertEquals(BillingRoutes.orders[token]!!.id, row.serverOrderId)
        assertTrue(StandInStore.owned().single { it.purchaseToken == token }.isAcknowledged)

        // Restore finds it again: the status query names the Google order id, the row is stored once.
        val restore = Outcome()
        billing.restorePurchases("test", restore)
        waitFor("restore outcome") { restore.calls.isNotEmpty() }
        assertEquals(listOf("restored"), restore.calls)
        assertEquals(listOf(token), restore.purchases.map { it.purchaseToken })
        // A count of 1 shows that the restore matched the existing row instead of inserting a
        // second one.
        assertEquals(1, stored().count { it.purchaseToken == token })
        assertTrue(EzCommerceSdk.getAdFreeProvider()!!.isAdFree())
    }

    @Test
    fun aPaidConsumableIsConsumed() {
        StandInStore.payNext("sample_coins_500")
        val outcome = Outcome()
        billing.purchaseProduct(activity(), "sample_coins_500", "test", outcome)
        waitFor("purchase outcome") { outcome.calls.isNotEmpty() }
        assertEquals(listOf("success"), outcome.calls)
        // Success with no owned purchase of the product left afterwards is how the test sees that
        // the consumable was consumed.
        assertTrue(StandInStore.owned().none { it.products[0] == "sample_coins_500" })
    }

    /** Records each connection callback as "name:detail"; a "connected" that billing's own state denies is marked. */
    private inner class Heard : BillingCallback.IBillingConnectionCallback {
        val calls = mutableListOf<String>()
        /**
         * Reading isConnected inside the callback checks that billing's own state is already
         * updated when callers are told.
         */
        override fun onConnected() { calls += if (billing.isConnected()) "connected" else "connected:not" }
        override fun onDisconnected() { calls += "disconnected" }
        override fun onConnectionFailed(code: Int, message: String) { calls += "failed:$code" }
    }

    @Test
    fun aRetriedInitializeReconnectsAndEveryCallerHearsTheConnection() {
        val app = RuntimeEnvironment.getApplication()
        val products = EzCommerceSdk.getData().getBillingProductInfos()
        // disconnect first, so initialize must open a new connection; failNextConnection makes
        // that one fail, which is reported as failed:2.
        billing.disconnect()
        StandInStore.failNextConnection()
        val first = Heard()
        billing.initialize(app, products, first)
        waitFor("failed connection") { first.calls.isNotEmpty() }
        assertEquals(listOf("failed:2"), first.calls)

        // The retry connects again; a second caller arriving while it connects hears the outcome too.
        val retry = Heard()
        val second = Heard()
        // initialize and connect are called back to back with no looper turn between them, so
        // second arrives while retry's connection is still under way; each must hear "connected"
        // exactly once.
        billing.initialize(app, products, retry)
        GoogleBillingClient.getInstance().connect(second)
        waitFor("connection outcome") { retry.calls.isNotEmpty() && second.calls.isNotEmpty() }
        assertEquals(listOf("connected"), retry.calls)
        assertEquals(listOf("connected"), second.calls)
    }

    @Test
    fun theTestScreenOpensFromTheBridgeAndShowsTheProducts() {
        BridgeManager.goToBillingTest()
        // goToBillingTest starts the screen only once the looper runs, so the looper is idled
        // before the started intent is read.
        shadowOf(Looper.getMainLooper()).idle()
        val intent = shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity
        assertEquals(BillingTestActivity::class.java.name, intent.component!!.className)
        // Robolectric records started activities without launching them, so the test builds the
        // screen from the recorded intent.
        val activity = Robolectric.buildActivity(BillingTestActivity::class.java, intent).setup().get()
        val container = activity.findViewById<LinearLayout>(resources.R.id.container_layout)!!
        // Rows appear only after the products load, so the count is polled; four matches the four
        // products listed in the first test.
        waitFor("product rows") { container.childCount == 4 }
    }
}
