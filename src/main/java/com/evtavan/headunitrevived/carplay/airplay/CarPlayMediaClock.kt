/*
 * Estimates the offset between a remote clock and the local clock from 32-byte timing probes, then
 * converts remote NTP-format timestamps into local nanoseconds. createRequest records each probe's
 * send time in a pending map keyed by its NTP stamp, and feedResponse matches the echoed stamp,
 * computes round-trip delay and offset, and updates the shared estimate. responseForRequest builds
 * the answering packet in the layout feedResponse reads. decodeRemoteNanos returns null until at
 * least three responses have been accepted.
 */
package com.evtavan.headunitrevived.carplay.airplay

import java.nio.ByteBuffer
import java.nio.ByteOrder
import kotlin.math.abs

/**
 * Estimates the offset between the remote NTP-style clock and the local clock from timing request/response
 * exchanges, and converts remote timestamps into local nanoseconds once enough samples were taken.
 */
class CarPlayMediaClock {

    enum class FeedResult { IGNORED, ACCEPTED, SYNCHRONIZED }

    data class Snapshot(
        val synchronized: Boolean,
        val samples: Int,
        val offsetNanos: Long,
        val bestRttNanos: Long
    )

    /**
     * Maps each probe's NTP send stamp to its local send time, in insertion order, so the oldest
     * entry is evicted first; a repeated stamp overwrites its entry.
     */
    private val pending = LinkedHashMap<Long, Long>()
    private var offsetNanos = 0L
    private var samples = 0
    /**
     * Stays Long.MAX_VALUE, as snapshot reports it, until the first accepted sample.
     */
    private var bestRttNanos = Long.MAX_VALUE
    private var bestOffsetNanos = 0L
    private var initialized = false

    @Synchronized
    fun createRequest(localNowNanos: Long): ByteArray {
        // The probe is sent in NTP format, and responseForRequest echoes it back at offset 8 as
        // the key for the pending lookup.
        val t1 = nanosToNtp(localNowNanos + NTP_EPOCH_OFFSET_NANOS)
        pending[t1] = localNowNanos
        while (pending.size > MAX_PENDING_PROBES) pending.remove(pending.entries.first().key)

        val packet = ByteArray(PACKET_BYTES)
        // Version 2 in the top two bits, which validPacket checks with (byte ushr 6) and 3 == 2.
        packet[0] = 0x80.toByte()
        packet[1] = PT_REQUEST.toByte()
        // The length field is 32 / 4 - 1 = 7.
        ByteBuffer.wrap(packet, 2, 2).order(ByteOrder.BIG_ENDIAN).putShort((PACKET_BYTES / 4 - 1).toShort())
        putLong(packet, 24, t1)
        return packet
    }

    /**
     * @param localReceiveNanos Nanoseconds from the same clock whose values were passed to [createRequest].
     */
    @Synchronized
    fun feedResponse(packet: ByteArray, localReceiveNanos: Long): FeedResult {
        if (!validPacket(packet, PT_RESPONSE)) return FeedResult.IGNORED
        val t1Ntp = getLong(packet, 8)
        // Unknown, evicted or already answered stamps are dropped, and a matched probe is consumed
        // even if later checks reject it.
        val originLocal = pending.remove(t1Ntp) ?: return FeedResult.IGNORED

        // Both local stamps are round-tripped through the NTP format, so they carry the same
        // fraction rounding.
        val t1Local = ntpToLocalNanos(t1Ntp)
        val t2Remote = ntpToNanos(getLong(packet, 16))
        val t3Remote = ntpToNanos(getLong(packet, 24))
        val t4Local = ntpToLocalNanos(nanosToNtp(localReceiveNanos + NTP_EPOCH_OFFSET_NANOS))
        if (localReceiveNanos < originLocal) return FeedResult.IGNORED

        // NTP-style round-trip delay and offset from the four timestamps.
        val remoteProcessing = (t3Remote - t2Remote).coerceAtLeast(0L)
        val rtt = (t4Local - t1Local - remoteProcessing).coerceAtLeast(0L)
        // Example in ms: t1 = 1000, t2 = 1510, t3 = 1512 and t4 = 1022 give processing 2, rtt 20
        // and offset (510 + 490) / 2 = 500.
        val sampleOffset = ((t2Remote - t1Local) + (t3Remote - t4Local)) / 2L
        if (rtt > MAX_ACCEPTED_RTT_NANOS) return FeedResult.IGNORED

        samples++
        if (rtt < bestRttNanos) {
            bestRttNanos = rtt
            bestOffsetNanos = sampleOffset
        }

        val wasInitialized = initialized
        // On the third accepted sample, the offset jumps to the offset of the lowest-RTT sample
        // seen so far.
        if (!initialized && samples >= INITIAL_PROBES) {
            offsetNanos = bestOffsetNanos
            initialized = true
        } else if (initialized && rtt <= bestRttNanos + GOOD_SAMPLE_MARGIN_NANOS) {
            val delta = sampleOffset - offsetNanos
            // A moving filter: a delta of 8 ms moves the offset by 1 ms, and deltas over 100 ms
            // are ignored.
            if (abs(delta) <= MAX_OFFSET_STEP_NANOS) offsetNanos += delta / OFFSET_FILTER_DIVISOR
        }

        // SYNCHRONIZED is returned only on the call that first initializes the offset.
        return if (!wasInitialized && initialized) FeedResult.SYNCHRONIZED else FeedResult.ACCEPTED
    }

    @Synchronized
    fun decodeRemoteNanos(remoteNtp: Long): Long? {
        if (!initialized) return null
        // The offset was measured against ntpToNanos values, so the input must use the same NTP
        // format as the responses' fields at offsets 16 and 24.
        return ntpToNanos(remoteNtp) - offsetNanos
    }

    @Synchronized
    fun snapshot() = Snapshot(initialized, samples, offsetNanos, bestRttNanos)

    companion object {
        const val PT_REQUEST = 0xD2
        const val PT_RESPONSE = 0xD3
        const val PACKET_BYTES = 32
        const val NTP_EPOCH_OFFSET_NANOS = 2_208_988_800_000_000_000L

        private const val MAX_ACCEPTED_RTT_NANOS = 250_000_000L
        private const val GOOD_SAMPLE_MARGIN_NANOS = 5_000_000L
        private const val MAX_OFFSET_STEP_NANOS = 100_000_000L
        private const val OFFSET_FILTER_DIVISOR = 8L
        private const val INITIAL_PROBES = 3
        private const val MAX_PENDING_PROBES = 12

        // Checks size, version, type and the length field, which guarantees that getLong at
        // offsets 8, 16 and 24 stays within 32 bytes.
        internal fun validPacket(packet: ByteArray, expectedType: Int): Boolean =
            packet.size >= PACKET_BYTES &&
                ((packet[0].toInt() ushr 6) and 0x3) == 2 &&
                (packet[1].toInt() and 0xFF) == expectedType &&
                ((packet[2].toInt() and 0xFF) shl 8 or (packet[3].toInt() and 0xFF)) == PACKET_BYTES / 4 - 1

        internal fun responseForRequest(request: ByteArray, localReceiveNanos: Long, localSendNanos: Long): ByteArray? {
            if (!validPacket(request, PT_REQUEST)) return null
            val origin = getLong(request, 24)
            val response = ByteArray(PACKET_BYTES)
            response[0] = 0x80.toByte()
            response[1] = PT_RESPONSE.toByte()
            ByteBuffer.wrap(response, 2, 2).order(ByteOrder.BIG_ENDIAN).putShort((PACKET_BYTES / 4 - 1).toShort())
            // The request's send stamp is copied to offset 8, then the receive and send stamps
            // follow at 16 and 24, where feedResponse reads them.
            putLong(response, 8, origin)
            putLong(response, 16, nanosToNtp(localReceiveNanos + NTP_EPOCH_OFFSET_NANOS))
            putLong(response, 24, nanosToNtp(localSendNanos + NTP_EPOCH_OFFSET_NANOS))
            return response
        }

        internal fun nanosToNtp(nanos: Long): Long {
            val seconds = Math.floorDiv(nanos, 1_000_000_000L)
            // floorDiv and floorMod keep the fraction in [0, 1e9) for negative input, and it is
            // scaled to 2^32 units, so 1.5 s gives seconds 1 and fraction 0x80000000.
            val fraction = Math.floorMod(nanos, 1_000_000_000L).let { (it shl 32) / 1_000_000_000L }
            return (seconds shl 32) or (fraction and 0xFFFF_FFFFL)
        }

        internal fun ntpToNanos(value: Long): Long {
            val seconds = (value ushr 32).toInt().toLong()
            val fraction = value and 0xFFFF_FFFFL
            // The product fraction * 1e9 stays below about 4.3e18, so it fits in a Long.
            return seconds * 1_000_000_000L + fraction * 1_000_000_000L / 4_294_967_296L
        }

        // Reads the seconds field unsigned and removes the epoch shift, giving the local clock's nanos.
        private fun ntpToLocalNanos(value: Long): Long =
            (value ushr 32) * 1_000_000_000L + (value and 0xFFFF_FFFFL) * 1_000_000_000L / 4_294_967_296L -
                NTP_EPOCH_OFFSET_NANOS

        // ByteBuffer.wrap throws if offset + 8 exceeds the array size.
        internal fun getLong(bytes: ByteArray, offset: Int): Long =
            ByteBuffer.wrap(bytes, offset, 8).order(ByteOrder.BIG_ENDIAN).long

        internal fun putLong(bytes: ByteArray, offset: Int, value: Long) {
            ByteBuffer.wrap(bytes, offset, 8).order(ByteOrder.BIG_ENDIAN).putLong(value)
        }
    }
}
