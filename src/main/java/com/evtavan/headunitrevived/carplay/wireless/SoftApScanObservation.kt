package com.evtavan.headunitrevived.carplay.wireless

/**
 * SoftAP data observed in a Wi-Fi scan.
 *
 * Holds the [ssid], the raw (possibly missing) [bssid], and the scan-observed [frequencyMhz].
 */
internal data class SoftApScanObservation(
    val ssid: String,
    val bssid: String?,
    val frequencyMhz: Int
)
