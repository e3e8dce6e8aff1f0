/*
 * Buffers chunks across calls to append and emits a fresh array for each completed frame; leftover
 * bytes stay pending until the next append or reset.
 */
package com.evtavan.headunitrevived.carplay.airplay

import kotlin.ranges.coerceIn

/**
 * Collects arbitrary-size chunks into complete frames of exactly [frameBytes] bytes,
 * handing each finished frame to the callback.
 */
class PcmFrameAssembler(private val frameBytes: Int) {
    init {
        require(frameBytes > 0)
    }

    private var pending = ByteArray(frameBytes)
    private var pendingBytes = 0

    fun append(input: ByteArray, length: Int, onFrame: (ByteArray) -> Unit) {
        // A negative length copies nothing, and a length past input.size is clamped to the array.
        val count = length.coerceIn(0, input.size)
        var offset = 0
        while (offset < count) {
            // With frameBytes 4 and 3 pending, a 6-byte input copies 1 byte and emits a frame,
            // copies 4 and emits another, then leaves 1 pending.
            val copied = minOf(frameBytes - pendingBytes, count - offset)
            input.copyInto(pending, pendingBytes, offset, offset + copied)
            pendingBytes += copied
            offset += copied
            if (pendingBytes == frameBytes) {
                val full = pending
                // The buffer is swapped before the callback, so onFrame may keep the array it
                // receives.
                pending = ByteArray(frameBytes)
                pendingBytes = 0
                onFrame(full)
            }
        }
    }

    fun reset() {
        pending = ByteArray(frameBytes)
        pendingBytes = 0
    }
}
