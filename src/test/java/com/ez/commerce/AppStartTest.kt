/*
 * Checks the start from the manifest. The Application is an EzApp that starts the SDK, and the
 * launch count it writes to the prefs matches what CommercePrefs reads. EzMainActivity becomes
 * both the current and the Unity activity, shows a UnityPlayer as its content and asks for the
 * notification permission. The fully drawn time is measured from the start and traced only once.
 */
package com.ez.commerce

import android.Manifest
import android.content.Context
import android.view.ViewGroup
import app.commerce.CommercePrefs
import app.launch.AppLaunchTracker
import com.ez.commerce.inter.EzApp
import com.ez.commerce.inter.EzCommerceData
import com.ez.commerce.inter.EzMainActivity
import com.ez.commerce.utils.ActivityMgr
import com.ez.localserver.LocalServer
import com.unity3d.player.UnityPlayer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowSystemClock
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class AppStartTest {
    companion object {
        @BeforeClass
        @JvmStatic
        fun startServer() = LocalServer.start()
    }

    @Test
    fun theManifestsAppStartsTheSdkAndTheUnityActivityResumes() {
        val app = RuntimeEnvironment.getApplication()
        // Robolectric creates the Application the manifest names, so its type shows what the
        // manifest declares.
        assertTrue(app is EzApp)
        assertSame(app, EzCommerceSdk.getContext())
        assertTrue(EzCommerceSdk.getData() is EzCommerceData)
        // Written to this app's fresh preferences by the start (Robolectric keeps objects' state between tests).
        val prefs = app.getSharedPreferences("ez_commerce", Context.MODE_PRIVATE)
        // The launch count the start wrote to the ez_commerce prefs equals the one CommercePrefs
        // returns.
        assertEquals(prefs.getLong("commerce_key_long_launch_count", -1L), CommercePrefs.getLaunchCount())

        val activity = Robolectric.buildActivity(EzMainActivity::class.java).setup().get()
        assertSame(activity, ActivityMgr.getCurActivity())
        assertSame(activity, ActivityMgr.getUnityActivity())
        // The Unity player is the first child of the content view.
        assertTrue(activity.findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0) is UnityPlayer)
        val request = shadowOf(activity).lastRequestedPermission
        // The start requests notifications with the SDK's request code and asks for only that one
        // permission.
        assertEquals(EzCommerceSdk.REQUEST_CODE_NOTIFICATION, request.requestCode)
        assertEquals(Manifest.permission.POST_NOTIFICATIONS, request.requestedPermissions.single())
    }

    @Test
    fun fullyDrawnIsTimedFromTheStartAndReportedOnce() {
        val activity = Robolectric.buildActivity(EzMainActivity::class.java).setup().get()
        // Moves the clock 2 s past the start, so the measured ttfd must be at least 2000 ms.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(2))
        activity.reportFullyDrawn()
        // Called twice, so the check below shows that the trace is logged only once.
        activity.reportFullyDrawn()
        assertTrue(AppLaunchTracker.ttfdMs >= 2000)
        val traces = ShadowLog.getLogsForTag("FirebasePerformance").map { it.msg }
        // Exactly one ttfd trace is logged, and it carries the measured value.
        assertEquals(listOf("trace app_start_ttfd {ttfd_ms=${AppLaunchTracker.ttfdMs}}"), traces.filter { "ttfd" in it })
    }
}
