/*
 * Tracks whether the device is connected and which network type it uses, caches the latest values,
 * and notifies registered listeners only when a value changes. init takes a first snapshot and
 * registers a broadcast receiver. Each connectivity broadcast, forced getter call or direct
 * refresh then runs through the synchronized refreshNetworkState, which reads the system service
 * and passes the result to the two change handlers. Those handlers update the cached fields and
 * notify their copy-on-write listener lists, so listeners can be added or removed while a
 * notification loop is running. isNetworkAvailable is a separate uncached check that neither reads
 * nor updates the cache.
 */
package com.ez.commerce.utils

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.ConnectivityManager
import android.net.NetworkCapabilities

import android.os.Build

import com.ez.commerce.EzCommerceSdk

import java.util.concurrent.CopyOnWriteArrayList

object NetworkUtil {

    private const val TAG = "NetworkUtil"
    /** 网络类型常量 */
    const val NETWORK_TYPE_WIFI = "wifi"
    const val NETWORK_TYPE_MOBILE = "mobile"
    const val NETWORK_TYPE_NONE = "none"

    /** 已注册的网络变化广播接收器（单例，全局仅一个） */
    private var mReceiver: NetworkChangeReceiver? = null

    /** 网络状态变化监听器列表 */
    private val mConnectChangedListeners = CopyOnWriteArrayList<INetworkConnectChangedListener>()
    /** 网络类型变化监听器列表 */
    private val mNetworkTypeChangedListeners = CopyOnWriteArrayList<INetworkTypeChangedListener>()

    /** 最近一次的网络状态，初始化后实时刷新 */
    @Volatile
    private var lastConnected: Boolean? = null
    @Volatile
    private var lastNetworkType: String? = null

    /**
     * 添加网络连接状态变化监听
     *
     * @param listener 监听器实例
     * @param emitEvent 添加时是否立即通知当前状态
     */
    fun addConnectedListener(listener: INetworkConnectChangedListener?, emitEvent: Boolean = true) {
        if (listener == null) {
            return
        }
        // A duplicate registration is ignored, so a listener is called once per change and needs
        // only one removal.
        if (mConnectChangedListeners.contains(listener)) {
            return
        }
        mConnectChangedListeners.add(listener)
        if (emitEvent) {
            // Only a cached state is replayed; before the first refresh nothing is sent and the
            // listener waits for the next change.
            val connected = lastConnected
            if (connected != null) {
                listener.onNetworkChange(connected)
            }
        }
    }

    /**
     * 添加网络类型变化监听
     *
     * @param listener 监听器实例
     * @param emitEvent 添加时是否立即通知当前网络类型
     */
    fun addNetworkTypeChangedListener(listener: INetworkTypeChangedListener?, emitEvent: Boolean = true) {
        if (listener == null) {
            return
        }
        if (mNetworkTypeChangedListeners.contains(listener)) {
            return
        }
        mNetworkTypeChangedListeners.add(listener)
        if (emitEvent) {
            // Same replay rule as for connection listeners: nothing is sent while no type has been
            // cached.
            val networkType = lastNetworkType
            if (networkType != null) {
                listener.onNetworkTypeChanged(networkType)
            }
        }
    }

    /**
     * 获取当前网络连接状态
     * @param force true 强制检测，false 优先使用缓存
     */
    fun getConnected(force: Boolean = false): Boolean {
        // With a cached value this returns without touching the system service; a forced call
        // refreshes, which also notifies listeners if the value changed.
        if (!force && lastConnected != null) {
            return lastConnected!!
        }
        refreshNetworkState(EzCommerceSdk.context)
        // Comparing with true makes a cache that is still empty after the refresh read as
        // disconnected.
        return lastConnected == true
    }

    /**
     * 获取当前网络类型
     * @param force true 强制检测，false 优先使用缓存
     */
    fun getNetworkType(force: Boolean = false): String {
        if (!force && lastNetworkType != null) {
            return lastNetworkType!!
        }
        refreshNetworkState(EzCommerceSdk.context)
        // Falls back to the "none" type if the cache is still empty.
        return lastNetworkType ?: NETWORK_TYPE_NONE
    }

    /**
     * 初始化网络监听
     * 注册网络变化广播，并刷新一次网络状态
     */
    fun init(context: Context) {
        // Keeping a single receiver instance lets unInit unregister exactly the object that was
        // registered.
        if (mReceiver == null) {
            mReceiver = NetworkChangeReceiver()
        }
        // 先刷新一次状态
        refreshNetworkState(context)

        // Only the legacy connectivity broadcast is requested, and the receiver checks the action
        // again on delivery.
        val filter = IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION)
        // From API 33 the flags overload marks the receiver as not exported; older versions use
        // the plain overload.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            context.registerReceiver(mReceiver, filter, Context.RECEIVER_NOT_EXPORTED)
        } else {
            context.registerReceiver(mReceiver, filter)
        }
    }

    /**
     * 反初始化网络监听
     * 取消注册广播接收器
     */
    fun unInit(context: Context) {
        // Cached state and listener lists are kept, so after a later init listeners are told only
        // about values that differ from the ones cached here.
        if (mReceiver != null) {
            context.unregisterReceiver(mReceiver)
            mReceiver = null
        }
    }

    /**
     * 移除网络连接状态变化监听
     */
    fun removeConnectedListener(listener: INetworkConnectChangedListener?) {
        if (listener == null) {
            return
        }
        mConnectChangedListeners.remove(listener)
    }

    /**
     * 移除网络类型变化监听
     */
    fun removeNetworkTypeChangedListener(listener: INetworkTypeChangedListener?) {
        if (listener == null) {
            return
        }
        mNetworkTypeChangedListeners.remove(listener)
    }

    /**
     * 判断网络是否可用
     * WiFi / 蜂窝网络 / 以太网均视为可用
     */
    fun isNetworkAvailable(context: Context): Boolean {
        // A missing or unexpected service object reports unavailable instead of throwing.
        val connectivityManager =
            context.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager
                ?: return false
        return try {
            // With no active network or no capabilities, the older NetworkInfo check decides
            // instead.
            val network = connectivityManager.activeNetwork ?: return isNetworkAvailableFallback(connectivityManager)
            val capabilities = connectivityManager.getNetworkCapabilities(network)
                ?: return isNetworkAvailableFallback(connectivityManager)
            // Ethernet counts as available here but is typed "none" by getNetworkType; a network
            // with none of these three transports reports false.
            capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) ||
                capabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) ||
                capabilities.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET)
        } catch (e: SecurityException) {
            if (EzCommerceSdk.debug) {
                LogUtil.e(TAG,"getNetworkCapabilities SecurityException, fallback:", e)
            }
            // A SecurityException from the capability calls also falls back to
            // NetworkInfo.isConnected.
            isNetworkAvailableFallback(connectivityManager)
        }
    }

    /**
     * 处理网络状态变化后的统一回调
     * @note 最近状态也在此更新，避免广播与主动刷新不一致
     */
    private fun handleConnectChanged(isConnected: Boolean) {
        // The first call always passes because the cache starts as null; later calls with an equal
        // value stop here without notifying.
        if (isConnected == lastConnected) {
             LogUtil.e(TAG,"网络连接状态未变化")
            return
        }
        // The cache is updated before notifying, so a listener that calls getConnected inside its
        // callback sees the new value.
        lastConnected = isConnected
        LogUtil.i(TAG,"网络连接状态变化: isConnected = $isConnected")
        mConnectChangedListeners.forEach { it.onNetworkChange(isConnected) }
    }

    /**
     * 处理网络类型变化后的统一回调
     * @note 最近类型也在此更新，避免广播与主动刷新不一致
     */
    private fun handleNetworkTypeChanged(networkType: String) {
        // Same rule for the type: the first value always notifies and repeats do not.
        if (networkType == lastNetworkType) {
            LogUtil.e(TAG, "网络连接类型未变化")
            return
        }
        lastNetworkType = networkType
        LogUtil.i(TAG, "网络类型变化: networkType = $networkType")
        mNetworkTypeChangedListeners.forEach { it.onNetworkTypeChanged(networkType) }
    }

    /**
     * 刷新当前网络状态，并通知监听器
     * @note 广播触发或手动刷新都会走这里，保证后续回调一致
     */
    @Synchronized
    fun refreshNetworkState(context: Context) {
        // Synchronized on the object, so a broadcast and a forced getter cannot interleave their
        // compare-and-notify steps; connection listeners are always notified before type
        // listeners.
        LogUtil.i(TAG,"refreshNetworkState")
        val connectivityManager =
            context.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager
        val netInfo = connectivityManager?.activeNetworkInfo
        // A network that is still connecting already counts as connected, while the type comes
        // from capabilities, so the two can disagree, for example connected with type "none" on
        // Ethernet.
        val isConnected = netInfo != null && netInfo.isConnectedOrConnecting
        // This resolves to the private overload that takes a ConnectivityManager; a null service
        // gives "none".
        val networkType = connectivityManager?.let { getNetworkType(it) } ?: NETWORK_TYPE_NONE
        handleConnectChanged(isConnected)
        handleNetworkTypeChanged(networkType)
    }

    /**
     * 获取网络类型
     * @note 优先走 NetworkCapabilities，若被系统权限限制则降级到旧 API
     */
    private fun getNetworkType(connectivityManager: ConnectivityManager): String {
        return try {
            // Only a missing active network falls back to NetworkInfo; null capabilities are
            // handled below without that fallback.
            val network = connectivityManager.activeNetwork ?: return getNetworkTypeFallback(connectivityManager)
            val capabilities = connectivityManager.getNetworkCapabilities(network)
            // Wi-Fi is checked before cellular, so a network reporting both is typed "wifi"; null
            // capabilities or any other transport, Ethernet included, give "none".
            when {
                capabilities?.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) == true -> NETWORK_TYPE_WIFI
                capabilities?.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) == true -> NETWORK_TYPE_MOBILE
                else -> NETWORK_TYPE_NONE
            }
        } catch (e: SecurityException) {
            if (EzCommerceSdk.debug) {
                LogUtil.e(TAG,"getNetworkCapabilities SecurityException, fallback to NetworkInfo", e)
            }
            getNetworkTypeFallback(connectivityManager)
        }
    }

    /**
     * 基于旧 API 的网络类型判断
     */
    private fun getNetworkTypeFallback(connectivityManager: ConnectivityManager): String {
        val netInfo = connectivityManager.activeNetworkInfo ?: return NETWORK_TYPE_NONE
        // TYPE_WIFI and TYPE_MOBILE map to their constants, and every other legacy type maps to
        // "none".
        return when (netInfo.type) {
            ConnectivityManager.TYPE_WIFI -> NETWORK_TYPE_WIFI
            ConnectivityManager.TYPE_MOBILE -> NETWORK_TYPE_MOBILE
            else -> NETWORK_TYPE_NONE
        }
    }

    /**
     * 基于旧 API 的网络可用性判断
     */
    private fun isNetworkAvailableFallback(connectivityManager: ConnectivityManager): Boolean {
        val netInfo = connectivityManager.activeNetworkInfo ?: return false
        // Only a fully connected network counts here, unlike the test in refreshNetworkState,
        // which also accepts a connecting one.
        return netInfo.isConnected
    }

    /**
     * 监听网络状态变化的广播接收器
     */
    class NetworkChangeReceiver : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            // Any other action delivered to this receiver is ignored.
            if (intent.action != ConnectivityManager.CONNECTIVITY_ACTION) {
                return
            }
            // Uses the context passed with the broadcast, not the SDK context that the getters
            // use.
            refreshNetworkState(context)
        }
    }

    /**
     * 网络状态变化监听接口
     */
    interface INetworkConnectChangedListener {
        /**
         * 当网络连接状态发生变化时的回调
         *
         * @param isConnected 当前网络是否已连接
         */
        fun onNetworkChange(isConnected: Boolean)
    }

    /**
     * 网络类型变化监听接口
     */
    interface INetworkTypeChangedListener {
        /**
         * 当网络类型发生变化时的回调
         *
         * @param networkType 当前网络类型：NETWORK_TYPE_WIFI/NETWORK_TYPE_MOBILE/NETWORK_TYPE_NONE
         */
        fun onNetworkTypeChanged(networkType: String)
    }
}
