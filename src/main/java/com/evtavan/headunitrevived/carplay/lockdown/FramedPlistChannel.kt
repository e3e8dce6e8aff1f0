/*
 * Exchanges plists over a stream as frames made of a 4-byte big-endian length followed by the
 * PlistCodec body, one request answered by one response. sendReceive is synchronized, so
 * concurrent callers cannot interleave frames. upgradeTls wraps the same streams in TLS and
 * returns a new channel over the encrypted streams.
 */
package com.evtavan.headunitrevived.carplay.lockdown

import com.evtavan.headunitrevived.utils.AppLog
import java.io.DataInputStream
import java.io.InputStream
import java.io.OutputStream
import java.nio.ByteBuffer
import java.nio.ByteOrder

internal class FramedPlistChannel(
    private val input: InputStream,
    private val output: OutputStream,
) {
    private val dataInput = DataInputStream(input)

    @Synchronized
    fun sendReceive(message: Map<String, Any?>): Map<String, Any> {
        val body = PlistCodec.encode(message)
        val frame = ByteBuffer.allocate(body.size + 4)
            .order(ByteOrder.BIG_ENDIAN)
            .putInt(body.size)
            .put(body)
            .array()
        AppLog.i("CarPlay Lockdown send: request=${message["Request"]} body=${body.size} frame=${frame.size}")
        output.write(frame)
        output.flush()
        val length = dataInput.readInt()
        // Rejects zero, negative and over-16 MiB lengths before the buffer is allocated.
        check(length in 1..MAX_PLIST_SIZE) { "Invalid Lockdown plist length $length" }
        val response = ByteArray(length)
        dataInput.readFully(response)
        return PlistCodec.decode(response)
    }

    fun upgradeTls(identity: PairingIdentity): FramedPlistChannel {
        val tls = TlsDuplex.connect(input, output, identity)
        return FramedPlistChannel(tls.inputStream, tls.outputStream)
    }

    private companion object {
        private const val MAX_PLIST_SIZE = 16 * 1024 * 1024
    }
}
