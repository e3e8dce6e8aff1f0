package com.evtavan.headunitrevived.carplay.wireless.audio

internal object WirelessVoiceRtpClock {
    /**
     * Only 16, 24 and 48 kHz are accepted. The RTP clock rate equals the sample rate.
     */
    fun rate(sampleRate: Int): Int = when (sampleRate) {
        16_000, 24_000, 48_000 -> sampleRate
        else -> throw IllegalArgumentException(
            "Unsupported wireless Opus clock sample rate: $sampleRate"
        )
    }

    /**
     * The RTP clock runs at the sample rate, so a sample position maps
     * directly to the same number of ticks.
     */
    fun ticksForSamples(samples: Long, sampleRate: Int): Long {
        // This call is made only for its exception on an unsupported rate.
        rate(sampleRate) // validate the sample rate
        require(samples >= 0L) { "Wireless Opus sample position must not be negative" }
        return samples
    }
}
