/*
 * Encodes and decodes TLV8 records of one type byte, one length byte and up to 255 value bytes,
 * splitting longer values into fragments and joining them again on decode.
 */
package com.evtavan.headunitrevived.carplay.airplay

import java.io.ByteArrayOutputStream

internal object Tlv8 {
    data class Item(val type: Int, val value: ByteArray)

    fun encode(vararg items: Item): ByteArray {
        val output = ByteArrayOutputStream()
        var previousType: Int? = null
        for (item in items) {
            // Adjacent items of the same type are separated by an empty 0xFF entry
            if (previousType == item.type) {
                output.write(0xFF)
                output.write(0)
            }
            var offset = 0
            do {
                // A 300-byte value yields fragments of 255 and 45, and an empty value still writes
                // one zero-length entry.
                val fragmentSize = minOf(255, item.value.size - offset)
                output.write(item.type)
                output.write(fragmentSize)
                output.write(item.value, offset, fragmentSize)
                offset += fragmentSize
            } while (offset < item.value.size)
            previousType = item.type
        }
        return output.toByteArray()
    }

    fun decode(bytes: ByteArray): Map<Int, ByteArray> {
        // A type that repeats without continuing replaces the earlier value, and separators are
        // kept under key 0xFF with an empty value.
        val values = LinkedHashMap<Int, ByteArray>()
        var offset = 0
        var previousType = -1
        var previousLength = 0
        // A trailing lone byte is ignored, and a length past the end throws IllegalStateException.
        while (offset + 2 <= bytes.size) {
            val type = bytes[offset].toInt() and 0xFF
            val length = bytes[offset + 1].toInt() and 0xFF
            offset += 2
            if (offset + length > bytes.size) error("Truncated TLV8")
            val fragment = bytes.copyOfRange(offset, offset + length)
            // A full 255-byte fragment followed by the same type continues the previous value
            values[type] = if (type == previousType && previousLength == 0xFF) {
                CarPlayCrypto.concat(values[type] ?: ByteArray(0), fragment)
            } else {
                fragment
            }
            previousType = type
            previousLength = length
            offset += length
        }
        return values
    }
}
