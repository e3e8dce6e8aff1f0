/*
 * Pairs a six-byte Bluetooth address with a non-blank SSID; construction throws
 * IllegalArgumentException otherwise.
 */
package com.evtavan.headunitrevived.carplay.iap2

data class WirelessIdentification(
    val bluetoothAddress: ByteArray,
    val ssid: String,
) {
    init {
        require(bluetoothAddress.size == 6) { "Bluetooth address must contain 6 bytes" }
        require(ssid.isNotBlank()) { "Wireless CarPlay SSID is required" }
    }
}
