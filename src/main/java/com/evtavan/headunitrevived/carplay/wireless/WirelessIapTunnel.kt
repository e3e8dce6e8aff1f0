/*
 * Accepts TCP connections one at a time on a daemon thread and feeds each connection's bytes
 * through a WirelessIapDataStreamDecoder, handing every decoded message to onIapMessage. start
 * launches the accept loop, and close ends it. Both sides share the running flag. The connection
 * field exposes the active socket so close, called from another thread, can shut it and unblock a
 * pending read.
 */
package com.evtavan.headunitrevived.carplay.wireless

import com.evtavan.headunitrevived.carplay.net.CarPlayNetworkBinding
import com.evtavan.headunitrevived.carplay.net.CarPlayTcpConnection
import com.evtavan.headunitrevived.carplay.net.CarPlayTcpServer
import com.evtavan.headunitrevived.utils.AppLog
import java.io.Closeable
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.concurrent.thread

internal class WirelessIapTunnel(
    network: CarPlayNetworkBinding,
    private val shared: ByteArray,
    private val seedDecimal: String,
    private val onIapMessage: (ByteArray) -> Unit
) : Closeable {
    private val server: CarPlayTcpServer = network.openTcpServer()
    private val running = AtomicBoolean(true)
    @Volatile private var connection: CarPlayTcpConnection? = null
    val port: Int get() = server.port

    fun start() {
        thread(isDaemon = true, name = "tm-carplay-wireless-iap-tunnel") {
            while (running.get()) {
                // accept waits at most ACCEPT_TIMEOUT_MS, and a null result loops back, so running
                // is rechecked about once a second. Any accept error ends the thread, and it is
                // logged only if close has not already run.
                val accepted = try { server.accept(ACCEPT_TIMEOUT_MS) } catch (error: Throwable) {
                    if (running.get()) AppLog.e("CarPlay iAP tunnel accept failed", error)
                    return@thread
                } ?: continue
                connection = accepted
                accepted.use {
                    AppLog.i("CarPlay wireless iAP tunnel connected from ${it.peerAddress.hostAddress}")
                    consume(it)
                }
                // Clears the field only if it still refers to this connection, so a value already
                // nulled by close is left alone.
                if (connection === accepted) connection = null
            }
        }
    }

    private fun consume(active: CarPlayTcpConnection) {
        // A fresh decoder per connection keeps decoder state from carrying over between peers.
        val decoder = WirelessIapDataStreamDecoder(shared, seedDecimal)
        val buffer = ByteArray(READ_BUFFER_BYTES)
        try {
            while (running.get()) {
                val count = active.input.read(buffer)
                if (count < 0) break
                if (count == 0) continue
                // copyOf trims to the bytes actually read, because buffer is reused by the next
                // read.
                decoder.consume(buffer.copyOf(count)).forEach(onIapMessage)
            }
        } catch (error: Throwable) {
            if (running.get()) AppLog.e("CarPlay wireless iAP tunnel stopped: ${error.javaClass.simpleName}: ${error.message}", error)
        } finally {
            AppLog.i("CarPlay wireless iAP tunnel connection closed")
        }
    }

    override fun close() {
        // compareAndSet lets the teardown run once; later calls return at once.
        if (!running.compareAndSet(true, false)) return
        runCatching { connection?.close() }
        connection = null
        runCatching { server.close() }
    }

    companion object {
        const val IAP_DATASTREAM_UUID = "E9459FD0-BCAD-4C45-820F-1E72447EF2F2"
        private const val READ_BUFFER_BYTES = 16 * 1024
        private const val ACCEPT_TIMEOUT_MS = 1_000
    }
}
