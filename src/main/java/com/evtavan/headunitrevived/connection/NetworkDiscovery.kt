package com.evtavan.headunitrevived.connection

import com.evtavan.headunitrevived.utils.AppLog
import java.net.Inet4Address
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.NetworkInterface
import java.net.Socket
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.concurrent.thread

/**
 * Finds phones on the local network (Wi-Fi mode 1): every host of this unit's /24 networks that
 * accepts a connection on the Android Auto port.
 */
internal class NetworkDiscovery(
    private val port: Int = 5277,
    private val onPhoneFound: (InetAddress) -> Unit,
    private val onScanFinished: () -> Unit
) {
    private val running = AtomicBoolean(false)

    fun startScan() {
        if (!running.compareAndSet(false, true)) return
        thread(isDaemon = true, name = "NetworkDiscovery") {
            try {
                localNetworks().forEach { base ->
                    (1..254).forEach { host ->
                        if (!running.get()) return@thread
                        val address = InetAddress.getByAddress(base.copyOf().also { it[3] = host.toByte() })
                        val open = runCatching { Socket().use { it.connect(InetSocketAddress(address, port), 150) } }.isSuccess
                        if (open) onPhoneFound(address)
                    }
                }
            } finally {
                if (running.getAndSet(false)) onScanFinished()
            }
        }
    }

    fun stop() {
        running.set(false)
    }

    private fun localNetworks(): List<ByteArray> = runCatching {
        NetworkInterface.getNetworkInterfaces().toList().filter { it.isUp && !it.isLoopback }
            .flatMap { it.inetAddresses.toList() }.filterIsInstance<Inet4Address>().map { it.address }
    }.getOrElse {
        AppLog.w("NetworkDiscovery: interfaces unavailable: ${it.message}")
        emptyList()
    }
}
