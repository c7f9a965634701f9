/*
 * Main Unity-hosting activity that drives the commerce SDK and launch reporting through the
 * activity lifecycle. onCreate sets the orientation, registers the activity with ActivityMgr and
 * starts the SDK's first-activity logic, then waits for the first Unity pre-draw to report the
 * Unity page show once. The resume, start and fully-drawn callbacks feed the activity-resume,
 * hot-start and launch-timing reports. Notification permission results are passed back to the SDK.
 */
package com.ez.commerce.inter

import android.content.Context
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import android.view.MotionEvent
import android.view.ViewTreeObserver
import app.cache.RecordMgr
import app.commerce.CommercePrefs
import app.events.RecordMgrNew
import app.launch.AppLaunchTracker
import com.ez.commerce.EzCommerceSdk
import com.ez.commerce.utils.ActivityMgr
import com.ez.commerce.utils.LogUtil
import com.google.firebase.MessagingUnityPlayerActivity
import com.safedk.android.analytics.brandsafety.DetectTouchUtils
import com.safedk.android.utils.Logger

class EzMainActivity : MessagingUnityPlayerActivity() {
    private val tag = "EzMainActivity"
    /**
     * These are instance fields, so the once-only reports below fire again if the activity is
     * recreated.
     */
    private var firstResume = true
    private var unityStarted = false


    companion object {
        @JvmStatic
        fun start(context: Context) {
            Logger.d("SafeDK-Special|SafeDK: Call> Landroid/content/Context;->startActivity(Landroid/content/Intent;)V")
            context.startActivity(Intent(context, EzMainActivity::class.java))
        }
    }

    override fun onCreate(bundle: Bundle?) {
        // Locks portrait on every API level except Android 8.0 (O), which gets UNSPECIFIED; this
        // is assigned before super.onCreate runs.
        requestedOrientation = if (Build.VERSION.SDK_INT != Build.VERSION_CODES.O) {
            ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
        } else {
            ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED
        }
        super.onCreate(bundle)
        ActivityMgr.setUnityActivity(this)
        EzCommerceSdk.initFirstLogicActivity(this, bundle)

        // The listener removes itself on its first call and the unityStarted flag guards against a
        // repeat, so the page-show reports fire once per activity instance. Returning true lets
        // the frame draw.
        mUnityPlayer.viewTreeObserver.addOnPreDrawListener(object : ViewTreeObserver.OnPreDrawListener {
            override fun onPreDraw(): Boolean {
                if (!unityStarted) {
                    LogUtil.d(tag, "onCreate: unityStarted")
                    unityStarted = true
                    mUnityPlayer.viewTreeObserver.removeOnPreDrawListener(this)
                    RecordMgr.recordUnityPageShow()
                    RecordMgrNew.instance.reportUnityPageShow()
                }
                return true
            }
        })
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // Only the notification request code is handled here. An empty result array from a cancelled request
        // counts as denied.
        if (requestCode == EzCommerceSdk.REQUEST_CODE_NOTIFICATION) {
            if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                // 权限被授予
                EzCommerceSdk.onNotificationPermissionResult(this, true)
            } else {
                // 权限被拒绝
                EzCommerceSdk.onNotificationPermissionResult(this, false)
            }
        }
    }

    override fun onResume() {
        super.onResume()
        LogUtil.d(tag, "onResume firstResume:$firstResume")
        // Only the first resume of this instance is reported; later resumes after a pause are
        // ignored.
        if (firstResume) {
            firstResume = false
            RecordMgr.recordActivityResume()
            RecordMgrNew.instance.reportActivityResume()
        }
    }

    override fun onStart() {
        super.onStart()
        // Every start but the process's first is reported as a hot start.
        if (!CommercePrefs.isColdStart()) {
            RecordMgrNew.instance.reportAppHotStart()
        }
        // The flag is cleared after the check, not before, or even the first start would be
        // reported as hot.
        CommercePrefs.setColdStart(false)

    }

    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)
        LogUtil.d(tag, "onWindowFocusChanged: hasFocus:$hasFocus")
    }

    override fun reportFullyDrawn() {
        super.reportFullyDrawn()
        LogUtil.d(tag, "reportFullyDrawn")
        // Forwards the framework's fully-drawn signal to the launch tracker that EzApp registered
        // at construction.
        AppLaunchTracker.instance.reportFullyDrawn()
    }

    override fun dispatchTouchEvent(me: MotionEvent?): Boolean {
        // Each touch goes to DetectTouchUtils before normal dispatch, and the result of that
        // dispatch is returned unchanged.
        DetectTouchUtils.activityOnTouch("com.google.firebase.messaging", me)
        return super.dispatchTouchEvent(me)
    }

}
