/*
 * Checks that FirebaseUtil logs an AppLovin MaxAd's revenue to Firebase Analytics as
 * ad_impression. It also checks that the app instance id is sent to the adjust match path and
 * stored in the prefs. Finally it checks that AttributionCheckCallback answers 1 only for content
 * that DESUtil.encrypt made from 1, and answers 0 for every other reply and for a failure.
 */
package app.firebase

import android.app.Application
import app.commerce.CommercePrefs
import app.net2.ResponseBean
import com.ez.commerce.utils.DESUtil
import com.applovin.mediation.MaxAd
import com.applovin.mediation.nativeAds.MaxNativeAd
import com.ez.localserver.LocalServer
import com.google.firebase.analytics.FirebaseAnalytics
import org.junit.Assert.assertEquals
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import testsupport.sleepTurn
import testsupport.waitFor

@RunWith(RobolectricTestRunner::class)
class FirebaseUtilTest {
    companion object {
        @BeforeClass @JvmStatic fun server() = LocalServer.start()
    }

    @Test
    fun adRevenueReachesFirebaseWhenTheServerSwitchIsOnAndTheInstanceIdIsUploaded() {
        val analytics = FirebaseAnalytics.getInstance(RuntimeEnvironment.getApplication() as Application)
        // Only the members this test reads get values, and the native ad is null.
        FirebaseUtil.addAdRevenue(object : MaxAd {
            override fun getRevenue() = 0.25
            override fun getNetworkName() = "net_a"
            override fun getAdUnitId() = "unit_a"
            override fun getPlacement() = "place_a"
            override fun getNativeAd(): MaxNativeAd? = null
        })
        // Waits for the ad_impression whose ad_unit_name is the ad's unit id.
        waitFor("ad impression", turn = sleepTurn(50)) { analytics.loggedEvents.any { it.first == "ad_impression" && it.second?.getString("ad_unit_name") == "unit_a" } }
        // The ad's revenue of 0.25 becomes the event's value, compared with no tolerance.
        assertEquals(0.25, analytics.loggedEvents.last { it.first == "ad_impression" }.second!!.getDouble("value"), 0.0)

        // An ad id is stored in the prefs before the instance id is uploaded.
        CommercePrefs.setAdId("adid_1")
        FirebaseUtil.uploadAppInstanceId()
        // The upload is known to be done once this pref flag reads true.
        waitFor("app instance id uploaded", turn = sleepTurn(50)) { CommercePrefs.getBoolPref("commerce_key_bool_app_instance_id_uploaded", false) }
        val sent = LocalServer.received("/sp/api/ez/v1/adjust/match").last()
        // The id sent in the request query and the id stored in the prefs both equal Firebase's
        // appInstanceId.
        assertEquals(analytics.appInstanceId, sent.query["app_instance_id"])
        assertEquals(analytics.appInstanceId, CommercePrefs.getAppInstanceId())
    }

    @Test
    fun theSwitchAnswerIsReadOnlyFromDesContentAndEveryFailureCountsAsOff() {
        val answers = mutableListOf<Int>()
        // Collects each answer the callback gives, in order.
        val callback = AttributionCheckCallback { answers.add(it) }
        fun reply(content: String?) = callback.onSuccess(ResponseBean().apply { this.content = content })
        reply(DESUtil.encrypt("1"))
        reply("")
        reply("not-des")
        reply(DESUtil.encrypt("on"))
        callback.onFailure(java.io.IOException("offline"))
        // Encrypted 1 gives 1, while empty content, content that is not DES, encrypted on and a
        // failure each give 0.
        assertEquals(listOf(1, 0, 0, 0, 0), answers)
    }
}
