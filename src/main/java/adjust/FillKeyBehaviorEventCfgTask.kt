package adjust

import com.ez.commerce.EzCommerceSdk
import app.config2.ConfigManager
import kotlinx.coroutines.sync.withLock

internal class FillKeyBehaviorEventCfgTask {
    suspend fun run() {
        val configStr = ConfigManager.getConfigValue("event_config")
        // A blank or "NOT_CONFIGURED" remote value falls back to the SDK's bundled event config.
        val list = AdjustManager.parseEventCfgJson(
            if (configStr.isBlank() || configStr == "NOT_CONFIGURED") {
                EzCommerceSdk.data.adjustEventCfg
            } else {
                configStr
            }
        )
        // Replace the whole list under the lock so readers never see a half-filled configuration.
        AdjustManager.eventCfgLock.withLock {
            AdjustManager.eventCfgList.clear()
            AdjustManager.eventCfgList.addAll(list)
        }
        AdjustManager.flushIfReady()
    }
}
