/*
 * Robolectric tests of HttpUtils against the local server's /echo route, which answers with the
 * query, body and form of the request it got. The await helper turns each async call into a Result
 * by waiting on a latch for onSuccess or onFailure. Tests cover where the encrypted mobile value
 * travels under each RequestOptions, how replies map to ResponseBean, String or a plain class, how
 * HTTP, business and offline errors arrive, which failures the retry policy retries, user property
 * updates, renewing the cached mobile value on a network change, and UserPropertiesTracker's
 * readiness. The server is reset before each test, so received counts start at zero.
 */
package com.ez.commerce.net

import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Build
import app.commerce.CommercePrefs
import app.net.RetryHttpException
import app.net.RetryPolicy
import app.net2.ResponseBean
import app.net2.UserPropertiesTracker
import app.util.TextUtil
import com.ez.commerce.EzCommerceSdk
import com.ez.commerce.utils.DESUtil
import com.ez.commerce.utils.NetworkUtil
import com.ez.localserver.LocalServer
import com.ez.localserver.Reply
import org.json.JSONObject
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Before
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkCapabilities
import java.io.IOException
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class HttpUtilsTest {
    companion object {
        @BeforeClass @JvmStatic fun server() = LocalServer.start()
        @AfterClass @JvmStatic fun freePort() = LocalServer.goOffline()

        /** Runs an async call and waits for its callback. */
        private fun <T> await(start: (HttpUtils.OkHttpCallback<T>) -> Unit): Result<T> {
            val latch = CountDownLatch(1)
            // Written on the callback's thread and read after the latch; countDown before await
            // orders the write before the read.
            var result: Result<T>? = null
            start(object : HttpUtils.OkHttpCallback<T> {
                override fun onSuccess(result0: T) { result = Result.success(result0); latch.countDown() }
                override fun onFailure(e: Exception) { result = Result.failure(e); latch.countDown() }
            })
            // Fails with "no callback" after 10 s.
            assertTrue("no callback", latch.await(10, TimeUnit.SECONDS))
            return result!!
        }
    }

    /**
     * A plain class with code and message, used to check mapping onto a type other than
     * ResponseBean.
     */
    class Bean(val code: Int, val message: String)

    private val echo get() = TextUtil.joinUrl(EzCommerceSdk.data.getBaseUrl(), "echo")
    /**
     * The echoed request comes back DES-encrypted in content, so it is decrypted before it is read
     * as JSON.
     */
    private fun content(bean: ResponseBean) = JSONObject(DESUtil.decrypt(bean.content!!)!!)
    /**
     * The mobile value the server read from the last /echo request, or null when none was sent.
     */
    private fun lastMobile() = LocalServer.received("/echo").last().mobile

    @Before fun clear() = LocalServer.reset()

    @Test
    fun everyRequestCarriesTheEncryptedMobileValueItsOptionsAsk() {
        HttpUtils.getSync(echo, String::class.java)
        val query = lastMobile()!!
        assertEquals(EzCommerceSdk.getPkgName(), query.getString("package_name"))
        assertEquals(Build.MODEL, query.getString("phone_model"))
        // By default the mobile JSON travels in the query, with os as the number 1.
        assertEquals(1, query.getInt("os"))

        HttpUtils.postJsonSync(echo, String::class.java, "{}", options = RequestOptions.NEW_API)
        val header = lastMobile()!!
        assertEquals("Android", header.getString("os"))
        assertEquals(EzCommerceSdk.getPkgName(), header.getString("package_name"))
        // NEW_API sends it in a header, with os as "Android", and the query has no mobile
        // parameter.
        assertNull(LocalServer.received("/echo").last().query["mobile"])

        HttpUtils.getSync(echo, String::class.java, options = RequestOptions(HttpUtils.MobileType.None))
        // MobileType.None sends no mobile value at all.
        assertNull(lastMobile())
    }

    @Test
    fun repliesMapToResponseBeanTextOrGsonTypes() {
        val get = await { HttpUtils.getAsync(echo, ResponseBean::class.java, mapOf("a" to "1"), callback = it) }.getOrThrow()
        assertEquals(20000, get.code)
        // The query parameter comes back inside the encrypted content.
        assertEquals("1", content(get).getJSONObject("query").getString("a"))

        val json = await { HttpUtils.postJsonAsync(echo, ResponseBean::class.java, "{\"k\":2}", mapOf("x-h" to "v"), callback = it) }
        assertEquals("{\"k\":2}", content(json.getOrThrow()).getString("body"))

        val form = HttpUtils.postFormSync(echo, ResponseBean::class.java, mapOf("order_id" to "GPA.1 2"))
        // The form value, space included, reaches the server unchanged.
        assertEquals("GPA.1 2", content(form).getJSONObject("form").getString("order_id"))

        // An empty form still answers, mapped onto Bean with message "success".
        assertEquals("success", HttpUtils.postFormSync(echo, Bean::class.java, mapOf()).message)
        // As String, the raw reply text is returned without parsing.
        assertTrue(HttpUtils.getSync(echo, String::class.java).startsWith("{\"code\":20000"))
    }

    @Test
    fun httpAndBusinessErrorsAndOfflineReachTheCaller() {
        LocalServer.failNext("/echo", 1, Reply.bean(40001, "bad sign"))
        val business = await { HttpUtils.getAsync(echo, ResponseBean::class.java, callback = it) }.exceptionOrNull()
        // A business error code arrives as RetryHttpException, with the code in its message.
        assertTrue(business is RetryHttpException && business.message!!.contains("40001"))

        LocalServer.failNext("/echo", 1, Reply.text("", 503))
        try {
            HttpUtils.postFormSync(echo, ResponseBean::class.java, mapOf())
            fail()
        } catch (e: RetryHttpException) {
            // A sync call throws, with the HTTP status in code.
            assertEquals(503, e.code)
        }

        LocalServer.goOffline()
        try {
            // With the server offline, the callback gets an IOException; the server restarts in
            // finally so later tests have it.
            assertTrue(await { HttpUtils.getAsync(echo, String::class.java, callback = it) }.exceptionOrNull() is IOException)
        } finally {
            LocalServer.start()
        }
    }

    @Test
    fun retryPolicyRetriesFailuresAndBusinessCodesButNot404() {
        val retry = RequestOptions.NEW_API_WITH_RETRY.copy(retryPolicy = RetryPolicy(initialDelayMs = 1))
        LocalServer.failNext("/echo", 2, Reply.text("", 502))
        LocalServer.failNext("/echo", 1, Reply.bean(50000, "busy"))
        // A 1 ms delay keeps the test fast: two 502 replies and one busy business code are
        // retried, and the fourth request succeeds.
        assertEquals(20000, HttpUtils.postJsonSync(echo, ResponseBean::class.java, "{}", options = retry).code)
        assertEquals(4, LocalServer.received("/echo").size)

        LocalServer.reset()
        LocalServer.failNext("/echo", 1, Reply.text("", 404))
        try {
            HttpUtils.getSync(echo, ResponseBean::class.java, options = retry)
            fail()
        } catch (e: RetryHttpException) {
            assertEquals(404, e.code)
        }
        // A 404 is thrown after a single request, with no retry.
        assertEquals(1, LocalServer.received("/echo").size)
    }

    @Test
    fun userPropertyUpdatesReachBothCarriersOfTheNextRequest() {
        HttpUtils.updateCountry("br")
        HttpUtils.updateUserLevel(7)
        HttpUtils.updateUserTestTag("pushtest_03")
        HttpUtils.updateFirstRewardAdRe(0.0125)
        HttpUtils.getSync(echo, String::class.java)
        val query = lastMobile()!!
        assertEquals("br", query.getString("country"))
        assertEquals("7", query.getString("user_level"))
        assertEquals("pushtest_03", query.getString("pushtest_tag"))
        // The revenue 0.0125 is sent under mac_md5 as a string with six decimals, "0.012500".
        assertEquals("0.012500", query.getString("mac_md5"))

        HttpUtils.updatePushPermission(false)
        HttpUtils.getSync(echo, String::class.java, options = RequestOptions.NEW_API)
        val header = lastMobile()!!
        assertEquals("br", header.getString("country"))
        assertEquals("7", header.getString("user_level"))
        assertEquals(false, header.getBoolean("push_permission"))
        // In the header, push_permission is a boolean and first_revenue a number.
        assertEquals(0.0125, header.getDouble("first_revenue"), 0.0)
    }

    @Test
    fun aNetworkChangeRenewsTheCachedMobileValue() {
        HttpUtils.getSync(echo, String::class.java)
        // net_type before the network change.
        assertEquals("2", lastMobile()!!.getString("net_type"))
        val app = RuntimeEnvironment.getApplication()
        val cm = app.getSystemService(ConnectivityManager::class.java)!!
        val wifi = ShadowNetworkCapabilities.newInstance().also { shadowOf(it).addTransportType(NetworkCapabilities.TRANSPORT_WIFI) }
        shadowOf(cm).setNetworkCapabilities(cm.activeNetwork, wifi)
        NetworkUtil.refreshNetworkState(app)
        HttpUtils.getSync(echo, String::class.java)
        // The cached value is renewed only after refreshNetworkState, which is why it is called
        // before the next request.
        assertEquals("1", lastMobile()!!.getString("net_type"))
    }

    @Test
    fun setOnceValuesStayAndReadinessNeedsUserCountryLangAndRevenue() {
        CommercePrefs.setServerNewProfileSetOnce("{\"country\":\"jp\"}")
        val tracker = UserPropertiesTracker()
        tracker.setCountry("br")
        tracker.setUserId("u1")
        tracker.setFirstRevenue(-1.0)
        // The saved set-once country "jp" wins over setCountry("br").
        assertEquals("jp", JSONObject(DESUtil.decrypt(tracker.getEncryptedJson())!!).getString("country"))
        assertTrue(!tracker.isReady())
        tracker.setProperty("lang", "en")
        tracker.setFirstRevenue(0.0)
        // isReady stays false until lang is set and the first revenue goes from -1.0 to 0.0.
        assertTrue(tracker.isReady())
    }
}
