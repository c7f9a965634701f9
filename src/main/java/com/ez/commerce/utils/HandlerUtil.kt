/*
 * Posts, delays and cancels Runnables on one Handler bound to the main Looper, so any thread can
 * schedule main-thread work. Removing a task needs the same Runnable instance that was posted.
 */
package com.ez.commerce.utils

import android.os.Handler
import android.os.Looper

/**
 * 主线程 Handler 工具类，统一管理主线程任务调度
 */
object HandlerUtil {

    private val mainHandler = Handler(Looper.getMainLooper())

    /** 在主线程执行任务 */
    fun postMain(runnable: Runnable) {
        mainHandler.post(runnable)
    }

    /** 在主线程延迟执行任务 */
    fun postMainDelay(runnable: Runnable, delayMillis: Long) {
        mainHandler.postDelayed(runnable, delayMillis)
    }

    /** 取消主线程待执行任务 */
    fun removeMain(runnable: Runnable) {
        mainHandler.removeCallbacks(runnable)
    }
}
