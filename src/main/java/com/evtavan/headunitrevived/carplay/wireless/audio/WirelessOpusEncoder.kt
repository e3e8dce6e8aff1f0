/*
 * Wraps a native Opus encoder for mono 16-bit voice. The constructor checks the rate, channel
 * count, packet duration and bitrate before creating a native handle. Each encode call takes
 * exactly one packet of PCM bytes.
 */
package com.evtavan.headunitrevived.carplay.wireless.audio

import java.io.Closeable

class WirelessOpusEncoder(
    sampleRate: Int,
    channels: Int,
    framesPerPacket: Int,
    bitrate: Int
) : Closeable {
    private val lock = Any()
    /**
     * Uses two bytes per 16-bit sample, so 48000 Hz mono with 960 frames gives 1920 bytes.
     */
    private val bytesPerFrame = framesPerPacket * channels * 2
    val samplesPerFrame: Int = framesPerPacket
    private var handle: Long

    init {
        WirelessOpusParameters.requireFormat(sampleRate, channels)
        require(WirelessOpusParameters.validFrameSize(sampleRate, framesPerPacket)) {
            "Opus packet must contain exactly 2.5, 5, 10, 20, 40 or 60 ms of samples"
        }
        require(bitrate in 6_000..128_000) { "Opus voice bitrate must be 6000..128000 bps" }
        handle = WirelessOpusNative.createEncoder(sampleRate, channels, framesPerPacket, bitrate)
        check(handle != 0L) { "Could not create wireless Opus encoder" }
    }

    /**
     * The shared lock keeps encode and close from using the handle at the same time.
     */
    fun encode(pcmLittleEndian: ByteArray): ByteArray = synchronized(lock) {
        check(handle != 0L) { "Wireless Opus encoder is closed" }
        require(pcmLittleEndian.size == bytesPerFrame) {
            "Expected $bytesPerFrame little-endian PCM16 bytes for one Opus packet"
        }
        WirelessOpusNative.encode(handle, pcmLittleEndian)
    }

    override fun close() = synchronized(lock) {
        // Clearing the handle before freeing it makes repeat close calls do nothing and makes
        // later encode calls fail the closed check.
        val native = handle
        if (native != 0L) {
            handle = 0L
            WirelessOpusNative.closeEncoder(native)
        }
    }
}
