/*
 * After ten seconds, restarts discovery only if a wireless server exists and nothing is connected.
 */
package com.evtavan.headunitrevived.aap

import kotlinx.coroutines.delay

internal suspend fun AapService.retryDiscoveryAfterScanFinished() {
        delay(10000) // Retry discovery after 10 seconds
        if (wirelessServer != null && !commManager.isConnected) {
            startDiscovery()
        }
}
