/*
 * Confirms a config's experiment group through the provider. On success it persists and caches the
 * config and clears pending retries for that variant; on a false result or an exception it queues
 * the config for a later retry.
 */
package abtest

import com.ez.commerce.config.testlayer.nab.bean.CfgBean

// Confirms the group; on success the config is persisted and cached, otherwise it is queued for a retry.
internal fun NewABTestProvider.confirmIntoGroupInternal(config: CfgBean) {
    try {
        if (callPerformConfirm(config.experimentId, config.variantId, config.key)) {
            val persistBean = CfgBean(config.experimentId, config.variantId, config.key, config.value, false)
            saveCfg(cfg = persistBean)
            cfgCache.put(config.key, persistBean)
            removePendingConfirmsForVariant(
                experimentId = config.experimentId,
                variantId = config.variantId
            )
        } else {
            enqueuePendingConfirm(entry = config)
        }
    } catch (e: Exception) {
        logError("confirmIntoGroup key=${config.key} error", e)
        enqueuePendingConfirm(config)
    } finally {
        // Runs on every path, so the key's confirming flag is reset even after a failure.
        confirmingMap.put(config.key, false)
    }
}
