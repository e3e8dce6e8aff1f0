/*
 * Reorders incoming RTP audio frames by 16-bit sequence number and releases them one at a time for
 * playout, filling holes with zero-filled PCM or with concealed entries that carry no payload.
 * Callers feed frames through offer, call poll repeatedly, and use waitTimeMs to decide how long
 * to sleep before poll could return something. offer and poll share the pending map, the expected
 * sequence and the end timestamp of the last played audio, so offer rejects frames that poll has
 * already moved past. Counters for each outcome accumulate for the instance's lifetime, and
 * snapshot copies them out.
 */
package com.evtavan.headunitrevived.carplay.airplay

/**
 * Ordered RTP audio window for AirPlay packet streams.
 *
 * PCM streams get timestamp-based silence concealment; for compressed streams a missing packet
 * is reported as a concealed playout without payload.
 */
internal class CarPlayRtpAudioJitterBuffer(
    private val pcmBytesPerFrame: Int,
    private val compressedFramesPerPacket: Int,
    private val capacityPackets: Int = 24,
    private val startupPackets: Int = 2,
    private val startupWaitMs: Long = 25L,
    private val gapWaitMs: Long = 12L,
    private val maxConcealmentPackets: Int = 3
) {
    /**
     * DUPLICATE covers both a repeated sequence and a repeated timestamp. RESYNCHRONIZED means the
     * window was cleared and restarted at this frame, which is still stored.
     */
    enum class OfferResult {
        ACCEPTED,
        DUPLICATE,
        LATE,
        TIMESTAMP_LATE,
        RESYNCHRONIZED
    }

    /**
     * When concealed is true, payload is zero-filled silence for PCM streams, or null when the
     * stream is compressed or no concealment size is known.
     */
    data class Playout(
        val sequence: Int,
        val timestamp: Long,
        val payload: ByteArray?,
        val concealed: Boolean
    )

    data class Stats(
        val accepted: Long,
        val played: Long,
        val duplicate: Long,
        val late: Long,
        val timestampLate: Long,
        val missing: Long,
        val concealed: Long,
        val resynchronized: Long
    )

    /**
     * Keyed by masked sequence number. offer resynchronizes rather than letting the map grow past
     * capacityPackets entries.
     */
    private val packets = HashMap<Int, CarPlayRtpAudioFrame>(capacityPackets)

    /**
     * Stays null until the first accepted frame. After that it always holds the sequence the next
     * poll will try to play.
     */
    private var expectedSequence: Int? = null
    private var firstArrivalMs: Long = 0L
    private var started = false
    /**
     * The gap timer starts when the expected frame is absent but later frames are buffered. Once
     * it expires, later holes are skipped without waiting until a real frame plays again.
     */
    private var gapStartedMs: Long? = null
    private var gapDeadlineExpired = false
    /**
     * Masked RTP timestamp just past the last audio played or concealed. beginWindow does not
     * reset it, so offer keeps rejecting older timestamps across resyncs.
     */
    private var lastTimestampEnd: Long? = null
    private var lastPayloadBytes = 0

    private var accepted = 0L
    private var played = 0L
    private var duplicate = 0L
    private var late = 0L
    private var timestampLate = 0L
    private var missing = 0L
    private var concealed = 0L
    private var resynchronized = 0L

    init {
        require(capacityPackets >= 2)
        require(startupPackets in 1..capacityPackets)
        require(startupWaitMs >= 0L)
        require(gapWaitMs >= 0L)
        require(maxConcealmentPackets >= 1)
    }

    fun offer(frame: CarPlayRtpAudioFrame, nowMs: Long): OfferResult {
        val normalized = frame.copy(
            sequence = frame.sequence and RTP_SEQUENCE_MASK,
            timestamp = frame.timestamp and RTP_TIMESTAMP_MASK
        )
        // Example: end 1000, incoming 900 gives (900 - 1000) masked = 0xFFFFFF9C, which is in the
        // upper half of the range, so the frame is TIMESTAMP_LATE.
        lastTimestampEnd?.let { end ->
            if (normalized.timestamp.isBefore(end)) {
                timestampLate += 1
                return OfferResult.TIMESTAMP_LATE
            }
        }
        if (normalized.sequence in packets) {
            duplicate += 1
            return OfferResult.DUPLICATE
        }
        // Linear scan over at most capacityPackets buffered frames.
        if (packets.values.any { it.timestamp == normalized.timestamp }) {
            duplicate += 1
            return OfferResult.DUPLICATE
        }

        val expected = expectedSequence
        if (expected == null) {
            beginWindow(normalized.sequence, nowMs)
        } else {
            // Example: expected 65530, incoming 3 gives (3 - 65530) & 0xffff = 9, so the frame is
            // ahead. Incoming 65520 gives 65526, which is at least half the range, so it is LATE.
            val distance = sequenceDistance(expected, normalized.sequence)
            if (distance >= RTP_SEQUENCE_HALF) {
                late += 1
                return OfferResult.LATE
            }
            // A jump beyond the window, or a full buffer, discards every buffered frame and
            // restarts the startup wait at this frame.
            if (distance >= capacityPackets || packets.size >= capacityPackets) {
                packets.clear()
                beginWindow(normalized.sequence, nowMs)
                resynchronized += 1
                packets[normalized.sequence] = normalized
                accepted += 1
                return OfferResult.RESYNCHRONIZED
            }
        }
        packets[normalized.sequence] = normalized
        accepted += 1
        return OfferResult.ACCEPTED
    }

    fun poll(nowMs: Long): Playout? {
        var expected = expectedSequence ?: return null
        // With the defaults, a single frame that arrived 10 ms ago yields null; playout begins
        // once a second frame arrives or 25 ms pass.
        if (!started) {
            val age = (nowMs - firstArrivalMs).coerceAtLeast(0L)
            if (packets.size < startupPackets && age < startupWaitMs) return null
            started = true
        }

        val direct = packets[expected]
        if (direct != null) {
            val previousEnd = lastTimestampEnd
            if (previousEnd != null) {
                val gap = timestampDistance(previousEnd, direct.timestamp)
                if (gap >= RTP_TIMESTAMP_HALF) {
                    // Packet lies behind the played timeline: drop it and try the next sequence.
                    packets.remove(expected)
                    expected = nextSequence(expected)
                    expectedSequence = expected
                    timestampLate += 1
                    // Each recursion removes one buffered frame, so the depth is bounded by the
                    // buffer size.
                    return poll(nowMs)
                }
                // The end is moved up to this packet before returning, so the gap is concealed at most once.
                // On the next poll the gap is zero and the packet plays. If concealment yields
                // nothing, the packet plays now.
                if (gap > 0L) {
                    // Example: previous end 1000, next frame at 1352, 4 bytes per frame, last
                    // payload 1408 bytes gives frameSamples 352. The fill is min(352, 352 * 3,
                    // 24000) = 352 samples, so 1408 zero bytes are emitted at timestamp 1000.
                    val concealment = concealTimestampGap(gap, expected)
                    lastTimestampEnd = direct.timestamp
                    concealment?.let { return it }
                }
            }
            packets.remove(expected)
            expectedSequence = nextSequence(expected)
            gapStartedMs = null
            gapDeadlineExpired = false
            lastPayloadBytes = direct.payload.size
            // Example: timestamp 1352 with a 1408-byte payload at 4 bytes per frame gives an end
            // of 1704.
            lastTimestampEnd = (direct.timestamp + samplesIn(direct.payload)) and RTP_TIMESTAMP_MASK
            played += 1
            return Playout(expected, direct.timestamp, direct.payload, concealed = false)
        }

        // With nothing buffered, no gap timer runs; poll waits for offer to supply a frame.
        if (packets.isEmpty()) return null
        if (!gapDeadlineExpired) {
            // The first poll that sees the hole stamps the start time.
            val gapStarted = gapStartedMs ?: nowMs.also { gapStartedMs = it }
            if ((nowMs - gapStarted).coerceAtLeast(0L) < gapWaitMs) return null
            gapDeadlineExpired = true
        }

        val missingSequence = expected
        expectedSequence = nextSequence(expected)
        missing += 1
        val bytes = preferredConcealmentBytes()
        // Before anything has played, the timestamp of the buffered frame nearest ahead of the
        // expected sequence is used.
        val timestamp = lastTimestampEnd ?: nearestFutureTimestamp()
        // Only the PCM branch advances lastTimestampEnd. The payload-less branch leaves it
        // unchanged.
        return if (pcmBytesPerFrame > 0 && bytes > 0) {
            val samples = bytes / pcmBytesPerFrame
            lastTimestampEnd = (timestamp + samples) and RTP_TIMESTAMP_MASK
            concealed += 1
            Playout(
                sequence = missingSequence,
                timestamp = timestamp,
                payload = ByteArray(bytes),
                concealed = true
            )
        } else {
            Playout(
                sequence = missingSequence,
                timestamp = timestamp,
                payload = null,
                concealed = true
            )
        }
    }

    /**
     * Mirrors poll's conditions. Zero means poll may produce a Playout now, and IDLE_WAIT_MS means
     * only a new offer can change that.
     */
    fun waitTimeMs(nowMs: Long): Long {
        val expected = expectedSequence ?: return IDLE_WAIT_MS
        if (!started) {
            if (packets.size >= startupPackets) return 0L
            return (startupWaitMs - (nowMs - firstArrivalMs)).coerceAtLeast(0L)
        }
        if (packets.containsKey(expected)) return 0L
        if (packets.isEmpty()) return IDLE_WAIT_MS
        if (gapDeadlineExpired) return 0L
        // The gap timer is not started yet, and only poll starts it, so poll must run right away.
        val gapStarted = gapStartedMs ?: return 0L
        return (gapWaitMs - (nowMs - gapStarted)).coerceAtLeast(0L)
    }

    fun snapshot(): Stats = Stats(
        accepted = accepted,
        played = played,
        duplicate = duplicate,
        late = late,
        timestampLate = timestampLate,
        missing = missing,
        concealed = concealed,
        resynchronized = resynchronized
    )

    /**
     * Counters, lastTimestampEnd and lastPayloadBytes survive a new window.
     */
    private fun beginWindow(sequence: Int, nowMs: Long) {
        expectedSequence = sequence
        firstArrivalMs = nowMs
        started = false
        gapStartedMs = null
        gapDeadlineExpired = false
    }

    /**
     * Returns null for compressed streams, so the waiting frame plays directly after its gap.
     */
    private fun concealTimestampGap(distance: Long, sequence: Int): Playout? {
        if (pcmBytesPerFrame <= 0) return null
        val frameSamples = (preferredConcealmentBytes() / pcmBytesPerFrame)
            .coerceAtLeast(1)
        val samples = distance
            .coerceAtMost(frameSamples.toLong() * maxConcealmentPackets)
            .coerceAtMost(MAX_CONCEALMENT_SAMPLES.toLong())
            .toInt()
        if (samples <= 0) return null
        concealed += 1
        // poll calls this only when lastTimestampEnd is set, so the zero fallback is not reached
        // from there.
        val timestamp = lastTimestampEnd ?: 0L
        return Playout(
            sequence = sequence,
            timestamp = timestamp,
            payload = ByteArray(samples * pcmBytesPerFrame),
            concealed = true
        )
    }

    /**
     * Compressed payloads count as a fixed number of frames per packet. A PCM payload shorter than
     * one frame still counts as one sample.
     */
    private fun samplesIn(payload: ByteArray): Long = when {
        pcmBytesPerFrame > 0 -> (payload.size / pcmBytesPerFrame).coerceAtLeast(1).toLong()
        compressedFramesPerPacket > 0 -> compressedFramesPerPacket.toLong()
        else -> 1L
    }

    /**
     * Before any frame has played, the size of the buffered frame closest ahead of the expected
     * sequence is used instead.
     */
    private fun preferredConcealmentBytes(): Int {
        if (pcmBytesPerFrame <= 0) return 0
        val previous = if (lastPayloadBytes > 0) {
            lastPayloadBytes
        } else {
            val expected = expectedSequence
            packets.values.minByOrNull { sequenceDistance(expected ?: it.sequence, it.sequence) }
                ?.payload?.size ?: 0
        }
        return previous.coerceAtMost(MAX_CONCEALMENT_BYTES)
    }

    private fun nearestFutureTimestamp(): Long {
        val expected = expectedSequence
        return packets.values.minByOrNull { sequenceDistance(expected ?: it.sequence, it.sequence) }
            ?.timestamp ?: 0L
    }

    private fun nextSequence(sequence: Int): Int = (sequence + 1) and RTP_SEQUENCE_MASK

    /**
     * Forward distance modulo 2^16. A result of at least RTP_SEQUENCE_HALF means "from" is
     * actually ahead of "to".
     */
    private fun sequenceDistance(from: Int, to: Int): Int = (to - from) and RTP_SEQUENCE_MASK

    private fun timestampDistance(from: Long, to: Long): Long = (to - from) and RTP_TIMESTAMP_MASK

    /**
     * An equal timestamp does not count as before.
     */
    private fun Long.isBefore(reference: Long): Boolean = timestampDistance(reference, this) >= RTP_TIMESTAMP_HALF

    companion object {
        private const val RTP_SEQUENCE_MASK = 0xffff
        private const val RTP_SEQUENCE_HALF = 0x8000
        private const val RTP_TIMESTAMP_MASK = 0xffff_ffffL
        private const val RTP_TIMESTAMP_HALF = 0x8000_0000L
        private const val IDLE_WAIT_MS = 1_000L
        private const val MAX_CONCEALMENT_BYTES = 192 * 1024
        private const val MAX_CONCEALMENT_SAMPLES = 24_000
    }
}
