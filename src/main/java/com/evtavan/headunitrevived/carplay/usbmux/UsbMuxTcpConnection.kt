/*
 * Wraps one USBMux pseudo-TCP connection as blocking streams. The host feeds incoming segments to
 * onPacket, which completes the SYN|ACK handshake, tracks sequence numbers, queues payloads for
 * the input stream and acknowledges them, or ends the connection on RST or FIN. Writes are cut
 * into segments of at most 16384 bytes and sent under sendLock, so txSequence advances in send
 * order. An empty array in the queue marks end of stream. Callers are expected to call sendSyn,
 * then awaitConnected, then use the streams. Whichever of close or remoteClosed runs first sets
 * closed, releases any waiters and calls host.forget with sourcePort.
 */
package com.evtavan.headunitrevived.carplay.usbmux

import com.evtavan.headunitrevived.utils.AppLog
import java.io.Closeable
import java.io.InputStream
import java.io.OutputStream
import java.nio.charset.StandardCharsets
import java.util.concurrent.CountDownLatch
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean

/**
 * A CarPlay data stream carried through the USBMux pseudo-TCP channel,
 * exposed as blocking input and output streams.
 */
internal class UsbMuxTcpConnection(
    private val host: UsbMuxHost,
    internal val sourcePort: Int,
    internal val devicePort: Int,
) : Closeable {

    /** Sequence number of the next user byte this side will send. */
    @Volatile
    internal var txSequence = 0

    /** Sequence number immediately after the last received byte. */
    @Volatile
    internal var rxSequence = 0

    /**
     * Counted down by the handshake and by both closing paths, so awaitConnected returns as soon
     * as the connection is closed instead of waiting out its timeout.
     */
    private val connected = CountDownLatch(1)
    private val closed = AtomicBoolean(false)
    /**
     * Received payloads in arrival order; an empty array offered on closure is the end-of-stream
     * marker.
     */
    private val inbound = LinkedBlockingQueue<ByteArray>()
    private val sendLock = Any()
    /**
     * The chunk that reads are draining and how far into it they have got; it starts empty, so the
     * first read takes from the queue.
     */
    private var current = ByteArray(0)
    private var currentOffset = 0

    val inputStream: InputStream = object : InputStream() {
        override fun read(): Int {
            val one = ByteArray(1)
            return if (read(one, 0, 1) < 0) -1 else one[0].toInt() and 0xff
        }

        override fun read(target: ByteArray, offset: Int, length: Int): Int {
            require(offset >= 0 && length >= 0 && offset + length <= target.size)
            if (length == 0) return 0
            // A fetched chunk can be empty: while the connection is open it is skipped and the
            // loop blocks again; once the connection is closed it ends the stream.
            while (currentOffset >= current.size) {
                current = inbound.take()
                currentOffset = 0
                if (current.isEmpty() && closed.get()) {
                    // Puts the marker back, so later reads also return -1 instead of blocking.
                    inbound.offer(current)
                    return -1
                }
            }
            // Reads may be partial: with 10 bytes left in the chunk and length 4096, this returns
            // 10.
            val count = minOf(length, current.size - currentOffset)
            current.copyInto(target, offset, currentOffset, currentOffset + count)
            currentOffset += count
            return count
        }
    }

    val outputStream: OutputStream = object : OutputStream() {
        override fun write(value: Int) = write(byteArrayOf(value.toByte()))

        override fun write(data: ByteArray, offset: Int, length: Int) {
            check(!closed.get()) { "USBMux stream is closed" }
            var cursor = offset
            val end = offset + length
            while (cursor < end) {
                // Example: a 40000-byte write goes out as segments of 16384, 16384 and 7232 bytes.
                val chunkSize = minOf(MAX_PAYLOAD, end - cursor)
                val chunk = data.copyOfRange(cursor, cursor + chunkSize)
                // 0x10 = ACK
                sendSegment(flags = 0x10, payload = chunk, consumed = chunkSize)
                cursor += chunkSize
            }
        }
    }

    private fun sendSegment(flags: Int, payload: ByteArray = ByteArray(0), consumed: Int = 0) {
        synchronized(sendLock) {
            // Each segment carries the sequence number of its first byte; the lock keeps the read,
            // the send and the advance together across threads.
            val segmentSequence = txSequence
            host.sendTcp(this, flags, payload, segmentSequence)
            txSequence += consumed
        }
    }

    // 0x02 = SYN
    internal fun sendSyn() = sendSegment(0x02)

    /**
     * Returns false both on timeout and when the latch was released by closure.
     */
    internal fun awaitConnected(timeoutMs: Long): Boolean =
        connected.await(timeoutMs, TimeUnit.MILLISECONDS) && !closed.get()

    // TCP flags: 0x01 = FIN, 0x02 = SYN, 0x04 = RST, 0x10 = ACK
    internal fun onPacket(flags: Int, sequence: Int, acknowledgement: Int, window: Int, payload: ByteArray) {
        AppLog.d(
            "CarPlay USBMux TCP in: port=$devicePort " +
                "flags=0x${flags.toString(16)} seq=$sequence ack=$acknowledgement win=$window bytes=${payload.size}",
        )

        // SYN|ACK uses one sequence number on each side: if the peer's sequence is 1000,
        // rxSequence becomes 1001 before the ACK is sent.
        if (flags and 0x02 != 0 && flags and 0x10 != 0) {
            synchronized(sendLock) {
                txSequence++
            }
            rxSequence = sequence + 1
            sendSegment(0x10)
            connected.countDown()
            return
        }

        // On RST the reason is logged with non-printable characters shown as dots, capped at 160
        // characters plus 80 bytes in hex; no ACK is sent.
        if (flags and 0x04 != 0) {
            val reason = String(payload, StandardCharsets.UTF_8)
                .replace(Regex("[^\\x20-\\x7E]"), ".")
                .take(RST_REASON_LIMIT)
            AppLog.i(
                "CarPlay USBMux RST port=$devicePort seq=$sequence ack=$acknowledgement " +
                    "win=$window bytes=${payload.size} reason='$reason' hex=${payload.take(RST_HEX_LIMIT).joinToString("") { "%02x".format(it.toInt() and 0xff) }}",
            )
            remoteClosed()
            return
        }

        if (payload.isNotEmpty()) {
            // Taken from the segment's own sequence, not added up: seq 5000 carrying 300 bytes
            // sets 5300.
            rxSequence = sequence + payload.size
            inbound.offer(payload)
            sendSegment(0x10)
        }

        if (flags and 0x01 != 0) {
            // FIN uses one sequence number and is acknowledged after any payload in the same
            // segment.
            rxSequence += 1
            sendSegment(0x10)
            remoteClosed()
        }
    }

    internal fun remoteClosed() {
        // compareAndSet makes closing happen only once, whichever path gets there first.
        if (!closed.compareAndSet(false, true)) return
        connected.countDown()
        inbound.offer(ByteArray(0))
        host.forget(sourcePort)
    }

    override fun close() {
        if (!closed.compareAndSet(false, true)) return
        // 0x11 = FIN | ACK
        runCatching { sendSegment(0x11, consumed = 1) }
        inbound.offer(ByteArray(0))
        connected.countDown()
        host.forget(sourcePort)
    }

    companion object {
        private const val MAX_PAYLOAD = 16_384
        private const val RST_REASON_LIMIT = 160
        private const val RST_HEX_LIMIT = 80
    }
}
