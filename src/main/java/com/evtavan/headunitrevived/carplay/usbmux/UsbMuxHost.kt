package com.evtavan.headunitrevived.carplay.usbmux

import com.evtavan.headunitrevived.carplay.usb.AppleUsbConnection
import com.evtavan.headunitrevived.utils.AppLog
import java.io.ByteArrayOutputStream
import java.io.Closeable
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger
import kotlin.concurrent.thread

/** Minimal Apple USBMux v2 multiplexer over the Apple USB bulk endpoints. */
internal class UsbMuxHost(private val usb: AppleUsbConnection) : Closeable {
    /**
     * Set by start and cleared by close or when readLoop exits. While it is false, connect refuses
     * to open connections and readLoop stops reading.
     */
    private val running = AtomicBoolean(false)
    /**
     * Guards muxTx and keeps each header together with its bulk write, so two threads sending at
     * once cannot interleave their bytes on the endpoint.
     */
    private val writeLock = Any()
    /**
     * Keyed by the local source port. handleTcp routes incoming packets by their destination port,
     * which is this same value.
     */
    private val connections = ConcurrentHashMap<Int, UsbMuxTcpConnection>()
    /**
     * getAndUpdate returns the old value, so ports are handed out as 1, 2, …, 0xfffe and then wrap
     * back to 1. Port 0 and 0xffff are never used.
     */
    private val nextSourcePort = AtomicInteger(1)

    private var muxTx = 0
    /**
     * Volatile because the reader thread writes it in drainPackets while writers read it inside
     * sendMux.
     */
    @Volatile private var muxRx = 0
    /**
     * Holds bytes that do not yet form a whole packet. It is fed both by readVersionReply's
     * leftovers and by the reader thread, and it is always accessed while synchronized on itself.
     */
    private val receiveBuffer = ByteArrayOutputStream()
    private var reader: Thread? = null

    /**
     * The order matters. The version packet goes out first, then the reply is read on this thread,
     * then the setup packet is sent. Only after that does the reader thread start, because before
     * then nothing else may read from usb.
     */
    fun start() {
        check(running.compareAndSet(false, true)) { "USBMux already started" }
        try {
            writeRaw(
                packet(VERSION_PACKET_SIZE) {
                    // The layout matches what readVersionReply parses: protocol and length, then
                    // major 2, minor 0 and a padding word.
                    it.putInt(PROTOCOL_VERSION)
                    it.putInt(VERSION_PACKET_SIZE)
                    it.putInt(2)
                    it.putInt(0)
                    it.putInt(0)
                }
            )
            val (major, minor) = readVersionReply()
            check(major == 1 || major == 2) {
                "Unsupported USBMux version $major.$minor"
            }
            AppLog.i("CarPlay USBMux version reply: $major.$minor")
            // Because this is the setup protocol, sendMux resets the counters first. This packet
            // goes out with tx 0 and rx 0xffff.
            sendMux(PROTOCOL_SETUP, byteArrayOf(7)) // Select USBMux v2
            reader = thread(name = "tm-carplay-usbmux", isDaemon = true) {
                readLoop()
            }
            AppLog.i("CarPlay USBMux v2 is active")
        } catch (error: Throwable) {
            running.set(false)
            throw error
        }
    }

    /**
     * Collects reads until a complete version packet arrives. Before it, up to 32 leftover v2
     * packets with protocol 2 or 6 and a known magic are skipped. Anything else before the reply,
     * a bad length, or reaching the deadline throws.
     */
    private fun readVersionReply(): Pair<Int, Int> {
        val buffer = ByteArrayOutputStream()
        val chunk = ByteArray(64 * 1024)
        val deadline = System.currentTimeMillis() + VERSION_HANDSHAKE_TIMEOUT_MS
        var skippedPackets = 0
        while (System.currentTimeMillis() < deadline) {
            // Each read waits for the time left, clamped between 1 and 500 ms. For example, 3,200
            // ms remaining gives a 500 ms read, so the deadline is rechecked often.
            val timeout = (deadline - System.currentTimeMillis())
                .coerceIn(1L, 500L).toInt()
            val count = usb.read(chunk, timeout)
            if (count <= 0) continue
            buffer.write(chunk, 0, count)
            val bytes = buffer.toByteArray()
            var offset = 0
            while (bytes.size - offset >= 8) {
                val header = ByteBuffer.wrap(bytes, offset, bytes.size - offset)
                    .order(ByteOrder.BIG_ENDIAN)
                val protocol = header.int
                val length = header.int
                // The length counts the 8 bytes already read. A value outside this range throws at
                // once instead of waiting for data that cannot arrive.
                check(length in 8..MAX_MUX_PACKET) {
                    "Invalid USBMux handshake packet: protocol=$protocol length=$length"
                }
                // The packet is only partly buffered, so keep the bytes and read more.
                if (bytes.size - offset < length) break
                if (protocol == PROTOCOL_VERSION) {
                    check(length == VERSION_PACKET_SIZE) {
                        "Invalid USBMux version length $length"
                    }
                    val payload = ByteBuffer.wrap(
                        bytes, offset + 8, length - 8
                    ).order(ByteOrder.BIG_ENDIAN)
                    val major = payload.int
                    val minor = payload.int
                    payload.int // padding
                    val remainder = offset + length
                    // Bytes after the reply already belong to the v2 stream. They are moved into
                    // receiveBuffer so readLoop's first drainPackets parses them.
                    if (remainder < bytes.size) {
                        synchronized(receiveBuffer) {
                            receiveBuffer.write(bytes, remainder, bytes.size - remainder)
                        }
                    }
                    if (skippedPackets > 0) {
                        AppLog.i(
                            "CarPlay USBMux discarded $skippedPackets stale packet(s) " +
                                "before the version reply"
                        )
                    }
                    return major to minor
                }
                // A packet shorter than the 16-byte mux header has no magic field. The value 0
                // then makes the following check fail.
                val muxMagic = if (length >= MUX_HEADER_SIZE) {
                    ByteBuffer.wrap(bytes, offset + 8, 4)
                        .order(ByteOrder.BIG_ENDIAN).int
                } else 0
                check(
                    (muxMagic == MUX_MAGIC || muxMagic == MUX_DEVICE_MAGIC) &&
                        (protocol == 2 || protocol == 6)
                ) {
                    "Unexpected USBMux handshake packet: protocol=$protocol " +
                        "length=$length magic=0x${muxMagic.toUInt().toString(16)}"
                }
                skippedPackets++
                check(skippedPackets <= MAX_STALE_HANDSHAKE_PACKETS) {
                    "Too many stale USBMux packets before version negotiation"
                }
                offset += length
            }
            // Drops the skipped packets and keeps only the unparsed tail for the next read.
            if (offset > 0) {
                buffer.reset()
                if (offset < bytes.size) buffer.write(bytes, offset, bytes.size - offset)
            }
        }
        error(
            "iPhone did not answer the USBMux version handshake; " +
                "discarded=$skippedPackets buffered=${buffer.size()}"
        )
    }

    /**
     * The connection is registered before the SYN is sent, so a reply handled on the reader thread
     * can find it. On timeout it is removed and closed, and an IllegalStateException is thrown.
     */
    fun connect(devicePort: Int, timeoutMs: Long = 5_000): UsbMuxTcpConnection {
        check(running.get()) { "USBMux is not running" }
        val source = nextSourcePort.getAndUpdate { if (it >= 0xfffe) 1 else it + 1 }
        val connection = UsbMuxTcpConnection(this, source, devicePort)
        connections[source] = connection
        connection.sendSyn()
        if (!connection.awaitConnected(timeoutMs)) {
            connections.remove(source)
            connection.close()
            error("USBMux connection to port $devicePort timed out")
        }
        return connection
    }

    /**
     * Builds a 20-byte TCP header with no options. The ack field always carries
     * connection.rxSequence, while the sequence can be overridden by the caller.
     */
    internal fun sendTcp(
        connection: UsbMuxTcpConnection,
        flags: Int,
        payload: ByteArray = ByteArray(0),
        sequence: Int = connection.txSequence
    ) {
        AppLog.d(
            "CarPlay USBMux TCP out: port=${connection.devicePort} flags=0x${flags.toString(16)} " +
                "seq=$sequence ack=${connection.rxSequence} bytes=${payload.size}"
        )
        val tcp = ByteBuffer.allocate(TCP_HEADER_SIZE + payload.size)
            .order(ByteOrder.BIG_ENDIAN)
        tcp.putShort(connection.sourcePort.toShort())
        tcp.putShort(connection.devicePort.toShort())
        tcp.putInt(sequence)
        tcp.putInt(connection.rxSequence)
        // The data offset sits in the high nibble. 5 shl 4 = 0x50 means 5 words, or 20 bytes.
        tcp.put((5 shl 4).toByte())
        tcp.put(flags.toByte())
        // 131072 shr 8 = 512 fits the 16-bit window field.
        tcp.putShort((TX_WINDOW shr 8).toShort())
        tcp.putShort(0) // checksum
        tcp.putShort(0) // urgent
        tcp.put(payload)
        sendMux(PROTOCOL_TCP, tcp.array())
    }

    internal fun forget(sourcePort: Int) {
        connections.remove(sourcePort)
    }

    /**
     * The 16-byte header is protocol, total length, magic, our 16-bit tx counter, and the last tx
     * counter received from the peer.
     */
    private fun sendMux(protocol: Int, payload: ByteArray) {
        synchronized(writeLock) {
            if (protocol == PROTOCOL_SETUP) {
                muxTx = 0
                muxRx = 0xffff
            }
            val header = ByteBuffer.allocate(MUX_HEADER_SIZE + payload.size)
                .order(ByteOrder.BIG_ENDIAN)
            header.putInt(protocol)
            header.putInt(MUX_HEADER_SIZE + payload.size)
            header.putInt(MUX_MAGIC)
            header.putShort((muxTx and 0xffff).toShort())
            header.putShort((muxRx and 0xffff).toShort())
            header.put(payload)
            // The counter wraps within 16 bits, so 0xffff is followed by 0.
            muxTx = (muxTx + 1) and 0xffff
            writeRaw(header.array())
        }
    }

    /**
     * Handles partial writes by resending the rest. Each write that returns zero or less sleeps 25
     * ms. The sixth failure in a row throws, and any successful write resets the count.
     */
    private fun writeRaw(data: ByteArray) {
        var offset = 0
        var consecutiveFailures = 0
        while (offset < data.size) {
            // The first attempt sends the array as is. Only a retry after a partial write copies
            // the remainder.
            val part = if (offset == 0) data else data.copyOfRange(offset, data.size)
            val written = usb.write(part, 3_000)
            if (written <= 0) {
                consecutiveFailures++
                check(consecutiveFailures <= MAX_CONSECUTIVE_WRITE_FAILURES) {
                    "Apple USB bulk write failed ($written)"
                }
                Thread.sleep(USB_RETRY_DELAY_MS)
                continue
            }
            consecutiveFailures = 0
            offset += written
        }
    }

    /**
     * A negative read result is retried after 25 ms and logged on the 1st and every 10th failure.
     * A zero result is skipped without resetting the count. However the loop ends, every
     * connection still registered is told the remote closed.
     */
    private fun readLoop() {
        val buffer = ByteArray(64 * 1024)
        var consecutiveFailures = 0
        try {
            while (running.get()) {
                val count = usb.read(buffer, 1_000)
                if (count < 0) {
                    consecutiveFailures++
                    if (consecutiveFailures == 1 || consecutiveFailures % 10 == 0) {
                        AppLog.d(
                            "CarPlay USBMux bulk read retry: result=$count " +
                                "count=$consecutiveFailures"
                        )
                    }
                    Thread.sleep(USB_RETRY_DELAY_MS)
                    continue
                }
                if (count == 0) continue
                consecutiveFailures = 0
                // This is the same lock readVersionReply used to hand over its leftovers.
                synchronized(receiveBuffer) {
                    receiveBuffer.write(buffer, 0, count)
                    drainPackets()
                }
            }
        } catch (error: Throwable) {
            // close clears running before interrupting the thread, so an error caused by shutting
            // down is not logged.
            if (running.get()) AppLog.e("CarPlay USBMux reader stopped", error)
        } finally {
            running.set(false)
            connections.values.forEach { it.remoteClosed() }
            connections.clear()
        }
    }

    /**
     * Parses every complete packet in receiveBuffer and leaves a partial one buffered. An invalid
     * length throws, which ends readLoop.
     */
    private fun drainPackets() {
        val bytes = receiveBuffer.toByteArray()
        var offset = 0
        while (bytes.size - offset >= 8) {
            val header = ByteBuffer.wrap(bytes, offset, bytes.size - offset)
                .order(ByteOrder.BIG_ENDIAN)
            val protocol = header.int
            val length = header.int
            check(length in 8..MAX_MUX_PACKET) {
                "Invalid USBMux packet length $length"
            }
            if (bytes.size - offset < length) break
            // Offset 12 holds the peer's tx counter. sendMux echoes it back in the next outgoing
            // header.
            if (length >= MUX_HEADER_SIZE) {
                muxRx = ByteBuffer.wrap(bytes, offset + 12, 2)
                    .order(ByteOrder.BIG_ENDIAN).short.toInt() and 0xffff
            }
            // Packets of other protocols, or ones too short for a TCP header, are skipped but
            // still update muxRx.
            if (protocol == PROTOCOL_TCP && length >= MUX_HEADER_SIZE + TCP_HEADER_SIZE) {
                handleTcp(bytes.copyOfRange(offset + MUX_HEADER_SIZE, offset + length))
            }
            offset += length
        }
        if (offset > 0) {
            receiveBuffer.reset()
            if (offset < bytes.size) receiveBuffer.write(bytes, offset, bytes.size - offset)
        }
    }

    /**
     * The sender's port is ignored. Routing uses only the destination port, which matches a local
     * source port given out by connect.
     */
    private fun handleTcp(packet: ByteArray) {
        val buffer = ByteBuffer.wrap(packet).order(ByteOrder.BIG_ENDIAN)
        buffer.short // source port
        val destination = buffer.short.toInt() and 0xffff
        val seq = buffer.int
        val ack = buffer.int
        val headerWords = (buffer.get().toInt() and 0xff) ushr 4
        val flags = buffer.get().toInt() and 0xff
        val window = buffer.short.toInt() and 0xffff
        buffer.short
        buffer.short
        // A data offset of 0x80 gives 32 bytes, skipping options. Any value below 5 words falls
        // back to 20 bytes.
        val payloadOffset = (headerWords * 4).coerceAtLeast(TCP_HEADER_SIZE)
        val payload = if (payloadOffset < packet.size) {
            packet.copyOfRange(payloadOffset, packet.size)
        } else ByteArray(0)
        // Packets for a port with no registered connection are dropped.
        connections[destination]?.onPacket(flags, seq, ack, window, payload)
    }

    /**
     * Only the first call does any work. It closes connections from a copied list so the map can
     * change during the loop. readLoop then exits on its next check of running.
     */
    override fun close() {
        if (!running.getAndSet(false)) return
        connections.values.toList().forEach { it.close() }
        connections.clear()
        reader?.interrupt()
        reader = null
    }

    companion object {
        private const val VERSION_PACKET_SIZE = 20
        private const val MUX_HEADER_SIZE = 16
        private const val TCP_HEADER_SIZE = 20
        /**
         * Upper bound on a packet's declared length, applied both during the handshake and in
         * drainPackets.
         */
        private const val MAX_MUX_PACKET = 2 * 1024 * 1024
        private const val MAX_STALE_HANDSHAKE_PACKETS = 32
        private const val PROTOCOL_VERSION = 0
        private const val PROTOCOL_SETUP = 2
        private const val PROTOCOL_TCP = 6
        /**
         * Written into every outgoing mux header. During the handshake, stale packets may carry
         * either this value or MUX_DEVICE_MAGIC.
         */
        private const val MUX_MAGIC = 0xfeedface.toInt()
        private const val MUX_DEVICE_MAGIC = 0xfaceface.toInt()
        private const val VERSION_HANDSHAKE_TIMEOUT_MS = 4_000L
        private const val USB_RETRY_DELAY_MS = 25L
        private const val MAX_CONSECUTIVE_WRITE_FAILURES = 5
        private const val TX_WINDOW = 128 * 1024
        /**
         * Public TCP flag bits that callers pass to sendTcp. They are checked against the flags
         * that handleTcp passes to onPacket.
         */
        const val FLAG_FIN = 0x01
        const val FLAG_SYN = 0x02
        const val FLAG_RST = 0x04
        const val FLAG_ACK = 0x10

        /**
         * Allocates exactly size bytes in big-endian order. The block must fill the buffer,
         * because the whole backing array is returned.
         */
        private fun packet(size: Int, block: (ByteBuffer) -> Unit): ByteArray {
            val buffer = ByteBuffer.allocate(size).order(ByteOrder.BIG_ENDIAN)
            block(buffer)
            return buffer.array()
        }
    }
}
