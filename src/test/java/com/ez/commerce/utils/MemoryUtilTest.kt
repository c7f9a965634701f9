/*
 * Runs under Robolectric so ActivityManager.MemoryInfo and an application context work on the JVM,
 * then checks how MemoryUtil.getMarketingRAMSize rounds a few memory totals and that
 * AppUtil.getMetaString gives null for a manifest without meta-data.
 */
package com.ez.commerce.utils

import android.app.ActivityManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class MemoryUtilTest {

    /**
     * totalMem is gib times 2^30 bytes, so 7.3 gives 7838315315.
     */
    private fun ramOf(gib: Double) =
        MemoryUtil.getMarketingRAMSize(ActivityManager.MemoryInfo().apply { totalMem = (gib * (1L shl 30)).toLong() })

    @Test
    fun marketingRamSizeScalesAndSnapsToTheNearestStandardSize() {
        assertEquals(8f, ramOf(7.3), 0f)
        assertEquals(1f, ramOf(0.5), 0f)
        assertEquals(32f, ramOf(30.0), 0f)
    }

    @Test
    fun aMetaStringIsNullWhenTheManifestDeclaresNoMetaData() {
        assertNull(AppUtil.getMetaString(RuntimeEnvironment.getApplication(), "any_key"))
    }
}
