/*
 * Bridges an iAP2 byte stream between a Bluetooth socket and a Wi-Fi event channel. A daemon
 * thread copies Bluetooth reads into a queue-backed input stream until tunnel input starts, and
 * receiveFromTunnel feeds tunnel packets into that same stream. Writes collect in
 * RoutedOutputStream and each flush sends one packet, over Bluetooth until activateTunnel switches
 * output to the attached sender. activateTunnel succeeds only after markTunnelReady and
 * attachEventSender have both been called, and only the first close has any effect.
 */
package com.evtavan.headunitrevived.carplay.wireless

import com.evtavan.headunitrevived.utils.AppLog
import java.io.ByteArrayOutputStream
import java.io.Closeable
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicReference
import kotlin.concurrent.thread

/**
 * Carries iAP2 traffic over Bluetooth until the Wi-Fi tunnel is activated; afterwards output goes
 * through the attached event sender and input arrives through [receiveFromTunnel].
 */
internal class WirelessIap2Transport(
    private val bluetoothInput: InputStream,
    private val bluetoothOutput: OutputStream
) : Closeable {
    /**
     * Set only by close and never cleared; the reader loop, receiveFromTunnel, activateTunnel, the
     * send retries and checkOpen all stop once it is true.
     */
    private val closed = AtomicBoolean(false)
    private val tunnelReady = AtomicBoolean(false)
    /**
     * Once true, Bluetooth reads are dropped instead of queued, so input comes only from the
     * tunnel; set by the first tunnel packet or by activateTunnel and never reset.
     */
    private val tunnelInputActive = AtomicBoolean(false)
    /**
     * Selects the send path and also silences the reader's warning when Bluetooth fails after the
     * handoff.
     */
    private val tunnelOutputActive = AtomicBoolean(false)
    /**
     * The sender returns false when it cannot take a packet yet; send retries on false.
     */
    private val eventSender = AtomicReference<((ByteArray) -> Boolean)?>(null)
    private val incoming = ChunkInputStream()
    private val routedOutput = RoutedOutputStream()

    val input: InputStream get() = incoming
    val output: OutputStream get() = routedOutput

    init {
        // Runs until close, end of stream (read returns a negative count) or any exception; as a
        // daemon it does not keep the process alive.
        thread(name = "tm-carplay-wireless-iap-bt-input", isDaemon = true) {
            val buffer = ByteArray(BLUETOOTH_READ_BYTES)
            try {
                while (!closed.get()) {
                    val count = bluetoothInput.read(buffer)
                    if (count < 0) break
                    // The copy is needed because the same buffer is reused by the next read.
                    if (count > 0 && !tunnelInputActive.get()) {
                        incoming.offer(buffer.copyOf(count))
                    }
                }
            } catch (error: Throwable) {
                // A failure after close or after the handoff is expected, so only an earlier one
                // is logged.
                if (!closed.get() && !tunnelOutputActive.get()) {
                    AppLog.w("CarPlay wireless Bluetooth iAP input stopped before handoff: " +
                        "${error.javaClass.simpleName}: ${error.message}")
                }
            } finally {
                AppLog.i("CarPlay wireless Bluetooth iAP reader stopped")
            }
        }
    }

    fun attachEventSender(sender: (ByteArray) -> Boolean) {
        eventSender.set(sender)
    }

    fun markTunnelReady() {
        tunnelReady.set(true)
    }

    fun receiveFromTunnel(packet: ByteArray) {
        // Empty packets are ignored; the copy lets the caller reuse its array.
        if (closed.get() || packet.isEmpty()) return
        tunnelInputActive.set(true)
        incoming.offer(packet.copyOf())
    }

    fun activateTunnel(): Boolean {
        // Returns false with no state change unless the transport is open, ready and has a sender;
        // on true both directions switch for good.
        if (closed.get() || !tunnelReady.get() || eventSender.get() == null) return false
        tunnelInputActive.set(true)
        tunnelOutputActive.set(true)
        AppLog.i("CarPlay wireless iAP transport switched from Bluetooth to Wi-Fi")
        return true
    }

    /**
     * Called from flush while the output monitor is held, so packets are sent one at a time in
     * flush order.
     */
    private fun send(packet: ByteArray) {
        if (!tunnelOutputActive.get()) {
            bluetoothOutput.write(packet)
            bluetoothOutput.flush()
            return
        }

        val sender = eventSender.get() ?: throw IOException("CarPlay event channel is unavailable")
        // Up to 100 attempts with 20 ms between them, so about 1980 ms of waiting before the final
        // IOException.
        repeat(EVENT_SEND_RETRIES) { attempt ->
            if (closed.get()) throw IOException("CarPlay iAP transport is closed")
            if (sender(packet)) return
            if (attempt + 1 < EVENT_SEND_RETRIES) Thread.sleep(EVENT_SEND_RETRY_MS)
        }
        throw IOException("CarPlay event channel did not accept the iAP packet")
    }

    override fun close() {
        // compareAndSet lets only the first caller run the shutdown; failures while closing the
        // Bluetooth streams are ignored.
        if (!closed.compareAndSet(false, true)) return
        incoming.close()
        routedOutput.close()
        runCatching { bluetoothInput.close() }
        runCatching { bluetoothOutput.close() }
        eventSender.set(null)
    }

    /**
     * Blocking stream over queued chunks; a single read never returns bytes from more than one
     * chunk, so two chunks of 5 and 3 bytes read with length 8 return 5, then 3.
     */
    private class ChunkInputStream : InputStream() {
        private val chunks = LinkedBlockingQueue<ByteArray>()
        private val closed = AtomicBoolean(false)
        private var current = ByteArray(0)
        private var offset = 0

        fun offer(bytes: ByteArray) {
            if (!closed.get() && bytes.isNotEmpty()) chunks.offer(bytes)
        }

        override fun read(): Int {
            val one = ByteArray(1)
            val read = read(one, 0, 1)
            return if (read < 0) -1 else one[0].toInt() and 0xff
        }

        override fun read(bytes: ByteArray, requestedOffset: Int, requestedLength: Int): Int {
            if (requestedLength == 0) return 0
            if (requestedOffset < 0 || requestedLength < 0 || requestedOffset > bytes.size - requestedLength) {
                throw IndexOutOfBoundsException()
            }
            // The loop keeps taking while the current chunk is used up; take blocks until a chunk
            // or the end marker arrives.
            while (offset >= current.size) {
                current = try {
                    chunks.take()
                } catch (error: InterruptedException) {
                    Thread.currentThread().interrupt()
                    throw IOException("Interrupted while waiting for wireless iAP data", error)
                }
                offset = 0
                // The marker is matched by identity, because offer never queues empty arrays;
                // putting it back makes every later read return -1 too.
                if (current === CLOSED_CHUNK) {
                    chunks.offer(CLOSED_CHUNK)
                    return -1
                }
            }
            val count = minOf(requestedLength, current.size - offset)
            System.arraycopy(current, offset, bytes, requestedOffset, count)
            offset += count
            return count
        }

        override fun close() {
            if (!closed.compareAndSet(false, true)) return
            // Clearing drops unread data, so a blocked or later reader sees end of stream at once.
            chunks.clear()
            chunks.offer(CLOSED_CHUNK)
        }

        private companion object {
            private val CLOSED_CHUNK = ByteArray(0)
        }
    }

    private inner class RoutedOutputStream : OutputStream() {
        private val packet = ByteArrayOutputStream()
        private var outputClosed = false

        @Synchronized
        override fun write(value: Int) {
            checkOpen()
            packet.write(value)
        }

        @Synchronized
        override fun write(bytes: ByteArray, offset: Int, length: Int) {
            checkOpen()
            packet.write(bytes, offset, length)
        }

        @Synchronized
        override fun flush() {
            checkOpen()
            if (packet.size() == 0) return
            val completePacket = packet.toByteArray()
            // The buffer is reset before sending, so bytes from a failed send are not resent by
            // the next flush.
            packet.reset()
            this@WirelessIap2Transport.send(completePacket)
        }

        @Synchronized
        override fun close() {
            // Closes only this stream; the transport itself stays open.
            outputClosed = true
            packet.reset()
        }

        private fun checkOpen() {
            if (outputClosed || closed.get()) throw IOException("CarPlay iAP output is closed")
        }
    }

    private companion object {
        private const val BLUETOOTH_READ_BYTES = 8192
        private const val EVENT_SEND_RETRIES = 100
        private const val EVENT_SEND_RETRY_MS = 20L
    }
}
