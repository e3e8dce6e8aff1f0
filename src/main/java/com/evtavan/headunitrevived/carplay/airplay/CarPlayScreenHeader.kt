package com.evtavan.headunitrevived.carplay.airplay

import java.nio.ByteBuffer
import java.nio.ByteOrder

/**
 * The 128-byte header before each screen-stream payload, little-endian: body size at 0, opcode at 4,
 * flags at 6, the NTP presentation time at 8, and the picture's width and height as floats at 56 and
 * 60 (the source size at 40 and 44 when those are zero).
 */
internal class CarPlayScreenHeader private constructor(
    val bodySize: Int,
    val opcode: Int,
    val flags: Int,
    val presentationTimestamp: Long,
    val width: Int,
    val height: Int
) {
    val clearScreen: Boolean get() = flags and FLAG_CLEAR_SCREEN != 0
    val respectTimestamps: Boolean get() = flags and FLAG_RESPECT_TIMESTAMPS != 0
    val interestingFrame: Boolean get() = flags and FLAG_INTERESTING_FRAME != 0

    companion object {
        const val SIZE = 128
        const val FLAG_INTERESTING_FRAME = 0x01
        const val FLAG_RESPECT_TIMESTAMPS = 0x02
        const val FLAG_CLEAR_SCREEN = 0x04

        fun parse(header: ByteArray): CarPlayScreenHeader {
            require(header.size >= SIZE) { "CarPlay screen header needs $SIZE bytes" }
            val buffer = ByteBuffer.wrap(header).order(ByteOrder.LITTLE_ENDIAN)
            val width = buffer.getFloat(56).takeIf { it > 0f } ?: buffer.getFloat(40)
            val height = buffer.getFloat(60).takeIf { it > 0f } ?: buffer.getFloat(44)
            return CarPlayScreenHeader(
                bodySize = buffer.getInt(0),
                opcode = buffer.getShort(4).toInt() and 0xffff,
                flags = buffer.getShort(6).toInt() and 0xffff,
                presentationTimestamp = buffer.getLong(8),
                width = width.toInt(),
                height = height.toInt()
            )
        }
    }
}
