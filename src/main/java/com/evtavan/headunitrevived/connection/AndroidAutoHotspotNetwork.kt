/*
 * Starts an Android local-only Wi-Fi hotspot and finds the SSID, passphrase, IPv4 address, BSSID
 * and interface name a client needs to join it. The companion's start first waits for the Wi-Fi
 * radio and snapshots existing IPv4 addresses. It then blocks on a latch until the hotspot
 * callback, delivered on the main looper, reports a result. Next it reads the credentials from the
 * reservation and polls network interfaces for the hotspot's new address. Because start blocks,
 * calling it on the main thread would keep the callback from running until the timeout. The
 * returned object owns the reservation until close.
 */
package com.evtavan.headunitrevived.connection

import android.content.Context
import android.net.wifi.WifiManager
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import com.evtavan.headunitrevived.utils.AppLog
import java.io.Closeable
import java.net.Inet4Address
import java.net.NetworkInterface
import java.util.Collections
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicReference

/**
 * Built only by start, which hands over a reservation that is already running; after that the
 * instance is its sole owner.
 */
internal class AndroidAutoHotspotNetwork private constructor(
    private val reservation: WifiManager.LocalOnlyHotspotReservation,
    val ssid: String,
    val passphrase: String,
    val hostAddress: String,
    val bssid: String,
    val interfaceName: String
) : Closeable {
    override fun close() {
        // Errors from closing are swallowed, so the release is still logged and close never
        // throws.
        runCatching { reservation.close() }
        AppLog.i("NativeAA SoftAP: local-only hotspot released")
    }

    companion object {
        /**
         * Upper bound for the latch wait on the hotspot callback; the other limits bound address
         * polling, radio readiness and a fixed settling pause.
         */
        private const val START_TIMEOUT_SECONDS = 20L
        private const val ADDRESS_TIMEOUT_MS = 8_000L
        private const val WIFI_READY_TIMEOUT_MS = 12_000L
        private const val WIFI_SETTLE_MS = 1_000L

        fun start(context: Context): AndroidAutoHotspotNetwork {
            check(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                "Native Android Auto SoftAP requires Android 8 or newer"
            }
            val appContext = context.applicationContext
            val wifiManager = appContext.getSystemService(Context.WIFI_SERVICE) as WifiManager
            prepareWifiRadio(wifiManager)
            val previousAddresses = ipv4Addresses()
            val startedReservation = AtomicReference<WifiManager.LocalOnlyHotspotReservation>()
            val startFailure = AtomicReference<String>()
            // Once set, any reservation that arrives later is closed at once instead of leaking.
            // This covers a late onStarted after a timeout or a thrown start call.
            val startupAbandoned = AtomicBoolean(false)
            // The count is one, so the first callback releases the wait and any later countDown
            // has no effect.
            val startupFinished = CountDownLatch(1)

            val callback = object : WifiManager.LocalOnlyHotspotCallback() {
                override fun onStarted(reservation: WifiManager.LocalOnlyHotspotReservation) {
                    if (startupAbandoned.get()) {
                        runCatching { reservation.close() }
                    } else {
                        startedReservation.set(reservation)
                    }
                    startupFinished.countDown()
                }

                override fun onStopped() {
                    // compareAndSet keeps a reason recorded earlier, while onFailed overwrites
                    // whatever is stored.
                    startFailure.compareAndSet(null, "local-only hotspot stopped during startup")
                    startupFinished.countDown()
                }

                override fun onFailed(reason: Int) {
                    startFailure.set("local-only hotspot failed reason=$reason")
                    startupFinished.countDown()
                }
            }

            AppLog.i("NativeAA SoftAP: requesting local-only hotspot")
            try {
                wifiManager.startLocalOnlyHotspot(callback, Handler(Looper.getMainLooper()))
            } catch (error: Throwable) {
                startupAbandoned.set(true)
                // getAndSet(null) ensures only one party takes the reservation, so it is closed at
                // most once here.
                startedReservation.getAndSet(null)?.let { runCatching { it.close() } }
                throw error
            }
            if (!startupFinished.await(START_TIMEOUT_SECONDS, TimeUnit.SECONDS)) {
                startupAbandoned.set(true)
                startedReservation.getAndSet(null)?.let { runCatching { it.close() } }
                error("NativeAA SoftAP startup timed out")
            }
            // With no reservation, the error carries the callback's failure reason or the generic
            // message.
            val reservation = startedReservation.getAndSet(null)
                ?: error(startFailure.get() ?: "NativeAA SoftAP did not start")
            // Marks startup done so a later onStarted closes its reservation rather than storing
            // it.
            startupAbandoned.set(true)

            return try {
                // From Android 11 the SoftAP configuration is read. On older versions, the
                // deprecated WifiConfiguration must be present or startup fails.
                val softAp = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) reservation.softApConfiguration else null
                @Suppress("DEPRECATION")
                val configuration = if (softAp == null) {
                    checkNotNull(reservation.wifiConfiguration) { "NativeAA SoftAP credentials are unavailable" }
                } else {
                    null
                }
                val endpoint = waitForEndpoint(previousAddresses)
                // A reported BSSID equal to this fixed value is ignored, and the endpoint
                // interface's MAC is used instead.
                val bssid = (softAp?.bssid?.toString() ?: configuration?.BSSID)?.takeUnless { it == "02:00:00:00:00:00" }
                    ?: endpoint.hardwareAddress
                    ?: error("NativeAA SoftAP BSSID is unavailable")
                @Suppress("DEPRECATION")
                val ssid = checkNotNull(softAp?.ssid ?: configuration?.SSID) { "NativeAA SoftAP SSID is unavailable" }
                val passphrase = checkNotNull(softAp?.passphrase ?: configuration?.preSharedKey) { "NativeAA SoftAP passphrase is unavailable" }

                AppLog.i(
                    "NativeAA SoftAP ready: ssid=$ssid interface=${endpoint.name} " +
                        "address=${endpoint.address} bssid=$bssid"
                )
                AndroidAutoHotspotNetwork(
                    reservation = reservation,
                    ssid = ssid,
                    passphrase = passphrase,
                    hostAddress = endpoint.address,
                    bssid = bssid,
                    interfaceName = endpoint.name
                )
            } catch (error: Throwable) {
                // Any failure after the reservation is taken, including the checkNotNull calls,
                // releases the hotspot before rethrowing.
                runCatching { reservation.close() }
                throw error
            }
        }

        private fun prepareWifiRadio(wifiManager: WifiManager) {
            // Only below Android 10 does the code try to switch Wi-Fi on itself; on newer versions
            // it just waits, so Wi-Fi must become enabled some other way within the timeout.
            if (wifiManager.wifiState != WifiManager.WIFI_STATE_ENABLED &&
                Build.VERSION.SDK_INT < Build.VERSION_CODES.Q
            ) {
                @Suppress("DEPRECATION")
                runCatching { wifiManager.isWifiEnabled = true }
            }

            // Polls every 100 ms for up to 12 s, then fails if the radio is still not enabled.
            val deadline = SystemClock.elapsedRealtime() + WIFI_READY_TIMEOUT_MS
            while (wifiManager.wifiState != WifiManager.WIFI_STATE_ENABLED &&
                SystemClock.elapsedRealtime() < deadline
            ) {
                SystemClock.sleep(100)
            }
            check(wifiManager.wifiState == WifiManager.WIFI_STATE_ENABLED) {
                "Wi-Fi radio did not become ready for NativeAA SoftAP"
            }
            // Let Wi-Fi state transitions settle before Android starts
            // the local-only hotspot interface.
            SystemClock.sleep(WIFI_SETTLE_MS)
        }

        private fun waitForEndpoint(previousAddresses: Set<String>): Endpoint {
            val deadline = SystemClock.elapsedRealtime() + ADDRESS_TIMEOUT_MS
            do {
                // Each interface contributes one candidate per non-loopback, non-link-local IPv4
                // address. A MAC is attached only when it has exactly six bytes and is not the
                // rejected fixed value, formatted as lowercase hex pairs.
                val candidates = networkInterfaces().flatMap { networkInterface ->
                    val macAddress = runCatching { networkInterface.hardwareAddress }.getOrNull()
                        ?.takeIf { it.size == 6 }
                        ?.joinToString(":") { "%02x".format(it.toInt() and 0xff) }
                        ?.takeIf { it != "02:00:00:00:00:00" }
                    Collections.list(networkInterface.inetAddresses)
                        .filterIsInstance<Inet4Address>()
                        .filter { !it.isLoopbackAddress && !it.isLinkLocalAddress }
                        .map { address -> Endpoint(networkInterface.name, address.hostAddress.orEmpty(), macAddress) }
                }
                val endpoint = candidates
                    .sortedWith(
                        compareBy<Endpoint> {
                            when {
                                it.name.startsWith("ap") -> 0
                                it.name.startsWith("swlan") -> 1
                                it.name.startsWith("wlan") -> 2
                                else -> 3
                            }
                        }.thenBy { if (it.address in previousAddresses) 1 else 0 }
                    )
                    .firstOrNull {
                        (it.name.startsWith("ap") || it.name.startsWith("swlan")) &&
                            !(it.address in previousAddresses && !it.address.startsWith("192.168."))
                    }
                if (endpoint != null) return endpoint
                SystemClock.sleep(100)
            } while (SystemClock.elapsedRealtime() < deadline)

            // The message lists every interface with all its addresses, IPv6 included, to show
            // what existed when the wait ran out.
            val diagnostic = networkInterfaces().joinToString { network ->
                "${network.name}=${Collections.list(network.inetAddresses).joinToString { it.hostAddress }}"
            }
            error("NativeAA SoftAP has no IPv4 endpoint; interfaces=$diagnostic")
        }

        private fun ipv4Addresses(): Set<String> {
            // Snapshot taken before the hotspot starts, used to tell its new address apart from
            // addresses that were already present.
            return networkInterfaces().flatMap { Collections.list(it.inetAddresses) }
                .filterIsInstance<Inet4Address>()
                .mapNotNull { it.hostAddress }
                .toSet()
        }

        private fun networkInterfaces(): List<NetworkInterface> {
            // Any failure while enumerating yields an empty list, so callers see no interfaces
            // instead of an exception.
            return runCatching { Collections.list(NetworkInterface.getNetworkInterfaces()) }
                .getOrDefault(emptyList())
        }

        /**
         * Candidate hotspot address; hardwareAddress is null when the MAC was unreadable, not six
         * bytes, or the rejected fixed value.
         */
        private data class Endpoint(
            val name: String,
            val address: String,
            val hardwareAddress: String?
        )
    }
}
