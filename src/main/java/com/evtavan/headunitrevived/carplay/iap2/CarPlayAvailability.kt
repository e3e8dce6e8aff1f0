/*
 * Holds whether wired and wireless CarPlay are available, each with an optional transport
 * identifier.
 */
package com.evtavan.headunitrevived.carplay.iap2

data class CarPlayAvailability(
    val wiredAvailable: Boolean,
    val usbTransportIdentifier: String?,
    val wirelessAvailable: Boolean,
    val bluetoothTransportIdentifier: String?,
)
