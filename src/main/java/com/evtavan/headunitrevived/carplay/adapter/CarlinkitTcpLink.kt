/*
 * Exchanges framed packets with a network bridge over a single TCP socket. open connects, sends
 * the token line and waits for an "OK" reply before setting the opened flag. write sends each
 * packet under a lock, and readFrame reads a 16-byte header, parses it with
 * CarlinkitProtocol.parseHeader, then reads a payload of the parsed length. Any read, write or
 * parse failure calls close, which clears the socket and the flag, so open must succeed again
 * before traffic resumes.
 */
package com.evtavan.headunitrevived.carplay.adapter

import com.evtavan.headunitrevived.utils.AppLog
import java.io.EOFException
import java.net.InetSocketAddress
import java.net.Socket
import java.net.SocketTimeoutException
import java.util.concurrent.atomic.AtomicBoolean

class CarlinkitTcpLink(
    private val host: String,
    private val port: Int,
    private val token: String
) : CarlinkitLink {
    private var socket: Socket? = null
    /**
     * Checked by write and by the readFully loop, so a close from another thread stops pending
     * reads and silences their error logs.
     */
    private val opened = AtomicBoolean(false)
    private val writeLock = Any()

    override val description: String
        get() = "network bridge $host:$port"

    override fun open(): Boolean {
        // A link that is already open returns true without reconnecting.
        if (opened.get()) return true
        // Holds the socket before it is stored in socket, so the failure path can still close it.
        var pending: Socket? = null
        return runCatching {
            require(host.isNotBlank()) { "Bridge host is empty" }
            require(port in 1..65535) { "Bridge port is invalid" }
            // The token goes into a newline-ended handshake line, so only 16 to 128 letters or
            // digits are accepted.
            require(token.length in 16..128 && token.all { it.isLetterOrDigit() }) { "Bridge token is invalid" }
            val next = Socket().also { pending = it }.apply {
                tcpNoDelay = true
                keepAlive = true
                receiveBufferSize = 2 * 1024 * 1024
                sendBufferSize = 512 * 1024
                connect(InetSocketAddress(host, this@CarlinkitTcpLink.port), CONNECT_TIMEOUT_MS)
                // The 5000 ms limit bounds the wait for the handshake reply; once the reply is
                // accepted, the limit drops to READ_TIMEOUT_MS.
                soTimeout = HANDSHAKE_TIMEOUT_MS
            }
            // Authenticate with the bridge; it answers with a single "OK" line on success
            val output = next.getOutputStream()
            output.write("TMB1 $token\n".toByteArray(Charsets.US_ASCII))
            output.flush()
            // A reply longer than 32 bytes throws, and so does a closed stream.
            val response = readAsciiLine(next, 32)
            if (response != "OK") {
                throw IllegalStateException("Bridge rejected the connection: $response")
            }
            next.soTimeout = READ_TIMEOUT_MS
            socket = next
            opened.set(true)
            AppLog.i("AutoBox TCP connected: $host:$port")
            true
        }.getOrElse { error ->
            AppLog.e("AutoBox TCP open failed", error)
            runCatching { pending?.close() }
            // Resets opened and socket, so a failed open leaves no partial state.
            close()
            false
        }
    }

    override fun write(packet: ByteArray, timeoutMs: Int): Boolean {
        if (!opened.get()) return false
        synchronized(writeLock) {
            return runCatching {
                val output = socket?.getOutputStream() ?: throw EOFException("Bridge socket is closed")
                output.write(packet)
                output.flush()
                true
            }.getOrElse { error ->
                if (opened.get()) AppLog.w("AutoBox TCP write failed: ${error.message}")
                close()
                false
            }
        }
    }

    override fun readFrame(timeoutMs: Int): CarlinkitProtocol.Frame? {
        val active = socket ?: return null
        // Uses the caller's timeout, raised to at least 1 ms, because a socket timeout of 0 would
        // block forever.
        active.soTimeout = timeoutMs.coerceAtLeast(1)
        val header = ByteArray(16)
        // A timeout before the first header byte returns null but keeps the link open, so callers
        // can poll.
        if (!readFully(active, header, allowInitialTimeout = true)) return null
        val parsed = CarlinkitProtocol.parseHeader(header)
        if (parsed == null) {
            AppLog.w("AutoBox TCP invalid frame header")
            close()
            return null
        }
        val payload = ByteArray(parsed.length)
        // A frame whose parsed length is 0 skips the payload read.
        if (payload.isNotEmpty() && !readFully(active, payload, allowInitialTimeout = false)) {
            AppLog.w("AutoBox TCP incomplete payload: type=0x${parsed.type.toString(16)} expected=${parsed.length}")
            close()
            return null
        }
        return CarlinkitProtocol.Frame(parsed, payload)
    }

    private fun readFully(
        active: Socket,
        target: ByteArray,
        allowInitialTimeout: Boolean
    ): Boolean {
        val input = active.getInputStream()
        var offset = 0
        // If close runs mid-read, the loop ends and the final check returns false.
        while (offset < target.size && opened.get()) {
            try {
                val count = input.read(target, offset, target.size - offset)
                if (count < 0) throw EOFException("Bridge closed the connection")
                offset += count
            } catch (_: SocketTimeoutException) {
                // A timeout after some bytes have arrived keeps waiting for the rest. For example,
                // if 10 of 16 header bytes have arrived, the loop retries for the remaining 6.
                if (offset == 0 && allowInitialTimeout) return false
            } catch (error: Throwable) {
                if (opened.get()) AppLog.w("AutoBox TCP read failed: ${error.message}")
                return false
            }
        }
        return offset == target.size
    }

    override fun close() {
        // Clears the flag first, so concurrent reads and writes stop and do not log their
        // failures.
        opened.set(false)
        runCatching { socket?.shutdownInput() }
        runCatching { socket?.shutdownOutput() }
        runCatching { socket?.close() }
        socket = null
        AppLog.i("AutoBox TCP closed")
    }

    private fun readAsciiLine(active: Socket, maximumBytes: Int): String {
        val bytes = ArrayList<Byte>(maximumBytes)
        val input = active.getInputStream()
        while (bytes.size < maximumBytes) {
            val value = input.read()
            if (value < 0) throw EOFException("Bridge closed during authentication")
            if (value == '\n'.code) {
                // Strips a trailing carriage return, so both "OK\n" and "OK\r\n" are accepted.
                return String(bytes.toByteArray(), Charsets.US_ASCII).trimEnd('\r')
            }
            bytes.add(value.toByte())
        }
        throw IllegalStateException("Bridge response is too long")
    }

    companion object {
        const val DEFAULT_PORT = 52770
        private const val CONNECT_TIMEOUT_MS = 5000
        private const val HANDSHAKE_TIMEOUT_MS = 5000
        private const val READ_TIMEOUT_MS = 1000
    }
}
