package com.ez.commerce.inter

/**
 * 应用切换到前台/后台监听
 */
interface IAppStatusWithTimeListener {
    /**
     * 应用切换到前台
     */
    fun onAppForeground(name: String, time: Long)

    /**
     * 应用切换到后台
     */
    fun onAppBackground(name: String, time: Long)
}
