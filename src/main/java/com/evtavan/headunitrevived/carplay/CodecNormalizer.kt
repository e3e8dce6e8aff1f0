/*
 * Converts H.264 and HEVC decoder configuration records and length-prefixed frames into
 * start-code-delimited streams, and detects H.264 IDR frames. config picks avc or hevc, which walk
 * the parameter-set arrays through copyNal and swallow any parsing failure. frame and
 * isH264KeyFrame first validate the buffer with inspectAvcc, whose packed Long result carries both
 * the NAL count and the IDR flag. Callers must pass the length-field size the stream really uses,
 * such as the value from h264NalLengthSize.
 */
package com.evtavan.headunitrevived.carplay

import java.io.ByteArrayOutputStream

internal object CodecNormalizer {

    private val startCode = byteArrayOf(0, 0, 0, 1)

    // An inspection result packs the NAL count into the low 32 bits and an IDR flag into bit 32.
    private const val INVALID_INSPECTION = -1L
    private const val INSPECTION_HAS_IDR = 1L shl 32
    private const val INSPECTION_COUNT_MASK = 0xFFFF_FFFFL

    /**
     * The low two bits of byte 4 plus one give the length size, so 0xFF yields 4, while a raw
     * value of 3 is rejected and returns null.
     */
    fun h264NalLengthSize(config: ByteArray): Int? {
        if (config.size < 5 || config[0].toInt() != 1) return null
        val size = (config[4].toInt() and 0x3) + 1
        return size.takeIf { it == 1 || it == 2 || it == 4 }
    }

    /**
     * A malformed record that indexes past the array throws, and the caller then gets the original
     * bytes back unchanged.
     */
    fun config(codec: CarPlayMediaBus.VideoCodec, input: ByteArray): ByteArray = try {
        if (codec == CarPlayMediaBus.VideoCodec.H264) avc(input) else hevc(input)
    } catch (e: Throwable) {
        input
    }

    fun frame(input: ByteArray, nalLengthSize: Int? = 4): ByteArray {
        if (nalLengthSize == null) return input
        val inspection = inspectAvcc(input, nalLengthSize)
        if (inspection == INVALID_INSPECTION) return input
        // Length and start code are both four bytes, so each length field is read and then
        // overwritten in place; the caller's array is mutated and returned.
        if (nalLengthSize == 4) {
            var offset = 0
            while (offset < input.size) {
                val length = avccLength(input, offset, nalLengthSize)
                input[offset] = 0
                input[offset + 1] = 0
                input[offset + 2] = 0
                input[offset + 3] = 1
                offset += nalLengthSize + length
            }
            return input
        }

        val nalCount = (inspection and INSPECTION_COUNT_MASK).toInt()
        // Each NAL grows by 4 minus the length size, so 100 bytes with 2-byte lengths and 3 NALs
        // become 106.
        val output = ByteArray(input.size + (4 - nalLengthSize) * nalCount)
        var source = 0
        var target = 0
        while (source < input.size) {
            val length = avccLength(input, source, nalLengthSize)
            startCode.copyInto(output, target)
            target += startCode.size
            source += nalLengthSize
            input.copyInto(output, target, source, source + length)
            target += length
            source += length
        }
        return output
    }

    fun isH264KeyFrame(input: ByteArray, nalLengthSize: Int? = 4): Boolean {
        if (nalLengthSize != null) {
            val inspection = inspectAvcc(input, nalLengthSize)
            if (inspection == INVALID_INSPECTION) return false
            return (inspection and INSPECTION_HAS_IDR) != 0L
        }
        // With no length size, this scans for 3- or 4-byte start codes and looks for NAL type 5.
        for (index in 0 until input.size - 3) {
            val header = startCodeHeaderAt(input, index)
            if (header >= 0 && (input[header].toInt() and 0x1F) == 5) return true
        }
        return false
    }

    private fun inspectAvcc(input: ByteArray, nalLengthSize: Int): Long {
        if (nalLengthSize !in 1..4 || nalLengthSize == 3 || input.size <= nalLengthSize) return INVALID_INSPECTION
        var offset = 0
        var nalCount = 0L
        var hasIdr = false
        while (offset <= input.size - nalLengthSize) {
            val length = avccLength(input, offset, nalLengthSize)
            // A zero length, or one running past the buffer end, rejects the whole frame.
            if (length <= 0 || length > input.size - offset - nalLengthSize) return INVALID_INSPECTION
            val nalType = input[offset + nalLengthSize].toInt() and 0x1F
            if (nalType !in 1..23) return INVALID_INSPECTION
            if (nalType == 5) hasIdr = true
            nalCount++
            offset += nalLengthSize + length
        }
        // Leftover bytes too short for a length field leave offset below size, which also counts
        // as invalid.
        if (offset != input.size || nalCount == 0L) return INVALID_INSPECTION
        // For example, three NALs including an IDR give 0x1_0000_0003.
        return nalCount or if (hasIdr) INSPECTION_HAS_IDR else 0L
    }

    private fun avc(input: ByteArray): ByteArray {
        if (input.size < 7 || input[0].toInt() != 1) return input
        val output = ByteArrayOutputStream()
        var offset = 5
        // The SPS count uses only the low five bits, while the PPS count below uses the full byte.
        val spsCount = input[offset].toInt() and 0x1F
        offset++
        repeat(spsCount) { offset = copyNal(input, offset, output) }
        val ppsCount = input[offset].toInt() and 0xFF
        offset++
        repeat(ppsCount) { offset = copyNal(input, offset, output) }
        return output.toByteArray()
    }

    private fun hevc(input: ByteArray): ByteArray {
        if (input.size < 23 || input[0].toInt() != 1) return input
        val output = ByteArrayOutputStream()
        // Byte 22 holds the array count; each array starts with one type byte, skipped below,
        // followed by a 16-bit NAL count.
        var offset = 22
        val arrays = input[offset].toInt() and 0xFF
        offset++
        repeat(arrays) {
            offset++
            val nals = ushort(input, offset)
            offset += 2
            repeat(nals) { offset = copyNal(input, offset, output) }
        }
        return output.toByteArray()
    }

    /**
     * Reads a 16-bit big-endian length, writes a start code plus that many bytes, and returns the
     * offset just past them.
     */
    private fun copyNal(input: ByteArray, start: Int, output: ByteArrayOutputStream): Int {
        val length = ushort(input, start)
        val dataStart = start + 2
        output.write(startCode)
        output.write(input, dataStart, length)
        return dataStart + length
    }

    private fun ushort(input: ByteArray, offset: Int): Int =
        ((input[offset].toInt() and 0xFF) shl 8) or (input[offset + 1].toInt() and 0xFF)

    private fun avccLength(input: ByteArray, offset: Int, lengthSize: Int): Int {
        var length = 0
        // Big-endian: bytes 00 01 02 give 258.
        repeat(lengthSize) { length = (length shl 8) or (input[offset + it].toInt() and 0xFF) }
        return length
    }

    /**
     * Returns the index of the NAL header after the start code, and requires that header byte to
     * exist.
     */
    private fun startCodeHeaderAt(input: ByteArray, offset: Int): Int = when {
        offset + 3 < input.size &&
            input[offset].toInt() == 0 &&
            input[offset + 1].toInt() == 0 &&
            input[offset + 2].toInt() == 1 -> offset + 3
        offset + 4 < input.size &&
            input[offset].toInt() == 0 &&
            input[offset + 1].toInt() == 0 &&
            input[offset + 2].toInt() == 0 &&
            input[offset + 3].toInt() == 1 -> offset + 4
        else -> -1
    }
}
