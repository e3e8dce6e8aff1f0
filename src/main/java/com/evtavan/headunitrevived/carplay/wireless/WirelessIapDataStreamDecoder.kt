/*
 * Decrypts a stream of length-prefixed frames and cuts the plaintext into packages, keeping
 * incomplete data between calls. Each frame has a 2-byte little-endian clear length that also
 * serves as the AAD, then the ciphertext and a 16-byte tag. Frames are opened with a key from HKDF
 * and a nonce from a running counter. Plaintext is split by a 4-byte big-endian total length that
 * covers a 32-byte header. Only payloads whose type field at offset 16 matches the comm type are
 * returned.
 */
package com.evtavan.headunitrevived.carplay.wireless

import com.evtavan.headunitrevived.carplay.airplay.CarPlayCrypto
import java.nio.ByteBuffer
import java.nio.ByteOrder

/**
 * Decrypts CarPlay iAP DataStream frames and reassembles them, yielding the payloads of complete
 * APTransportPackages of the comm message type.
 */
internal class WirelessIapDataStreamDecoder(shared: ByteArray, seedDecimal: String) {
    private val readKey: ByteArray = CarPlayCrypto.hkdf(
        shared,
        "DataStream-Salt$seedDecimal",
        "DataStream-Output-Encryption-Key"
    )
    /**
     * Advanced before open runs, so it moves forward even when open throws; frames must arrive in
     * order.
     */
    private var counter = 0L
    private var cipherBuffer = ByteArray(0)
    private var plainBuffer = ByteArray(0)

    @Synchronized
    fun consume(chunk: ByteArray): List<ByteArray> {
        if (chunk.isNotEmpty()) cipherBuffer += chunk
        while (cipherBuffer.size >= LENGTH_BYTES) {
            // Bytes 0x10 0x00 give 16, so the whole frame takes 2 + 16 + 16 = 34 bytes.
            val clearLength = (cipherBuffer[0].toInt() and 0xff) or
                ((cipherBuffer[1].toInt() and 0xff) shl 8)
            require(clearLength in 1..MAX_STREAM_FRAME) {
                "Invalid CarPlay iAP DataStream frame length $clearLength"
            }
            val frameLength = LENGTH_BYTES + clearLength + TAG_BYTES
            // Wait for more input.
            if (cipherBuffer.size < frameLength) break

            val aad = cipherBuffer.copyOfRange(0, LENGTH_BYTES)
            val sealed = cipherBuffer.copyOfRange(LENGTH_BYTES, frameLength)
            cipherBuffer = cipherBuffer.copyOfRange(frameLength, cipherBuffer.size)
            val clear = CarPlayCrypto.open(readKey, CarPlayCrypto.counterNonce(counter++), sealed, aad)
            plainBuffer += clear
        }

        val messages = mutableListOf<ByteArray>()
        while (plainBuffer.size >= PACKAGE_HEADER_BYTES) {
            // A length of 40 yields the 8 payload bytes after the 32-byte header.
            val packageLength = ByteBuffer.wrap(plainBuffer, 0, 4)
                .order(ByteOrder.BIG_ENDIAN)
                .int
            require(packageLength in PACKAGE_HEADER_BYTES..MAX_PACKAGE_BYTES) {
                "Invalid CarPlay APTransportPackage size $packageLength"
            }
            if (plainBuffer.size < packageLength) break
            val type = ByteBuffer.wrap(plainBuffer, 16, 4)
                .order(ByteOrder.BIG_ENDIAN)
                .int
            // Packages of other types are dropped.
            if (type == MESSAGE_TYPE_COMM) {
                messages += plainBuffer.copyOfRange(PACKAGE_HEADER_BYTES, packageLength)
            }
            plainBuffer = plainBuffer.copyOfRange(packageLength, plainBuffer.size)
        }
        return messages
    }

    private companion object {
        private const val LENGTH_BYTES = 2
        private const val TAG_BYTES = 16
        private const val PACKAGE_HEADER_BYTES = 32
        private const val MAX_PACKAGE_BYTES = 4 * 1024 * 1024
        private const val MAX_STREAM_FRAME = 16 * 1024
        private const val MESSAGE_TYPE_OFFSET = 16
        private const val MESSAGE_TYPE_COMM = 0x636F6D6D
    }
}
