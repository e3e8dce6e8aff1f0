/*
 * Advertises this device over raw mDNS on one network interface and holds a Wi-Fi multicast lock
 * for as long as the object lives. When the mDNS transport reports a CarPlay control endpoint, a
 * background thread sends an HTTP GET to its connect path and retries on failure. Three atomic
 * flags tie the pieces together: closed stops all work, connected stops further probes after a
 * reply, and probing lets only one probe thread run at a time. Callers should use the companion
 * start, which builds and starts the object and closes it if starting fails.
 */
package com.evtavan.headunitrevived.carplay.wireless

import android.content.Context
import android.net.wifi.WifiManager
import com.evtavan.headunitrevived.utils.AppLog
import java.io.Closeable
import java.math.BigInteger
import java.net.Inet6Address
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.NetworkInterface
import java.net.Socket
import java.util.concurrent.atomic.AtomicBoolean

class WirelessCarPlayBonjour private constructor(
    context: Context,
    private val interfaceName: String,
    private val localAddress: InetAddress,
    private val deviceIdentifier: String,
    pairingIdentifier: String,
    publicKey: ByteArray,
    port: Int,
) : Closeable {
    private val appContext = context.applicationContext
    private val wifi = appContext.getSystemService(Context.WIFI_SERVICE) as WifiManager
    private val closed = AtomicBoolean(false)
    private val probing = AtomicBoolean(false)
    private val connected = AtomicBoolean(false)
    /**
     * The lock is not reference-counted, so one release frees it however many acquires happened.
     * It is acquired here at construction and released in close or in the failure path below.
     */
    private val multicastLock = wifi.createMulticastLock("tm-auto-carplay-mdns").apply {
        setReferenceCounted(false)
        acquire()
    }
    private val mdns = try {
        CarPlayMdnsTransport(
            interfaceName = interfaceName,
            localAddress = localAddress,
            servicePort = port,
            txt = linkedMapOf(
                "deviceid" to deviceIdentifier,
                "features" to "0x44540380,0x61",
                "flags" to "0x4",
                "model" to "Traffic Auto",
                "srcvers" to SOURCE_VERSION,
                "protovers" to "1.1",
                "pi" to pairingIdentifier,
                "pk" to publicKey.toHex(),
            ),
            onCarPlayControl = ::resolveControl,
        )
    } catch (error: Throwable) {
        // If the transport cannot be built, the caller never gets an object to close, so the lock
        // taken above must be released here.
        runCatching { multicastLock.release() }
        throw error
    }

    fun start() {
        mdns.start()
        AppLog.i("CarPlay Bonjour: raw mDNS bound to $interfaceName; publishing AirPlay and browsing CarPlay control")
    }

    /**
     * This is the transport's resolution callback. compareAndSet lets at most one probe thread
     * exist, and resolutions are ignored after close or after a connect succeeded.
     */
    private fun resolveControl(host: InetAddress, port: Int) {
        if (closed.get() || connected.get() || !probing.compareAndSet(false, true)) return
        Thread({ probe(host, port) }, "tm-carplay-connect-probe").start()
    }

    private fun probe(resolved: InetAddress, resolvedPort: Int) {
        try {
            val host = scoped(resolved)
            // IPv6 hosts are bracketed and lose their zone suffix. For example, fe80::1%wlan0 on
            // port 7000 becomes "[fe80::1]:7000".
            val hostHeader = if (host is Inet6Address) {
                "[${host.hostAddress?.substringBefore('%')}]:$resolvedPort"
            } else "${host.hostAddress}:$resolvedPort"
            // Turns the colon-separated hex identifier into a decimal string. For example,
            // "00:00:00:00:01:0a" becomes "266".
            val did = BigInteger(deviceIdentifier.replace(":", ""), 16).toString()
            val request = buildString {
                append("GET /ctrl-int/1/connect HTTP/1.1\r\n")
                append("Host: $hostHeader\r\n")
                append("User-Agent: AirPlay/$SOURCE_VERSION\r\n")
                append("AirPlay-Receiver-Device-ID: $did\r\n")
                append("Connection: close\r\n\r\n")
            }.toByteArray(Charsets.US_ASCII)
            // Makes up to 7 attempts, each with 3 s connect and read timeouts, and sleeps 1.5 s
            // after each failure.
            repeat(7) { attempt ->
                if (closed.get() || connected.get()) return
                runCatching {
                    Socket().use { socket ->
                        socket.soTimeout = 3000
                        // Binds to the interface's own address only when its family matches the
                        // target's. Otherwise the OS chooses the source address.
                        if (host is Inet6Address == localAddress is Inet6Address) {
                            socket.bind(InetSocketAddress(localAddress, 0))
                        }
                        socket.connect(InetSocketAddress(host, resolvedPort), 3000)
                        socket.getOutputStream().write(request)
                        socket.getOutputStream().flush()
                        val response = ByteArray(256)
                        val read = socket.getInputStream().read(response)
                        // Any non-empty reply counts as success whatever its status code; the
                        // status line is only logged.
                        check(read > 0) { "empty response" }
                        val statusLine = String(response, 0, read, Charsets.US_ASCII).substringBefore("\r\n")
                        AppLog.i("CarPlay Bonjour: /ctrl-int/1/connect -> $statusLine via $interfaceName (attempt ${attempt + 1})")
                        connected.set(true)
                    }
                }.onSuccess {
                    // onSuccess is inline, so this return leaves probe itself. The finally block
                    // still runs.
                    return
                }.onFailure { error ->
                    AppLog.w("CarPlay Bonjour: control probe ${attempt + 1}/7 failed: ${error.message ?: error.javaClass.simpleName}")
                }
                Thread.sleep(1500)
            }
        } finally {
            // Clearing the flag lets a later resolution start a fresh probe once this one has
            // given up or finished.
            probing.set(false)
        }
    }

    private fun scoped(address: InetAddress): InetAddress {
        // Only a link-local IPv6 address with no scope gets one, taken from the named interface.
        // If the interface is missing, the address is returned unscoped.
        if (address !is Inet6Address || !address.isLinkLocalAddress || address.scopeId != 0) return address
        val scope = NetworkInterface.getByName(interfaceName) ?: return address
        return Inet6Address.getByAddress(null, address.address, scope)
    }

    override fun close() {
        // Makes close idempotent, and it also stops pending probe retries at their next check.
        if (!closed.compareAndSet(false, true)) return
        mdns.close()
        runCatching { multicastLock.release() }
        AppLog.i("CarPlay Bonjour: stopped")
    }

    /**
     * Masks each byte to unsigned so that -1 becomes "ff" rather than a negative value.
     */
    private fun ByteArray.toHex(): String = joinToString("") { "%02x".format(it.toInt() and 0xFF) }

    companion object {
        private const val SOURCE_VERSION = "950.7.1"

        fun start(
            context: Context,
            interfaceName: String,
            localAddress: InetAddress,
            deviceIdentifier: String,
            pairingIdentifier: String,
            publicKey: ByteArray,
            port: Int,
        ): WirelessCarPlayBonjour {
            val created = WirelessCarPlayBonjour(
                context,
                interfaceName,
                localAddress,
                deviceIdentifier,
                pairingIdentifier,
                publicKey,
                port,
            )
            return try {
                created.start()
                created
            } catch (error: Throwable) {
                created.close()
                throw error
            }
        }
    }
}
