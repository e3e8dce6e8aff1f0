/*
 * Turns Opus access units into encrypted RTP packets. Each call builds a 12-byte header with a
 * 16-bit sequence number, takes a nonce from the nonce sequence, and seals the payload with the
 * timestamp and SSRC bytes as associated data. It then appends the nonce as 8 little-endian bytes.
 * Calls are synchronized, and close zeroes the key copy so later packet calls fail.
 */
package com.evtavan.headunitrevived.carplay.wireless.audio

import com.evtavan.headunitrevived.carplay.airplay.CarPlayCrypto
import java.io.Closeable
import java.nio.ByteBuffer
import java.nio.ByteOrder

internal class WirelessVoiceRtpPacketizer(
    key: ByteArray,
    initialSequence: Int = 0,
    initialNonce: Long = 0L,
    private val nonceSequence: WirelessVoiceNonceSequence =
        WirelessVoiceNonceSequence(initialNonce),
) : Closeable {
    /**
     * Held as a copy so close can zero it without touching the caller's array.
     */
    private val key = key.copyOf()
    private var sequence = initialSequence
    private var closed = false

    init {
        require(key.size == KEY_BYTES) { "Wireless audio key must be 32 bytes" }
        require(initialSequence in 0..0xffff) { "Invalid RTP initial sequence" }
    }

    @Synchronized
    fun packet(accessUnit: ByteArray, timestampSamples: Long): ByteArray {
        check(!closed) { "Wireless audio packetizer is closed" }
        require(accessUnit.isNotEmpty() && accessUnit.size <= MAX_OPUS_ACCESS_UNIT_BYTES) {
            "Invalid Opus access unit size: ${accessUnit.size}"
        }
        val nonce = nonceSequence.next()
        val header = ByteBuffer.allocate(RTP_HEADER_BYTES).order(ByteOrder.BIG_ENDIAN)
            .put(0x80.toByte())
            .put(MAIN_AUDIO_PAYLOAD_TYPE.toByte())
            .putShort(sequence.toShort())
            .putInt(timestampSamples.toInt())
            .putInt(0)
            .array()
        val nonceSuffix = ByteBuffer.allocate(NONCE_SUFFIX_BYTES).order(ByteOrder.LITTLE_ENDIAN)
            .putLong(nonce)
            .array()
        // The 12-byte AEAD nonce is four zero bytes followed by the little-endian counter.
        val aeadNonce = ByteArray(RTP_HEADER_BYTES).also { array ->
            nonceSuffix.copyInto(array, destinationOffset = 4)
        }
        // Wraps within 16 bits, so 0xffff becomes 0.
        sequence = (sequence + 1) and 0xffff
        // Bytes 4 to 11 of the header, the timestamp and SSRC, are authenticated but not
        // encrypted.
        val encrypted = CarPlayCrypto.seal(key, aeadNonce, accessUnit, header.copyOfRange(4, 12))
        return CarPlayCrypto.concat(header, encrypted, nonceSuffix)
    }

    @Synchronized
    override fun close() {
        if (closed) return
        closed = true
        key.fill(0)
    }

    companion object {
        private const val KEY_BYTES = 32
        private const val RTP_HEADER_BYTES = 12
        private const val NONCE_SUFFIX_BYTES = 8
        private const val MAIN_AUDIO_PAYLOAD_TYPE = 100
        private const val MAX_OPUS_ACCESS_UNIT_BYTES = 1275
    }
}
