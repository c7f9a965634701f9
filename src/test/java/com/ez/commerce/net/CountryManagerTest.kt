/*
 * Robolectric tests of CountryManager's country look-up through the local server's /json route.
 * Before each test, a look-up begun by the app start is allowed to finish. Then the confirmed
 * flag, retry count and failure flag kept on the object are cleared, and the server is reset, so
 * counts of received requests start at zero. lookUp blocks on a latch until the listener fires and
 * returns what tryGetCountryInfo itself returned.
 */
package com.ez.commerce.net

import app.commerce.CommercePrefs
import com.ez.localserver.LocalServer
import com.ez.localserver.Reply
import org.json.JSONObject
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import testsupport.poll
import testsupport.sleepTurn
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class CountryManagerTest {
    companion object {
        @BeforeClass @JvmStatic fun server() = LocalServer.start()
        @AfterClass @JvmStatic fun freePort() = LocalServer.goOffline()
        const val PATH = "/json"
    }

    /** Asks for the country and waits for the listener; returns what tryGetCountryInfo returned. */
    private fun lookUp(isReTry: Boolean = false): Boolean {
        val latch = CountDownLatch(1)
        val asked = CountryManager.tryGetCountryInfo(isReTry, object : CountryManager.CountryListener {
            override fun onCountryResult() = latch.countDown()
        })
        // Fails after 10 s without a callback; the listener fires even for asks that send no
        // request, as the repeat below shows.
        assertTrue(latch.await(10, TimeUnit.SECONDS))
        return asked
    }

    /** Lets the look-up the app started finish, then forgets its outcome (kept in the object across tests). */
    @Before
    fun unconfirmed() {
        poll(10_000, sleepTurn(20)) { !CountryManager.requestInFlight.get() }
        Thread.sleep(100) // the callback's last steps after it clears requestInFlight
        CommercePrefs.setBoolPref("commerce_key_bool_country_confirm", false)
        CountryManager.isCountryConfirmed()
        CountryManager.retryCount = 0
        CountryManager.fetchFailed.set(false)
        LocalServer.reset()
    }

    @Test
    fun lookUpConfirmsTheCountryOfThisMachinesIpOnce() {
        assertTrue(lookUp())
        assertTrue(CountryManager.isCountryConfirmed())
        assertEquals("us", CommercePrefs.getTelephonyCountry())
        assertEquals("America/New_York", CommercePrefs.getTimeZone())
        assertEquals("us", HttpUtils.getRequestParam().country)
        // Once the country is confirmed, a retry still returns true but sends nothing.
        assertTrue(lookUp(isReTry = true))
        assertEquals(1, LocalServer.received(PATH).size)
        // The one request that was sent carried no mobile value.
        assertNull(LocalServer.received(PATH)[0].mobile)
    }

    @Test
    fun failuresCountToThreeAndAGarbledReplyStopsLookUps() {
        LocalServer.failNext(PATH, 3)
        // Four asks after three failures: retryCount stops at 3, and the fourth sends no request.
        repeat(4) { lookUp() }
        assertEquals(3, CountryManager.retryCount)
        assertEquals(3, LocalServer.received(PATH).size)

        LocalServer.failNext(PATH, 1, Reply.json(JSONObject().put("status", "fail")))
        // A JSON reply whose status is "fail" leaves the country unconfirmed.
        lookUp(isReTry = true)
        assertFalse(CountryManager.isCountryConfirmed())

        LocalServer.failNext(PATH, 1, Reply.text("<html>portal</html>"))
        lookUp()
        lookUp(isReTry = true)
        // The count goes 3, then 4 for the "fail" reply, then 5 for the HTML reply; after that
        // reply the retry sends nothing, so it stays at 5.
        assertEquals(5, LocalServer.received(PATH).size)
        assertFalse(CountryManager.isCountryConfirmed())
    }
}
