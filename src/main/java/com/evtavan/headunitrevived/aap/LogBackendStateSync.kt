/*
 * Runs the log-backend state sync, logging any exception instead of letting it propagate.
 */
package com.evtavan.headunitrevived.aap

import com.evtavan.headunitrevived.utils.AppLog

internal fun AapService.syncLogBackendStateSafely() {
    try {
        syncLogBackendState()
    } catch (e: Exception) {
        AppLog.e("LogExporter: failed to sync state", e)
    }
}
