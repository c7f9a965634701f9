/*
 * Gives each provider a lifecycle flag, debug-gated logging and a listener list. initialize copies
 * config.debug into logEnabled, runs the subclass's onInitialize, and only then marks the provider
 * initialized, the flag ABTestManager2 checks before reading values.
 */
package abtest2

import android.content.Context
import com.ez.commerce.utils.LogUtil
import java.util.concurrent.CopyOnWriteArrayList

abstract class AbProviderBase(logTagName: String) : AbProvider {

    val logTag: String
    var logEnabled: Boolean = false
        private set

    /**
     * Copy-on-write, so notifyConfigChanged iterates a snapshot and listeners added during a
     * notification miss that pass.
     */
    private val listeners = CopyOnWriteArrayList<ConfigListener>()

    init {
        logTag = "ABTestManager.$logTagName"
    }

    private var initialized = false

    override fun onPrivacyFlowFinished() {
        logInfo("onPrivacyFlowFinished")
    }

    override fun notifyConfigChanged() {
        listeners.forEach { it.onConfigChanged() }
    }

    abstract fun onInitialize(context: Context, config: ProviderConfig)

    fun initialize(context: Context, config: ProviderConfig) {
        logDebug("initialize")
        logEnabled = config.debug
        onInitialize(context, config)
        initialized = true
    }

    override fun isInitialized(): Boolean {
        return initialized
    }

    fun logDebug(msg: String) {
        if (logEnabled) {
            LogUtil.d(logTag, msg)
        }
    }

    fun logInfo(msg: String) {
        if (logEnabled) {
            LogUtil.i(logTag, msg)
        }
    }

    fun logWarn(msg: String) {
        if (logEnabled) {
            LogUtil.w(logTag, msg)
        }
    }

    fun logError(msg: String, e: Throwable? = null) {
        if (logEnabled) {
            if (e != null) {
                LogUtil.e(logTag, msg, e)
            } else {
                LogUtil.e(logTag, msg)
            }
        }
    }

    override fun addListener(listener: ConfigListener) {
        // 已经注册过的监听器不再重复添加
        if (listeners.contains(listener)) {
            return
        }
        listeners.add(listener)
    }

}
