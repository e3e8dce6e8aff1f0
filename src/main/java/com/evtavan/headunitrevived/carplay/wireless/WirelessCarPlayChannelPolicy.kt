/*
 * Maps Wi-Fi centre frequencies to channel numbers across the 2.4, 5 and 6 GHz ranges. It also
 * picks the soft AP's live channel from scan observations, matching by a valid BSSID or else by a
 * single SSID match.
 */
package com.evtavan.headunitrevived.carplay.wireless

import java.util.Locale

internal object WirelessCarPlayChannelPolicy {
    fun fromFrequency(frequencyMhz: Int, source: String): LiveChannel? =
        frequencyToChannel(frequencyMhz).takeIf { it > 0 }?.let { LiveChannel(frequencyMhz, it, source) }

    fun fromScan(
        observations: List<SoftApScanObservation>,
        expectedSsid: String,
        expectedBssid: String?,
    ): LiveChannel? {
        // Observations whose frequency maps to no channel are dropped before matching.
        val valid = observations.filter { frequencyToChannel(it.frequencyMhz) > 0 }
        val bssid = expectedBssid.normalizedBssid()
        // A valid expected BSSID wins and the first match is used, with no fallback to the SSID.
        // Without a BSSID, the SSID must match exactly one observation; duplicates give null.
        val match = (if (bssid != null) {
            valid.firstOrNull { it.bssid.normalizedBssid() == bssid }
        } else {
            valid.filter { it.ssid == expectedSsid }.singleOrNull()
        }) ?: return null
        return fromFrequency(match.frequencyMhz, "wifi-scan")
    }

    /**
     * Returns 0 for unsupported frequencies. For example, 2437 gives 6, 5180 gives 36, and 5955
     * gives 1 because 6 GHz counts from 5950.
     */
    internal fun frequencyToChannel(frequencyMhz: Int): Int = when {
        frequencyMhz == 2484 -> 14
        frequencyMhz in 2412..2472 && (frequencyMhz - 2407) % 5 == 0 -> (frequencyMhz - 2407) / 5
        frequencyMhz in 5000..5895 && (frequencyMhz - 5000) % 5 == 0 -> (frequencyMhz - 5000) / 5
        frequencyMhz in 5955..7115 && (frequencyMhz - 5950) % 5 == 0 -> (frequencyMhz - 5950) / 5
        else -> 0
    }

    /**
     * Trims and lowercases the value, then returns null unless it is six colon-separated hex pairs
     * other than "02:00:00:00:00:00".
     */
    private fun String?.normalizedBssid(): String? =
        this?.trim()?.lowercase(Locale.ROOT)
            ?.takeIf { Regex("""(?:[0-9a-f]{2}:){5}[0-9a-f]{2}""").matches(it) && it != "02:00:00:00:00:00" }
}
