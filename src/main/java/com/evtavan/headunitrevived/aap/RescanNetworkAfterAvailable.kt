package com.evtavan.headunitrevived.aap

import kotlinx.coroutines.delay

internal suspend fun AapService.rescanNetworkAfterAvailable() {
    delay(500) // Give the network a moment
    // Checked after the delay, so a suspension during the wait still stops the rescan.
    if (isAndroidAutoSuspendedForCarPlay("network monitor rescan")) return
    networkDiscovery?.let {
        it.stop() // Stop and restart scan to ensure fresh results
        it.startScan()
    }
}
