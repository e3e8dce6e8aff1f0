/*
 * Keeps a media clock aligned with a peer over UDP using one daemon thread that sends timing
 * requests and handles packets on the same socket. Requests go out five times 50 ms apart, then
 * once a second, and only while the peer port is above zero. Incoming requests get a reply built
 * by CarPlayMediaClock, and responses are fed to the clock, with a synchronized result logged.
 * Nothing is sent or answered until start is called; close ends the loop.
 */
package com.evtavan.headunitrevived.carplay.airplay

import com.evtavan.headunitrevived.carplay.net.CarPlayNetworkBinding
import com.evtavan.headunitrevived.utils.AppLog
import java.io.Closeable
import java.io.IOException
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress
import java.net.SocketTimeoutException
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.concurrent.thread

internal class TimingSync(
    network: CarPlayNetworkBinding,
    private val peerAddress: InetAddress,
    private val peerPort: Int,
    private val clock: CarPlayMediaClock
) : Closeable {
    private val socket = network.openDatagramSocket(50)
    val port: Int get() = socket.localPort
    private val running = AtomicBoolean(true)

    fun start() {
        thread(isDaemon = true, name = "tm-carplay-timing") {
            var sent = 0
            var lastRequestNanos = 0L
            val buffer = ByteArray(256)
            while (running.get()) {
                val now = System.nanoTime()
                // Send a short burst of requests first, then fall back to the normal rate
                val interval = if (sent < BURST_REQUESTS) BURST_INTERVAL_NANOS else NORMAL_INTERVAL_NANOS
                // sent only counts up, so after the fifth request the one-second interval applies
                // for good.
                if (peerPort > 0 && now - lastRequestNanos >= interval) {
                    sendRequest(now)
                    lastRequestNanos = now
                    sent++
                }
                try {
                    val packet = DatagramPacket(buffer, buffer.size)
                    // receive blocks, and a SocketTimeoutException just sends the loop round again
                    // to check the schedule and the running flag.
                    socket.receive(packet)
                    // The buffer is reused on every pass, so only the received bytes are copied
                    // out before handling; datagrams over 256 bytes are cut short.
                    handle(buffer.copyOf(packet.length), packet.address, packet.port)
                } catch (_: SocketTimeoutException) {
                } catch (error: Throwable) {
                    // Errors from handle, including a failed reply send, are logged and the loop
                    // keeps going; after close they are dropped silently.
                    if (running.get()) AppLog.e("CarPlay timing failed", error)
                }
            }
        }
    }

    private fun sendRequest(nowNanos: Long) {
        if (!running.get() || socket.isClosed) return
        val request = clock.createRequest(nowNanos)
        try {
            socket.send(DatagramPacket(request, request.size, peerAddress, peerPort))
        } catch (error: IOException) {
            if (running.get() && !socket.isClosed) AppLog.e("CarPlay timing request failed", error)
        }
    }

    private fun handle(packet: ByteArray, address: InetAddress, port: Int) {
        // Second byte holds the packet type: 210 is a timing request, 211 a timing response
        when (packet.getOrNull(1)?.toInt()?.and(0xFF)) {
            210 -> {
                val response = CarPlayMediaClock.responseForRequest(packet, System.nanoTime(), System.nanoTime())
                if (response != null) socket.send(DatagramPacket(response, response.size, address, port))
            }
            211 -> when (clock.feedResponse(packet, System.nanoTime())) {
                CarPlayMediaClock.FeedResult.SYNCHRONIZED -> {
                    val state = clock.snapshot()
                    AppLog.i(
                        "CarPlay media clock synchronized: samples=${state.samples} " +
                            "rttUs=${state.bestRttNanos / 1_000L} offsetUs=${state.offsetNanos / 1_000L}"
                    )
                }
                else -> Unit
            }
        }
    }

    override fun close() {
        // Clearing the flag before closing means the exception a blocked receive throws on close
        // is not logged as a failure.
        running.set(false)
        socket.close()
    }

    private companion object {
        const val BURST_REQUESTS = 5
        const val BURST_INTERVAL_NANOS = 50_000_000L
        const val NORMAL_INTERVAL_NANOS = 1_000_000_000L
    }
}
