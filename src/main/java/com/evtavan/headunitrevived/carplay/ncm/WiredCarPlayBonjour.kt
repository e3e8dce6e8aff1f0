/*
 * Advertises this head unit over mDNS on one IPv6 link and, when a browse reports the phone's
 * control service, sends a single HTTP connect request to start a wired CarPlay session. The
 * companion start builds an instance and starts the mDNS transport. The transport's callback then
 * runs probeControlEndpoint on a background thread. Three atomic flags coordinate the threads:
 * closed stops new and pending probes, probing allows one probe thread at a time, and connected
 * blocks further probes once a 2xx reply arrives. close shuts the transport only on its first
 * call.
 */
package com.evtavan.headunitrevived.carplay.ncm

import com.evtavan.headunitrevived.carplay.wireless.CarPlayMdnsTransport
import com.evtavan.headunitrevived.utils.AppLog
import java.io.Closeable
import java.math.BigInteger
import java.net.Inet6Address
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.NetworkInterface
import java.net.Socket
import java.util.concurrent.atomic.AtomicBoolean

/**
 * Wired CarPlay over USB NCM: publishes _airplay._tcp, browses the iPhone's
 * _carplay-ctrl._tcp and opens the resolved IPv6 control endpoint directly.
 */
class WiredCarPlayBonjour private constructor(
    private val interfaceName: String,
    private val localAddress: Inet6Address,
    private val deviceIdentifier: String,
    pairingIdentifier: String,
    publicKey: ByteArray,
    port: Int
) : Closeable {
    /**
     * Set once by close, and checked by the mDNS callback and before each probe attempt.
     */
    private val closed = AtomicBoolean(false)
    /**
     * True while a probe thread runs. The compareAndSet in the callback keeps repeated
     * announcements from starting a second thread, and the probe's finally block clears the flag.
     */
    private val probing = AtomicBoolean(false)
    /**
     * Set only after a 2xx reply and never cleared here, so later announcements start no new
     * probes.
     */
    private val connected = AtomicBoolean(false)

    private val mdns = CarPlayMdnsTransport(
        interfaceName = interfaceName,
        localAddress = localAddress,
        servicePort = port,
        txt = linkedMapOf(
            "deviceid" to deviceIdentifier,
            "features" to "0x44540380,0x61",
            "flags" to "0x4",
            "model" to "Traffic Auto Wired Lab",
            "srcvers" to SOURCE_VERSION,
            "protovers" to "1.1",
            "pi" to pairingIdentifier,
            "pk" to publicKey.toHex()
        ),
        onCarPlayControl = { address, controlPort ->
            if (!closed.get() && !connected.get() && probing.compareAndSet(false, true)) {
                // The thread is a daemon, so a probe sleeping between retries does not keep the
                // process alive. The mDNS callback itself returns at once.
                Thread({ probeControlEndpoint(address, controlPort) }, "tm-carplay-wired-control-probe")
                    .apply { isDaemon = true }
                    .start()
            }
        },
        ipv6Only = true
    )

    /**
     * Starts advertising and browsing over mDNS.
     */
    fun start() {
        mdns.start()
        AppLog.i("CarPlay wired Bonjour started: interface=$interfaceName local=${localAddress.hostAddress}; advertising _airplay._tcp and browsing _carplay-ctrl._tcp")
    }

    private fun probeControlEndpoint(address: InetAddress, controlPort: Int) {
        try {
            val peer = scoped(address)
            // The scoped address text ends in a %zone suffix. It is cut off here because the Host
            // header wraps the bare address in brackets.
            val host = peer.hostAddress?.substringBefore('%')
            // The colon-separated hex identifier is sent in decimal, e.g. "00:00:00:00:01:0A"
            // becomes hex 10A, sent as "266".
            val carPlayDeviceId = BigInteger(deviceIdentifier.replace(":", ""), 16).toString()
            val request =
                "GET /ctrl-int/1/connect HTTP/1.1\r\n" +
                    "Host: [$host]:$controlPort\r\n" +
                    "User-Agent: AirPlay/$SOURCE_VERSION\r\n" +
                    "AirPlay-Receiver-Device-ID: $carPlayDeviceId\r\n" +
                    "Connection: close\r\n\r\n"
            // Retry every 1.5s for up to 7 attempts; only a 2xx status line
            // counts as an accepted connection.
            repeat(CONTROL_PROBE_ATTEMPTS) { attemptIndex ->
                if (closed.get() || connected.get()) return
                val error = runCatching {
                    Socket().use { socket ->
                        socket.soTimeout = CONTROL_TIMEOUT_MS
                        // Binding to the NCM interface's own address makes the connection leave
                        // from that link rather than by another route.
                        socket.bind(InetSocketAddress(localAddress, 0))
                        socket.connect(InetSocketAddress(peer, controlPort), CONTROL_TIMEOUT_MS)
                        socket.getOutputStream().apply {
                            write(request.toByteArray(Charsets.US_ASCII))
                            flush()
                        }
                        val buffer = ByteArray(MAX_CONTROL_RESPONSE_BYTES)
                        // Only one read is made, so the status line must arrive in the first chunk
                        // of at most 512 bytes.
                        val read = socket.getInputStream().read(buffer)
                        if (read <= 0) error("empty response")
                        val status = String(buffer, 0, read, Charsets.US_ASCII).substringBefore("\r\n")
                        if (" 2" !in status) error("control endpoint rejected request: $status")
                        connected.set(true)
                        AppLog.i("CarPlay wired Bonjour control accepted: $status peer=${peer.hostAddress}:$controlPort attempt=${attemptIndex + 1} interface=$interfaceName")
                    }
                }.exceptionOrNull() ?: return
                AppLog.w("CarPlay wired Bonjour control probe ${attemptIndex + 1}/$CONTROL_PROBE_ATTEMPTS failed: ${error.javaClass.simpleName}: ${error.message ?: "(no message)"}")
                Thread.sleep(CONTROL_RETRY_MS.toLong())
            }
        } catch (e: Exception) {
            // Reached when scoped rejects the address, when the interface has gone, or when the
            // sleep is interrupted. The probe then stops without retrying.
            AppLog.w("CarPlay wired Bonjour control probe aborted: ${e.javaClass.simpleName}: ${e.message ?: "(no message)"}")
        } finally {
            // Clearing the flag lets a later mDNS announcement start a new probe if this one ended
            // without success.
            probing.set(false)
        }
    }

    private fun scoped(address: InetAddress): Inet6Address {
        require(address is Inet6Address) { "Wired CarPlay control endpoint must use IPv6 over CDC-NCM" }
        // A link-local address with no scope id cannot be routed, so the NCM interface is attached
        // as its scope. Other addresses pass through unchanged.
        if (address.isLinkLocalAddress && address.scopeId == 0) {
            val network = NetworkInterface.getByName(interfaceName) ?:
                error("Wired CarPlay interface $interfaceName disappeared")
            return Inet6Address.getByAddress(null, address.address, network)
        }
        return address
    }

    override fun close() {
        // Only the first call closes the transport. A probe thread that is already running stops
        // at its next attempt check.
        if (!closed.compareAndSet(false, true)) return
        mdns.close()
        AppLog.i("CarPlay wired Bonjour stopped")
    }

    /**
     * Each byte is masked to 0..255 and written as two lowercase hex digits, e.g. bytes 0x0A and
     * 0xFF give "0aff".
     */
    private fun ByteArray.toHex(): String = joinToString(separator = "") { "%02x".format(it.toInt() and 0xff) }

    companion object {
        private const val SOURCE_VERSION = "950.7.1"
        private const val MAX_CONTROL_RESPONSE_BYTES = 512
        private const val CONTROL_TIMEOUT_MS = 3_000
        private const val CONTROL_PROBE_ATTEMPTS = 7
        private const val CONTROL_RETRY_MS = 1_500L

        /**
         * Returns an instance whose mDNS transport has already started. The caller must close it
         * to stop advertising and probing.
         */
        fun start(
            interfaceName: String,
            localAddress: Inet6Address,
            deviceIdentifier: String,
            pairingIdentifier: String,
            publicKey: ByteArray,
            port: Int
        ): WiredCarPlayBonjour {
            return WiredCarPlayBonjour(
                interfaceName,
                localAddress,
                deviceIdentifier,
                pairingIdentifier,
                publicKey,
                port
            ).also { it.start() }
        }
    }
}
