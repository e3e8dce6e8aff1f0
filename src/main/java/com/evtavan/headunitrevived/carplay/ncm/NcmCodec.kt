/*
 * Converts between Ethernet frames and NCM transfer blocks made of a 16-bit transfer header
 * (NTH16) and a datagram pointer table (NDP16) without CRC. decodeTransfer scans a received bulk
 * transfer for any number of blocks and copies out every in-bounds datagram. encodeFrame wraps a
 * single frame in one block laid out by a TxLayout. Both read and write fields little-endian, and
 * alignUp serves encodeFrame.
 */
package com.evtavan.headunitrevived.carplay.ncm

import java.nio.ByteBuffer
import java.nio.ByteOrder

object NcmCodec {
    private const val NTH16_SIGNATURE = 0x484D434E // NCMH
    private const val NDP16_NO_CRC_SIGNATURE = 0x304D434E // NCM0
    private const val NTH16_LENGTH = 12
    private const val NDP16_LENGTH_ONE_DATAGRAM = 16
    private const val ETHERNET_HEADER_LENGTH = 14
    private const val USB_MAX_PACKET_SIZE = 512

    /**
     * Transmit alignment settings. init accepts only powers of two of at least 4 for the divisor
     * and the NDP alignment, which alignUp relies on.
     */
    data class TxLayout(
        val maxNtbSize: Int = 65535,
        val payloadDivisor: Int = 4,
        val payloadRemainder: Int = 0,
        val ndpAlignment: Int = 4,
    ) {
        init {
            require(maxNtbSize in 64 until 65536)
            require(payloadDivisor >= 4 && payloadDivisor.countOneBits() == 1)
            require(payloadRemainder in 0 until payloadDivisor)
            require(ndpAlignment >= 4 && ndpAlignment.countOneBits() == 1)
        }
    }

    /** Decode one USB bulk transfer without dropping any valid datagram after the first block. */
    fun decodeTransfer(transfer: ByteArray, byteCount: Int = transfer.size): List<ByteArray> {
        // Fewer bytes than one header, or a count past the array, yields an empty list rather than
        // an exception.
        if (byteCount < NTH16_LENGTH || byteCount > transfer.size) return emptyList()

        val frames = mutableListOf<ByteArray>()
        var blockOffset = 0
        while (blockOffset + NTH16_LENGTH <= byteCount) {
            val marker = ByteBuffer.wrap(transfer, blockOffset, byteCount - blockOffset)
                .slice()
                .order(ByteOrder.LITTLE_ENDIAN)
            // A missing signature advances one byte, so decoding resynchronises after junk or a
            // rejected header.
            if (marker.getInt() != NTH16_SIGNATURE) {
                blockOffset++
                continue
            }

            val headerLength = marker.getShort().toInt() and 0xFFFF
            // Sequence number is read only to skip it.
            marker.short
            val ntbLength = marker.getShort().toInt() and 0xFFFF
            var ndpOffset = marker.getShort().toInt() and 0xFFFF
            // Once this passes, ntbLength is at least 12, so the advance at the end of the loop
            // always moves forward.
            if (headerLength < NTH16_LENGTH || ntbLength < headerLength || blockOffset + ntbLength > byteCount) {
                blockOffset++
                continue
            }

            val seenNdpOffsets = mutableSetOf<Int>()
            // Remembering visited offsets stops an NDP chain that points back on itself from
            // looping forever.
            while (ndpOffset != 0 && seenNdpOffsets.add(ndpOffset)) {
                val ndpPosition = blockOffset + ndpOffset
                if (ndpPosition + 8 > blockOffset + ntbLength) break

                val ndp = ByteBuffer.wrap(transfer, ndpPosition, blockOffset + ntbLength - ndpPosition)
                    .slice()
                    .order(ByteOrder.LITTLE_ENDIAN)
                val signature = ndp.getInt()
                val ndpLength = ndp.getShort().toInt() and 0xFFFF
                val nextNdpOffset = ndp.getShort().toInt() and 0xFFFF
                // 12 bytes is the 8-byte NDP header plus one 4-byte pointer entry. A bad NDP ends
                // this block's chain but keeps frames already found.
                if (signature != NDP16_NO_CRC_SIGNATURE || ndpLength < 12 || ndpPosition + ndpLength > blockOffset + ntbLength) {
                    break
                }

                val dpEnd = ndpPosition + ndpLength
                // The slice starts at ndpPosition, so adding it gives the absolute index. Entries
                // are read in pairs up to the declared NDP length.
                while (ndp.position() + ndpPosition + 4 <= dpEnd) {
                    val datagramOffset = ndp.getShort().toInt() and 0xFFFF
                    val datagramLength = ndp.getShort().toInt() and 0xFFFF
                    // A zero offset or length marks the end of the pointer table.
                    if (datagramOffset == 0 || datagramLength == 0) break

                    val payloadOffset = blockOffset + datagramOffset
                    val payloadEnd = payloadOffset + datagramLength
                    // Entries pointing outside this block are skipped one by one, and later
                    // entries are still read.
                    if (payloadOffset >= blockOffset && payloadEnd <= blockOffset + ntbLength) {
                        frames += transfer.copyOfRange(payloadOffset, payloadEnd)
                    }
                }
                ndpOffset = nextNdpOffset
            }
            blockOffset += ntbLength
        }
        return frames
    }

    fun encodeFrame(frame: ByteArray, sequence: Int, layout: TxLayout = TxLayout()): ByteArray {
        require(frame.isNotEmpty()) { "NCM cannot encode an empty Ethernet frame" }

        val ndpOffset = alignUp(NTH16_LENGTH, layout.ndpAlignment)
        val requestedPayloadOffset = ndpOffset + NDP16_LENGTH_ONE_DATAGRAM
        // Minus binds tighter than and, so this is (remainder - 14) masked to the divisor. With
        // defaults, (0 - 14) and 3 = 2.
        val wanted = layout.payloadRemainder - ETHERNET_HEADER_LENGTH and (layout.payloadDivisor - 1)
        // With defaults, ndpOffset is 12, requested is 28 and payloadOffset is 30. The 14-byte
        // Ethernet header then ends at 44, a multiple of 4.
        val payloadOffset = alignUp(requestedPayloadOffset, layout.payloadDivisor) + wanted
        val unterminatedLength = payloadOffset + frame.size
        // A block whose length is an exact multiple of 512, for example 30 + 482 = 512, grows to
        // 513 so the transfer does not end on a full packet boundary.
        val length = if (unterminatedLength % USB_MAX_PACKET_SIZE == 0) unterminatedLength + 1 else unterminatedLength
        require(length <= layout.maxNtbSize && length <= 65535) {
            "NCM NTB16 frame is too large: $length (max=${layout.maxNtbSize})"
        }

        val output = ByteBuffer.allocate(length).order(ByteOrder.LITTLE_ENDIAN)
        output.putInt(NTH16_SIGNATURE)
        output.putShort(NTH16_LENGTH.toShort())
        output.putShort((sequence and 0xFFFF).toShort())
        output.putShort(length.toShort())
        output.putShort(ndpOffset.toShort())

        // Zero-fills any gap between the header and an NDP placed at a larger alignment.
        repeat(ndpOffset - NTH16_LENGTH) { output.put(0) }
        output.position(ndpOffset)
        output.putInt(NDP16_NO_CRC_SIGNATURE)
        output.putShort(NDP16_LENGTH_ONE_DATAGRAM.toShort())
        output.putShort(0.toShort())
        output.putShort(payloadOffset.toShort())
        output.putShort(frame.size.toShort())
        // This zero entry ends the pointer table, which makes the NDP exactly 16 bytes.
        output.putInt(0) // Terminator

        // Pads up to payloadOffset. allocate zero-fills, so the extra byte added for
        // packet-boundary lengths is zero.
        while (output.position() < payloadOffset) output.put(0)
        output.put(frame)
        return output.array()
    }

    /**
     * Rounds up to a multiple of a power-of-two alignment by masking with its negation, for
     * example (13 + 7) and -8 = 16.
     */
    private fun alignUp(value: Int, alignment: Int): Int =
        (value + alignment - 1) and -alignment
}
