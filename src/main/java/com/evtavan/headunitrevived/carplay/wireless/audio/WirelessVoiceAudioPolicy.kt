/*
 * Picks the number of samples per Opus packet from optional settings and rejects any count that is
 * not an allowed duration at a supported rate.
 */
package com.evtavan.headunitrevived.carplay.wireless.audio

object WirelessVoiceAudioPolicy {
    private val HALF_MILLISECOND_DURATIONS = intArrayOf(5, 10, 20, 40, 80, 120)

    fun resolveFramesPerPacket(
        sampleRate: Int,
        spf: Int?,
        framesPerPacket: Int?
    ): Int {
        require(sampleRate == 16_000 || sampleRate == 24_000 || sampleRate == 48_000) {
            "Unsupported wireless Opus sample rate: $sampleRate"
        }
        // Takes the first positive value of spf, then framesPerPacket, and otherwise 20 ms; at
        // 24000 Hz with neither set this gives 480, and 480 × 2000 equals 24000 × 40, so it
        // passes.
        val selected = spf?.takeIf { it > 0 } ?: framesPerPacket?.takeIf { it > 0 } ?: sampleRate / 50
        // The frame count must span exactly one of the allowed durations (given in half milliseconds).
        require(HALF_MILLISECOND_DURATIONS.any { selected * 2_000L == sampleRate * it.toLong() }) {
            "Invalid wireless Opus frame size: $selected samples at $sampleRate Hz"
        }
        return selected
    }
}
