package com.evtavan.headunitrevived.carplay.wireless

/**
 * Wireless channel derived from an observed SoftAP frequency.
 *
 * Holds the observed [frequencyMhz], the derived CarPlay [channel], and the diagnostic
 * [source] label that produced the snapshot.
 */
internal data class LiveChannel(
    val frequencyMhz: Int,
    val channel: Int,
    val source: String
)
