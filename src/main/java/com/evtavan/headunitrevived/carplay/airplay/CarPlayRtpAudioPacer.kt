package com.evtavan.headunitrevived.carplay.airplay

/**
 * Paces RTP audio on the receiving side: the first packet is due [latencyMs] after it arrives, and
 * each later one its RTP time after that. Timestamps wrap at 32 bits; a jump of more than a second
 * either way starts over from the packet that jumped.
 */
internal class CarPlayRtpAudioPacer(private val clockRate: Int, private val latencyMs: Long) {
    private var anchorTimestamp = 0L
    private var anchorNanos = 0L
    private var anchored = false

    fun reset() {
        anchored = false
    }

    /** How long to wait before playing the packet with [rtpTimestamp]; 0 when it is due or late. */
    fun waitNanos(rtpTimestamp: Long, nowNanos: Long): Long {
        if (!anchored) anchor(rtpTimestamp, nowNanos)
        // The 32-bit difference read as signed, so a wrapped timestamp counts forward.
        val ticks = ((rtpTimestamp - anchorTimestamp) and 0xFFFFFFFFL).toInt().toLong()
        var due = anchorNanos + ticks * 1_000_000_000L / clockRate.coerceAtLeast(1)
        if (due - nowNanos > latencyMs * 1_000_000L + JUMP_NANOS || nowNanos - due > JUMP_NANOS) {
            anchor(rtpTimestamp, nowNanos)
            due = anchorNanos
        }
        return (due - nowNanos).coerceAtLeast(0L)
    }

    private fun anchor(rtpTimestamp: Long, nowNanos: Long) {
        anchorTimestamp = rtpTimestamp and 0xFFFFFFFFL
        anchorNanos = nowNanos + latencyMs * 1_000_000L
        anchored = true
    }

    private companion object {
        const val JUMP_NANOS = 1_000_000_000L
    }
}
