package com.ez.commerce

import android.os.Looper
import com.ez.commerce.inter.EzMainActivity
import com.ez.localserver.LocalServer
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import java.time.Duration

/**
 * The start command (README "Start"): boots the app as Android would, against the local server
 * replacement, with the log on standard output. Not named *Test, so the normal suite skips it.
 */
@RunWith(RobolectricTestRunner::class)
class AppStart {
    companion object {
        private const val TAG = "AppStart"

        @BeforeClass
        @JvmStatic
        fun startServer() {
            // Sends Android log output to standard output, so the start can be followed there.
            ShadowLog.stream = System.out
            LocalServer.start()
            println("$TAG: local server replacement on 127.0.0.1:${LocalServer.PORT}")
        }
    }

    @Test
    fun start() {
        val app = RuntimeEnvironment.getApplication()
        println("$TAG: Application ${app.javaClass.name} created, EzCommerceSdk data ${EzCommerceSdk.getData().javaClass.name}")
        val controller = Robolectric.buildActivity(EzMainActivity::class.java)
        // create runs alone first, so its log comes before the EzMainActivity created line.
        controller.create()
        println("$TAG: EzMainActivity created")
        // Finishes the lifecycle up to a visible, resumed activity.
        controller.start().postCreate(null).resume().visible()
        println("$TAG: EzMainActivity resumed")
        // Lets the start-up's network replies and posted work run for a while.
        repeat(10) {
            Thread.sleep(500)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500))
        }
        // Prints the time the SDK measures since the app started, once start-up work has had time
        // to run.
        println("$TAG: started in ${EzCommerceSdk.getIntervalFromAppStart()} ms")
    }
}
