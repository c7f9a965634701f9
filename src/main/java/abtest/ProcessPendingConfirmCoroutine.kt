/*
 * Retries each key in a snapshot of pending confirmations through the provider. Successes rewrite
 * the stored and cached config under the confirmed experiment and variant, and clear that
 * variant's pending entries. Failures go back into the map, and the map is persisted once at the
 * end.
 */
package abtest

import com.ez.commerce.config.testlayer.nab.bean.CfgBean

// Retries the queued confirmations; failed ones are queued again and the queue is persisted afterwards.
internal fun NewABTestProvider.processPendingConfirmIntoGroupInternal(snapshot: List<String>) {
    for (key in snapshot) {
        // Keys that were removed after the snapshot was taken are skipped.
        val pending = pendingConfirms.remove(key) ?: continue
        if (callPerformConfirm(pending.experimentId, pending.variantId, pending.key)) {
            var cachedBean: CfgBean? = cfgCache[pending.key]
            if (cachedBean == null) {
                cachedBean = readCfg(pending.key)
            }

            // With neither a cached nor a stored config there is no value to save, so only the
            // pending entries are cleared.
            if (cachedBean != null) {
                saveCfg(cfg = CfgBean(pending.experimentId, pending.variantId, pending.key, cachedBean.value, false))
                cfgCache.put(pending.key, CfgBean(pending.experimentId, pending.variantId, pending.key, cachedBean.value, false))
            }
            removePendingConfirmsForVariant(
                experimentId = pending.experimentId,
                variantId = pending.variantId
            )
            logInfo("processPendingConfirmIntoGroup success key=$key")
        } else {
            pendingConfirms[pending.key] = pending
            logInfo("processPendingConfirmIntoGroup fail re-queue key=$key")
        }
    }

    persistPendingConfirms()
}
