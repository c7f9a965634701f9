// Stand-in for SafeDK's touch detector: there is no SafeDK here, so touches are only passed on.
package com.safedk.android.analytics.brandsafety

import android.view.MotionEvent

object DetectTouchUtils {
    @JvmStatic
    fun activityOnTouch(sdkPackage: String, event: MotionEvent?) {
    }
}
