package com.evtavan.headunitrevived.carplay

/** Whether the wired CarPlay uplink holds the phone's Bluetooth PAN, so wireless must leave it alone. */
object BluetoothPanSessionArbitrator {
    @Volatile
    private var wiredClaimed = false

    fun claimForWired() {
        wiredClaimed = true
    }

    fun releaseWiredClaim() {
        wiredClaimed = false
    }

    fun isWiredClaimed(): Boolean = wiredClaimed
}
