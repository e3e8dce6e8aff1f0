/*
 * Chooses audio buffering settings. Uncompressed streams, and streams with any non-positive rate,
 * packet size or latency, get the fixed low-latency policy. Compressed streams get a startup depth
 * sized to the requested latency, a capacity derived from that depth, and deferred output start.
 */
package com.evtavan.headunitrevived.carplay.airplay

internal object CarPlayAudioBufferPolicies {
    private const val MIN_BUFFERED_CAPACITY = 64
    private const val MAX_BUFFERED_CAPACITY = 128
    private const val SAFETY_PACKETS = 2

    val lowLatency = CarPlayAudioBufferPolicy(
        capacityPackets = 24,
        startupPackets = 2,
        startupWaitMs = 25L,
        gapWaitMs = 12L,
        pacerLatencyMs = 20L,
        deferOutputStart = false
    )

    fun resolve(
        compressed: Boolean,
        sampleRate: Int,
        framesPerPacket: Int,
        bufferedLatencyMs: Int
    ): CarPlayAudioBufferPolicy {
        if (!compressed || sampleRate <= 0 || framesPerPacket <= 0 || bufferedLatencyMs <= 0) {
            return lowLatency
        }

        // Counts the packets needed to cover the requested latency, rounded up. For example, 100
        // ms at 44100 Hz with 1024-frame packets gives 4,410,000 / 1,024,000, so 5 packets. The
        // capacity is then 5*2+2 = 12, which is raised to 64.
        val startupPackets = ceilDiv(
            bufferedLatencyMs.toLong() * sampleRate,
            framesPerPacket.toLong() * 1_000L
        ).coerceIn(2L, 255L).toInt()
        val capacityPackets = (startupPackets * SAFETY_PACKETS + SAFETY_PACKETS)
            .coerceIn(MIN_BUFFERED_CAPACITY, MAX_BUFFERED_CAPACITY)

        return CarPlayAudioBufferPolicy(
            capacityPackets = capacityPackets,
            startupPackets = startupPackets.coerceAtMost(capacityPackets - 1),
            startupWaitMs = bufferedLatencyMs.toLong().coerceIn(25L, 2_000L),
            gapWaitMs = lowLatency.gapWaitMs,
            pacerLatencyMs = lowLatency.pacerLatencyMs,
            deferOutputStart = true
        )
    }

    private fun ceilDiv(value: Long, divisor: Long): Long =
        (value + divisor - 1L) / divisor
}
