package com.ez.commerce.api

/**
 * 去除广告服务的基础接口。
 */
interface IAdFreeProvider {
    /**
     * 判断当前是否处于去广告状态。
     *
     * 该方法允许调用方在运行时查询去广告状态，以便作出相应的处理。
     *
     * @return 如果设备处于去广告状态，则返回 true；否则返回 false。
     */
    fun isAdFree(): Boolean

    /**
     * 添加一个监听器，以便在去广告状态（adFree）发生变化时获得通知。
     *
     * @param listener 当 adFree 状态发生变化时调用的回调函数。接收的参数表示新的 adFree 状态。
     */
    fun addAdFreeStatusListener(listener: (adFree: Boolean) -> Unit)

    /**
     * 移除之前添加的指定监听器，使其不再接收去广告状态变化的通知。
     *
     * @param listener 要移除的监听器回调。接收的参数表示新的 adFree 状态。
     */
    fun removeAdFreeStatusListener(listener: (adFree: Boolean) -> Unit)

    /**
     * 添加一个监听器以知晓 adFree 标志何时可用。
     *
     * 该监听器将在 adFree 标志初始化时被调用，适用于有外部（例如，本地配置或远程服务）需要查询的情况。
     * 在 adFree 标志最终确定之前，Provider 可能需要时间来完成初始化，您可以通过 isAdFree() 方法进行初始化前的检查。
     *
     * @param listener 一个回调函数，当 adFree 标志准备就绪时被调用。
     */
    fun addAdFreeFlagReadyListener(listener: () -> Unit)

    /**
     * 从 adFree 标志准备就绪的通知列表中移除指定的监听器。
     *
     * 如果该监听器尚未被添加，此方法将不执行任何操作。
     *
     * @param listener 需要移除的监听器函数。
     */
    fun removeAdFreeFlagReadyListener(listener: () -> Unit)
}
