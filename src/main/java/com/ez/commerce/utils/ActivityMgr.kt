/*
 * Tracks whether the app is in the foreground or background by watching activity lifecycle
 * callbacks, which init registers and unInit removes. A set of started activity hash codes acts as
 * a counter. The first start after the set empties switches the app to foreground and reports how
 * long it was in the background. The stop that empties the set switches it to background and
 * reports how long it was in the foreground. A second set of created activities detects a warm
 * start. Weak references to the last resumed activity and to an EzMainActivity answer
 * getCurActivity.
 */
package com.ez.commerce.utils

import android.app.Activity
import android.app.Application
import android.os.Bundle
import android.os.SystemClock
import com.ez.commerce.inter.EzMainActivity
import com.ez.commerce.inter.IAppStatusWithTimeListener
import app.lifecycle.ActivityLifecycleCallbacksAdapter
import java.lang.ref.WeakReference
import java.util.HashSet
import java.util.concurrent.CopyOnWriteArrayList

object ActivityMgr {
    private const val TAG = "ActivityMgr"

    /**
     * This is a weak reference, so holding the last resumed activity never keeps it from being
     * collected; get() returns null once it is gone.
     */
    private var mCurActRef: WeakReference<Activity>? = null
    private var mUnityActRef: WeakReference<Activity>? = null
    /**
     * Starts as true, so the first activity start after launch fires no onAppForeground.
     */
    private var mIsAppInForeground = true
    /**
     * These are elapsedRealtime stamps. A value of 0 means not yet set, and calculateInterval then
     * yields 0.
     */
    private var mEnterFgStartTime = 0L
    private var mEnterBgStartTime = 0L
    /**
     * Hash codes of activities that have started but not yet stopped. An empty set means no
     * activity is visible.
     */
    private var mStartedActHashSet: HashSet<Int> = HashSet()
    private val mAppStatusListeners = CopyOnWriteArrayList<OnAppStatusListener>()
    private val mAppStatusWithTimeListeners = CopyOnWriteArrayList<IAppStatusWithTimeListener>()
    /**
     * Hash codes of activities that have been created or resumed but not yet destroyed.
     */
    private var mCreatedActHashSet: HashSet<Int> = HashSet()
    private val mAppWarmStartListeners = CopyOnWriteArrayList<IWarmStartListener>()

    private val activityLifecycleCallbacks = object : ActivityLifecycleCallbacksAdapter() {
        override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {
            super.onActivityCreated(activity, savedInstanceState)
            LogUtil.d(TAG, "onActivityCreated $activity, mIsAppInForeground = $mIsAppInForeground")
            mCreatedActHashSet.add(activity.hashCode())
            // First activity created while the app is in background: a warm start
            if (!mIsAppInForeground) {
                // onActivityCreated runs before onActivityStarted, so the flag is still false
                // here. A size of 1 after the add means no other activity survived while the app
                // was in the background.
                if (mCreatedActHashSet.size == 1) {
                    LogUtil.d(TAG, "onAppWarmStart $activity")
                    for (listener in mAppWarmStartListeners) {
                        listener.onAppWarmStart(activity, savedInstanceState)
                    }
                }
            }
        }

        override fun onActivityStarted(activity: Activity) {
            super.onActivityStarted(activity)
            LogUtil.d(TAG, "onActivityStarted $activity")
            if (activity is EzMainActivity) {
                setUnityActivity(activity)
            }
            mStartedActHashSet.add(activity.hashCode())
            // For example, if the app went to the background at 10,000 ms and this start happens
            // at 25,000 ms, the interval is 15,000.
            if (!mIsAppInForeground) {
                mIsAppInForeground = true
                mEnterFgStartTime = SystemClock.elapsedRealtime()
                val interval: Long = calculateInterval(mEnterBgStartTime)
                LogUtil.d(TAG, "应用进入前台，后台持续时间为 $interval ms")
                for (listener in mAppStatusListeners) {
                    listener.onAppForeground()
                }
                for (listener in mAppStatusWithTimeListeners) {
                    listener.onAppForeground(activity.javaClass.getName(), interval)
                }
            }
        }

        override fun onActivityResumed(activity: Activity) {
            super.onActivityResumed(activity)
            LogUtil.d(TAG, "onActivityResumed $activity")
            mCurActRef = WeakReference(activity)
            // This covers activities that were created before init registered the callbacks, so
            // the destroy-time removal still has a matching entry.
            if (!mCreatedActHashSet.contains(activity.hashCode())) {
                mCreatedActHashSet.add(activity.hashCode())
            }
        }

        override fun onActivityPaused(activity: Activity) {
            super.onActivityPaused(activity)
            LogUtil.d(TAG, "onActivityPaused $activity")
        }

        override fun onActivityStopped(activity: Activity) {
            super.onActivityStopped(activity)
            LogUtil.d(TAG, "onActivityStopped $activity")
            mStartedActHashSet.remove(activity.hashCode())
            // The app counts as backgrounded only when the last started activity stops while the
            // app is still marked as foreground.
            if (mStartedActHashSet.isEmpty() and mIsAppInForeground) {
                mIsAppInForeground = false
                mEnterBgStartTime = SystemClock.elapsedRealtime()
                val interval: Long = calculateInterval(mEnterFgStartTime)
                LogUtil.d(TAG, "应用进入后台，前台持续时间为 $interval ms")
                for (listener in mAppStatusListeners) {
                    listener.onAppBackground()
                }
                for (listener in mAppStatusWithTimeListeners) {
                    listener.onAppBackground(activity.javaClass.getName(), interval)
                }
            }
        }

        override fun onActivityDestroyed(activity: Activity) {
            super.onActivityDestroyed(activity)
            LogUtil.d(TAG, "onActivityDestroyed $activity")
            mCreatedActHashSet.remove(activity.hashCode())
        }
    }

    interface OnAppStatusListener {
        fun onAppForeground()
        fun onAppBackground()
    }

    interface IWarmStartListener {
        fun onAppWarmStart(activity: Activity, savedInstanceState: Bundle?)
    }

    /**
     * Returns 0 rather than a time since boot when the start stamp was never set.
     */
    private fun calculateInterval(start: Long): Long {
        return if (start > 0) SystemClock.elapsedRealtime() - start else 0L
    }

    @JvmStatic
    fun addAppStatusListener(listener: OnAppStatusListener) {
        // Duplicate adds are ignored. Because the list is copy-on-write, listeners can add or
        // remove themselves during dispatch without breaking the loop.
        if (mAppStatusListeners.contains(listener)) return
        mAppStatusListeners.add(listener)
    }

    @JvmStatic
    fun addAppStatusWithTimeListener(listener: IAppStatusWithTimeListener) {
        if (mAppStatusWithTimeListeners.contains(listener)) return
        mAppStatusWithTimeListeners.add(listener)
    }

    @JvmStatic
    fun addAppWarmStartListener(listener: IWarmStartListener) {
        if (mAppWarmStartListeners.contains(listener)) return
        mAppWarmStartListeners.add(listener)
    }

    @JvmStatic
    fun removeAppStatusListener(listener: OnAppStatusListener) {
        mAppStatusListeners.remove(listener)
    }

    @JvmStatic
    fun removeAppStatusWithTimeListener(listener: IAppStatusWithTimeListener) {
        mAppStatusWithTimeListeners.remove(listener)
    }

    @JvmStatic
    fun removeAppWarmStartListener(listener: IWarmStartListener) {
        mAppWarmStartListeners.remove(listener)
    }

    /**
     * Prefers the last resumed activity. If that reference was never set or has been cleared, it
     * falls back to the EzMainActivity reference, and returns null when both are empty.
     */
    fun getCurActivity(): Activity? {
        if (mCurActRef != null) {
            val activity = mCurActRef!!.get()
            if (activity != null) {
                return activity
            }
        }
        val activity = getUnityActivity()
        if (activity != null) {
            return activity
        }
        return null
    }

    fun getUnityActivity(): Activity? {
        return if (mUnityActRef != null) {
            mUnityActRef!!.get()
        } else null
    }

    fun init(app: Application) {
        app.registerActivityLifecycleCallbacks(activityLifecycleCallbacks)
        // Stamping the time here lets the first background event report the foreground time
        // measured from init.
        mEnterFgStartTime = SystemClock.elapsedRealtime()
    }

    fun setUnityActivity(act: Activity) {
        mUnityActRef = WeakReference(act)
    }

    /**
     * Only the callbacks and the activity references are reset. The foreground flag, both hash
     * sets and all listeners keep their values.
     */
    fun unInit(app: Application) {
        app.unregisterActivityLifecycleCallbacks(activityLifecycleCallbacks)
        if (mCurActRef != null) {
            mCurActRef!!.clear()
        }
        mCurActRef = null
        if (mUnityActRef != null) {
            mUnityActRef!!.clear()
        }
        mUnityActRef = null
    }
}
