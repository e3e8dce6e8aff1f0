package com.evtavan.headunitrevived.carplay.airplay

/**
 * Maps the phone's NTP presentation times onto this unit's clock (System.nanoTime), plus the playout
 * latency. Before the media clock is synchronised, or when the phone says its timestamps are not to be
 * respected, a frame plays its latency after it arrived.
 */
internal class CarPlayVideoTimeline(
    private val clock: CarPlayMediaClock,
    latencyMs: Int,
    transport: CarPlayVideoTransport
) {
    data class Timing(
        val presentationTimeUs: Long,
        val receivedTimeUs: Long,
        val lateByUs: Long,
        val discontinuity: Boolean,
        val usedSynchronizedClock: Boolean
    )

    /** Wi-Fi jitters more than USB, so it is never given less than [WIFI_MINIMUM_LATENCY_MS]. */
    val effectivePlayoutLatencyMs: Int =
        if (transport == CarPlayVideoTransport.WIFI) maxOf(latencyMs, WIFI_MINIMUM_LATENCY_MS) else latencyMs

    @Volatile
    private var respectTimestamps = true
    private var previousPts: Long? = null

    fun configure(respectTimestamps: Boolean) {
        this.respectTimestamps = respectTimestamps
        previousPts = null
    }

    /** A jump of more than a second, or backwards, between frames is a discontinuity. */
    fun map(rawPts: Long, nowNanos: Long): Timing {
        val previous = previousPts
        previousPts = rawPts
        val stepNanos = previous?.let { (rawPts - it).toDouble() / NTP_UNITS_PER_SECOND * 1e9 }
        val discontinuity = stepNanos != null && (stepNanos < 0 || stepNanos > 1e9)
        val latencyNanos = effectivePlayoutLatencyMs * 1_000_000L
        val remote = if (respectTimestamps) clock.decodeRemoteNanos(rawPts) else null
        val presentationNanos = (remote ?: nowNanos) + latencyNanos
        return Timing(
            presentationTimeUs = presentationNanos / 1000L,
            receivedTimeUs = nowNanos / 1000L,
            lateByUs = ((nowNanos - presentationNanos) / 1000L).coerceAtLeast(0L),
            discontinuity = discontinuity,
            usedSynchronizedClock = remote != null
        )
    }

    private companion object {
        const val WIFI_MINIMUM_LATENCY_MS = 50
        const val NTP_UNITS_PER_SECOND = 4_294_967_296.0
    }
}
