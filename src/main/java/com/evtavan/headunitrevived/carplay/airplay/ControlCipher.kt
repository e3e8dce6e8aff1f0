/*
 * Seals outgoing control data into length-prefixed frames and opens incoming frames, each
 * direction with its own key and counter-based nonce. decrypt hands back any trailing partial
 * frame so the caller can prepend it to the next read. Both peers must process frames in the same
 * order to keep the counters aligned.
 */
package com.evtavan.headunitrevived.carplay.airplay

/**
 * AirPlay control-stream framing with independent read/write nonce counters.
 * Each frame is a little-endian 16-bit length, the sealed payload and its tag.
 */
internal class ControlCipher(
    private val readKey: ByteArray,
    private val writeKey: ByteArray
) {
    private var readCounter = 0L
    private var writeCounter = 0L

    data class Decrypted(
        val clear: ByteArray,
        val remaining: ByteArray
    )

    fun decrypt(input: ByteArray): Decrypted {
        val output = ArrayList<ByteArray>()
        var offset = 0
        while (input.size - offset >= 2) {
            // Example: bytes 0x10 0x00 give length 16, so the frame spans 2 + 16 + 16 tag bytes =
            // 34 bytes.
            val length = (input[offset].toInt() and 0xFF) or
                    ((input[offset + 1].toInt() and 0xFF) shl 8)
            val frameLength = 2 + length + 16
            // An incomplete frame stops the loop before readCounter advances, and its bytes come
            // back in remaining.
            if (offset + frameLength > input.size) break
            // The two length bytes are authenticated as associated data, so a changed length makes
            // the frame fail to open.
            val aad = input.copyOfRange(offset, offset + 2)
            val sealed = input.copyOfRange(offset + 2, offset + frameLength)
            output += CarPlayCrypto.open(
                readKey,
                CarPlayCrypto.counterNonce(readCounter++),
                sealed,
                aad
            )
            offset += frameLength
        }
        return Decrypted(
            clear = CarPlayCrypto.concat(*output.toTypedArray()),
            remaining = input.copyOfRange(offset, input.size)
        )
    }

    fun encrypt(clear: ByteArray): ByteArray {
        val output = ArrayList<ByteArray>()
        var offset = 0
        // The do-while seals one frame even for empty input, producing a frame of length zero.
        do {
            // Blocks are capped at 16384 bytes, so 40000 bytes become frames of 16384, 16384 and
            // 7232.
            val blockLength = minOf(16384, clear.size - offset)
            val block = clear.copyOfRange(offset, offset + blockLength)
            val aad = byteArrayOf(
                (blockLength and 0xFF).toByte(),
                (blockLength ushr 8).toByte()
            )
            output += aad
            output += CarPlayCrypto.seal(
                writeKey,
                CarPlayCrypto.counterNonce(writeCounter++),
                block,
                aad
            )
            offset += blockLength
        } while (offset < clear.size)
        return CarPlayCrypto.concat(*output.toTypedArray())
    }
}
