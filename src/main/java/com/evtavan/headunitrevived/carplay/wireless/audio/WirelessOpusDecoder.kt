/*
 * Wraps a native Opus decoder handle. decode and close hold the same lock, so the handle cannot be
 * freed mid-decode. A zero handle marks a closed decoder, which rejects further decodes.
 */
package com.evtavan.headunitrevived.carplay.wireless.audio

import java.io.Closeable

class WirelessOpusDecoder(sampleRate: Int, channels: Int) : Closeable {
    private val lock = Any()
    private var handle = 0L

    init {
        WirelessOpusParameters.requireFormat(sampleRate, channels)
        handle = WirelessOpusNative.createDecoder(sampleRate, channels)
        check(handle != 0L) { "Could not create wireless Opus decoder" }
    }

    fun decode(accessUnit: ByteArray): ByteArray = synchronized(lock) {
        check(handle != 0L) { "Wireless Opus decoder is closed" }
        // Sizes outside 1..4000 bytes are rejected before reaching native code.
        require(accessUnit.size in 1..4_000) {
            "Opus access unit must contain 1..4000 bytes"
        }
        WirelessOpusNative.decode(handle, accessUnit)
    }

    override fun close() {
        synchronized(lock) {
            val current = handle
            if (current != 0L) {
                // Zeroing first makes repeated close calls do nothing.
                handle = 0L
                WirelessOpusNative.closeDecoder(current)
            }
        }
    }
}
