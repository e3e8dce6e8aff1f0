/*
 * Brings up an Android local-only hotspot for wireless CarPlay and collects what must be
 * advertised about it: SSID, passphrase, channel, security type, local interface address and a
 * device identifier. start runs a blocking sequence in a fixed order: wait for the Wi-Fi radio to
 * be enabled and stable, snapshot existing interface addresses, request the hotspot and wait on a
 * latch for its callback, read credentials from the reservation, find the new interface by
 * comparing its addresses with the snapshot, then probe for the live radio channel. The resulting
 * object owns the reservation, and close releases it. Every failure after the reservation is
 * obtained closes it before rethrowing.
 */
package com.evtavan.headunitrevived.carplay.wireless

import android.content.Context
import android.net.wifi.ScanResult
import android.net.wifi.SoftApConfiguration
import android.net.wifi.WifiManager
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.provider.Settings
import com.evtavan.headunitrevived.carplay.net.CarPlayNativeNetwork
import com.evtavan.headunitrevived.utils.AppLog
import java.io.Closeable
import java.net.Inet4Address
import java.net.Inet6Address
import java.net.InetAddress
import java.net.NetworkInterface
import java.security.MessageDigest
import java.util.Collections
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicReference

/**
 * Holds the values resolved by start; the constructor is private, so instances come only from
 * start and wrap a reservation that was obtained and not yet released. channel may be a configured
 * fallback rather than the observed radio channel when probing timed out, and deviceIdentifier is
 * the AP BSSID when one was found, otherwise a hash-derived MAC-style string.
 */
class WirelessCarPlayNetwork private constructor(
    private val reservation: WifiManager.LocalOnlyHotspotReservation,
    val ssid: String,
    val passphrase: String,
    val channel: Int,
    val securityType: Int,
    val interfaceName: String,
    val localAddress: InetAddress,
    val deviceIdentifier: String
) : Closeable {
    /**
     * Release failures are swallowed so close never throws; the log line is written even if the
     * release threw.
     */
    override fun close() {
        runCatching { reservation.close() }
        AppLog.i("CarPlay wireless: local-only hotspot released")
    }

    companion object {
        /**
         * Upper bound on waiting for any hotspot callback after the request.
         */
        private const val START_TIMEOUT_SECONDS = 20L
        /**
         * waitForHotspotInterface polls for up to ADDRESS_TIMEOUT_MS overall, but after
         * IPV6_ADDRESS_GRACE_MS it settles for an IPv4 address if no IPv6 link-local one has
         * appeared.
         */
        private const val ADDRESS_TIMEOUT_MS = 10_000L
        private const val IPV6_ADDRESS_GRACE_MS = 2_500L
        /**
         * Channel probe budget is CHANNEL_TIMEOUT_MS normally and LEGACY_CHANNEL_TIMEOUT_MS on
         * Android 9 and older, checked every CHANNEL_POLL_MS.
         */
        private const val CHANNEL_TIMEOUT_MS = 3_000L
        private const val LEGACY_CHANNEL_TIMEOUT_MS = 1_200L
        private const val CHANNEL_POLL_MS = 100L
        /**
         * Radio preparation can block for up to WIFI_ENABLE_TIMEOUT_MS plus WIFI_STABILITY_MS,
         * about 16.5 seconds.
         */
        private const val WIFI_ENABLE_TIMEOUT_MS = 15_000L
        private const val WIFI_STABILITY_MS = 1_500L
        private const val WIFI_STATE_POLL_MS = 100L

        /**
         * Blocks the calling thread through the radio, hotspot and channel waits, so it must run
         * off the main thread: the hotspot callback is posted to the main looper, and awaiting the
         * latch there would hold it off until the 20-second timeout. Throws IllegalStateException
         * below Android 8, when Wi-Fi does not come up, when the hotspot fails, stops or times
         * out, or when no usable address appears.
         */
        fun start(context: Context): WirelessCarPlayNetwork {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
                throw IllegalStateException("Wireless CarPlay requires Android 8 or newer")
            }

            val wifiManager = context.applicationContext.getSystemService(Context.WIFI_SERVICE) as WifiManager
            prepareWifiRadio(wifiManager)
            // Snapshot taken before the hotspot exists, so addresses that appear afterward can be
            // attributed to the hotspot interface.
            val existingAddresses = interfaceAddresses()
            val latch = CountDownLatch(1)
            val reservationRef = AtomicReference<WifiManager.LocalOnlyHotspotReservation?>()
            // Set once start stops waiting for the callback; a reservation delivered after that
            // must be closed by the callback itself, since nothing else will own it.
            val callbackAbandoned = AtomicBoolean(false)
            val failureRef = AtomicReference<String?>()
            // Each callback counts the latch down; whichever arrives first decides the outcome,
            // and later ones find no waiter.
            val callback = object : WifiManager.LocalOnlyHotspotCallback() {
                override fun onStarted(reservation: WifiManager.LocalOnlyHotspotReservation) {
                    if (callbackAbandoned.get()) {
                        runCatching { reservation.close() }
                    } else {
                        reservationRef.set(reservation)
                        // Re-check after publishing: if start abandoned the request between the
                        // first check and the set, either start's getAndSet or this compareAndSet
                        // takes the reservation, so only one side closes it.
                        if (callbackAbandoned.get() && reservationRef.compareAndSet(reservation, null)) {
                            runCatching { reservation.close() }
                        }
                    }
                    latch.countDown()
                }

                override fun onStopped() {
                    // compareAndSet keeps an earlier failure message, whereas onFailed overwrites
                    // it.
                    failureRef.compareAndSet(null, "Local-only hotspot stopped before CarPlay started")
                    latch.countDown()
                }

                override fun onFailed(reason: Int) {
                    failureRef.set("Unable to start the CarPlay hotspot (reason=$reason)")
                    latch.countDown()
                }
            }

            AppLog.i("CarPlay wireless: requesting a concurrent local-only hotspot")
            try {
                wifiManager.startLocalOnlyHotspot(callback, Handler(Looper.getMainLooper()))
            } catch (error: Throwable) {
                abandonPendingHotspot(callbackAbandoned, reservationRef)
                throw error
            }
            // An interrupt while waiting also abandons the request, so a late reservation is not
            // left open.
            val started = try {
                latch.await(START_TIMEOUT_SECONDS, TimeUnit.SECONDS)
            } catch (error: Throwable) {
                abandonPendingHotspot(callbackAbandoned, reservationRef)
                throw error
            }
            if (!started) {
                abandonPendingHotspot(callbackAbandoned, reservationRef)
                throw IllegalStateException("Timed out while starting the CarPlay hotspot")
            }
            // Taking the reservation out of the ref and then marking the request abandoned means
            // any onStarted arriving from now on closes its own reservation, and the second
            // getAndSet closes one that slipped in between the two steps.
            val reservation = reservationRef.getAndSet(null)
            callbackAbandoned.set(true)
            reservationRef.getAndSet(null)?.let { runCatching { it.close() } }
            // A null here means onStopped or onFailed fired first; its message is reported, or a
            // generic one if none was recorded.
            if (reservation == null) {
                throw IllegalStateException(failureRef.get() ?: "CarPlay hotspot did not start")
            }

            // From here the reservation is live, so every failure path closes it before
            // rethrowing.
            try {
                val credentials = credentials(reservation)
                val endpoint = waitForHotspotInterface(existingAddresses)
                // BSSID sources in order: the reservation's configuration, the interface MAC, then
                // a MAC rebuilt from an EUI-64 IPv6 link-local address; the first two reject the
                // 02:00:00:00:00:00 value.
                val apBssid = credentials.bssid
                    ?: endpoint.hardwareAddress?.let(::asUsableMacAddress)
                    ?: endpoint.eui64Address?.let(::macFromEui64)
                val liveChannel = waitForLiveChannel(
                    wifiManager = wifiManager,
                    interfaceName = endpoint.name,
                    hotspotSsid = credentials.ssid,
                    hotspotBssid = apBssid
                )
                // Only the channel is replaced; when probing found nothing, the configured or
                // band-default channel from credentials is advertised unchanged.
                val advertised = credentials.copy(channel = liveChannel?.channel ?: credentials.channel)
                if (liveChannel == null) {
                    AppLog.w(
                        "CarPlay wireless: actual SoftAP channel remained unavailable after " +
                            "${liveChannelTimeoutMs()}ms; advertising fallback channel=${advertised.channel}. " +
                            "Android may choose a different ACS channel"
                    )
                } else {
                    AppLog.i(
                        "CarPlay wireless: actual SoftAP channel resolved from ${liveChannel.source}: " +
                            "frequency=${liveChannel.frequencyMhz}MHz channel=${liveChannel.channel}; " +
                            "configuredFallback=${credentials.channel}"
                    )
                }
                // Without any BSSID, a MAC-style string derived from ANDROID_ID is used instead.
                val identifier = apBssid ?: stableLocalIdentifier(context)
                AppLog.i(
                    "CarPlay wireless hotspot ready: ssid=${advertised.ssid} channel=${advertised.channel} " +
                        "interface=${endpoint.name} address=${endpoint.address.hostAddress}; " +
                        "Internet remains on the STA network"
                )
                return WirelessCarPlayNetwork(
                    reservation = reservation,
                    ssid = advertised.ssid,
                    passphrase = advertised.passphrase,
                    channel = advertised.channel,
                    securityType = advertised.securityType,
                    interfaceName = endpoint.name,
                    localAddress = endpoint.address,
                    deviceIdentifier = identifier
                )
            } catch (error: Throwable) {
                reservation.close()
                throw error
            }
        }

        /**
         * Marks the request abandoned before draining the ref, which pairs with the re-check in
         * onStarted so a reservation arriving concurrently is still closed.
         */
        private fun abandonPendingHotspot(
            callbackAbandoned: AtomicBoolean,
            reservationRef: AtomicReference<WifiManager.LocalOnlyHotspotReservation?>
        ) {
            callbackAbandoned.set(true)
            reservationRef.getAndSet(null)?.let { runCatching { it.close() } }
        }

        /**
         * Waits until Wi-Fi reports enabled, polling every 100 ms for up to 15 seconds, then
         * sleeps 1.5 seconds and requires it to still be enabled; either check failing throws.
         */
        private fun prepareWifiRadio(wifiManager: WifiManager) {
            if (wifiManager.wifiState != WifiManager.WIFI_STATE_ENABLED) {
                AppLog.i(
                    "CarPlay wireless: Wi-Fi radio is not ready (state=${wifiManager.wifiState}); " +
                        "enabling it before LocalOnlyHotspot"
                )
                // On Android 10 and newer no enable request is made; the method only waits for the
                // state to become enabled.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
                    runCatching { wifiManager.setWifiEnabled(true) }
                        .onFailure { AppLog.w("CarPlay wireless: Wi-Fi enable request failed: ${it.message}") }
                }
            }
            val deadline = SystemClock.elapsedRealtime() + WIFI_ENABLE_TIMEOUT_MS
            while (
                wifiManager.wifiState != WifiManager.WIFI_STATE_ENABLED &&
                SystemClock.elapsedRealtime() < deadline
            ) {
                SystemClock.sleep(WIFI_STATE_POLL_MS)
            }
            if (wifiManager.wifiState != WifiManager.WIFI_STATE_ENABLED) {
                throw IllegalStateException("Wi-Fi did not become ready before starting wireless CarPlay")
            }

            // Let the radio settle and verify it stayed enabled before requesting the hotspot.
            SystemClock.sleep(WIFI_STABILITY_MS)
            if (wifiManager.wifiState != WifiManager.WIFI_STATE_ENABLED) {
                throw IllegalStateException("Wi-Fi changed state while preparing wireless CarPlay")
            }
            AppLog.i("CarPlay wireless: Wi-Fi radio settled before LocalOnlyHotspot")
        }

        /**
         * Uses SoftApConfiguration on Android 11 and newer and the deprecated WifiConfiguration
         * before that. Channel and band are read by reflection and become 0 if the accessor is
         * missing or throws.
         */
        private fun credentials(reservation: WifiManager.LocalOnlyHotspotReservation): Credentials {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                val config = reservation.softApConfiguration
                val ssid = config.ssid ?: throw IllegalStateException("CarPlay hotspot has no SSID")
                val passphrase = config.passphrase ?: throw IllegalStateException("CarPlay hotspot has no passphrase")
                val configuredChannel = runCatching {
                    val method = config.javaClass.getMethod("getChannel")
                    (method.invoke(config) as? Int) ?: 0
                }.getOrDefault(0)
                val configuredBand = runCatching {
                    val method = config.javaClass.getMethod("getBand")
                    (method.invoke(config) as? Int) ?: 0
                }.getOrDefault(0)
                // A channel outside 1..196 counts as unset and is replaced by a band default:
                // channel 0 with band 2 gives 149, with band 1 gives 6.
                val channel = configuredChannel.takeIf { it in 1..196 }
                    ?: if (configuredBand and 2 != 0) 149 else 6
                // Maps WPA3 transition to 3, WPA3 SAE to 4 and every other security type to 2.
                val securityType = when (config.securityType) {
                    SoftApConfiguration.SECURITY_TYPE_WPA3_SAE_TRANSITION -> 3
                    SoftApConfiguration.SECURITY_TYPE_WPA3_SAE -> 4
                    else -> 2
                }
                if (configuredChannel !in 1..196) {
                    AppLog.w(
                        "CarPlay wireless: SoftAP configuration uses ACS; provisional channel=$channel " +
                            "until the live radio channel is observed"
                    )
                } else if (channel <= 14) {
                    AppLog.w("CarPlay wireless: Android configured 2.4GHz channel $channel; 5GHz is preferred for projection stability")
                }
                return Credentials(
                    ssid = ssid,
                    passphrase = passphrase,
                    channel = channel,
                    securityType = securityType,
                    bssid = config.bssid?.toString()?.takeUnless {
                        // This value is treated as no BSSID so a later source can supply one.
                        it == "02:00:00:00:00:00"
                    }
                )
            }

            @Suppress("DEPRECATION")
            val config = reservation.wifiConfiguration
                ?: throw IllegalStateException("CarPlay hotspot credentials are unavailable")
            val configuredChannel = runCatching { config.javaClass.getField("apChannel").getInt(config) }
                .getOrDefault(0)
            val configuredBand = runCatching { config.javaClass.getField("apBand").getInt(config) }
                .getOrDefault(0)
            // Here only band value 1 selects 149, unlike the bit test on the newer path: band 2
            // yields 6 on this path.
            val channel = configuredChannel.takeIf { it in 1..196 }
                ?: if (configuredBand == 1) 149 else 6
            // Security type is always 2 on this path.
            return Credentials(
                ssid = config.SSID ?: throw IllegalStateException("CarPlay hotspot has no SSID"),
                passphrase = config.preSharedKey ?: throw IllegalStateException("CarPlay hotspot has no passphrase"),
                channel = channel,
                securityType = 2,
                bssid = config.BSSID?.takeUnless { it == "02:00:00:00:00:00" }
            )
        }

        /**
         * Hashes ANDROID_ID with SHA-256 and keeps the first six bytes, so the same device yields
         * the same identifier across runs.
         */
        private fun stableLocalIdentifier(context: Context): String {
            val androidId = Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID).orEmpty()
            val digest = MessageDigest.getInstance("SHA-256").digest(androidId.toByteArray())
            val mac = digest.copyOf(6)
            // Sets the locally administered bit and clears the multicast bit of the first byte:
            // 0x01 becomes 0x02, 0xAC becomes 0xAE.
            mac[0] = ((mac[0].toInt() or 0x02) and 0xFE).toByte()
            return mac.joinToString(":") { "%02x".format(it.toInt() and 0xFF) }.also {
                AppLog.w("CarPlay wireless: using stable local BSSID $it")
            }
        }

        /**
         * Reverses the EUI-64 construction by dropping the FF FE middle bytes and flipping bit
         * 0x02 of the first byte back. For fe80::211:22ff:fe33:4455, bytes 8 to 15 are 02 11 22 ff
         * fe 33 44 55, giving 00:11:22:33:44:55.
         */
        private fun macFromEui64(address: Inet6Address): String? {
            val bytes = address.address
            if (bytes.size != 16 || bytes[11] != 0xFF.toByte() || bytes[12] != 0xFE.toByte()) return null
            val mac = byteArrayOf(
                (bytes[8].toInt() xor 0x02).toByte(),
                bytes[9],
                bytes[10],
                bytes[13],
                bytes[14],
                bytes[15]
            )
            return mac.joinToString(":") { "%02x".format(it.toInt() and 0xFF) }.also {
                AppLog.i("CarPlay wireless: derived AP BSSID $it from IPv6 EUI-64")
            }
        }

        /**
         * Returns null for anything other than six bytes, for all zeros, and for
         * 02:00:00:00:00:00.
         */
        private fun asUsableMacAddress(bytes: ByteArray): String? {
            if (bytes.size != 6 || bytes.all { it == 0.toByte() }) return null
            return bytes.joinToString(":") { "%02x".format(it.toInt() and 0xFF) }
                .takeUnless { it == "02:00:00:00:00:00" }
        }

        /**
         * Polls all interfaces every 200 ms for an address missing from the pre-hotspot snapshot,
         * or any address on an interface whose name starts with ap or swlan. Only IPv4 and
         * link-local addresses count, and loopback is skipped.
         */
        private fun waitForHotspotInterface(existingAddresses: Set<String>): Endpoint {
            val startedAt = System.currentTimeMillis()
            val deadline = startedAt + ADDRESS_TIMEOUT_MS
            val ipv6Deadline = startedAt + IPV6_ADDRESS_GRACE_MS
            var fallback: Endpoint? = null
            do {
                val candidates = networkInterfaces()
                    .flatMap { network ->
                        val addresses = Collections.list(network.inetAddresses)
                        // Computed per interface, so every endpoint of that interface carries the
                        // same EUI-64 address for BSSID derivation.
                        val eui64Address = addresses
                            .filterIsInstance<Inet6Address>()
                            .firstOrNull { it.isLinkLocalAddress && it.isEui64() }
                        addresses
                            .filter { address ->
                            !address.isLoopbackAddress &&
                                (address is Inet4Address || address.isLinkLocalAddress) &&
                                (address.hostAddress !in existingAddresses || network.name.startsWith("ap") || network.name.startsWith("swlan"))
                        }
                            .map { Endpoint(network.name, it, runCatching { network.hardwareAddress }.getOrNull(), eui64Address) }
                    }
                    .sortedWith(
                        compareBy<Endpoint> {
                            // Ranks ap interfaces first, then swlan, then wlan, then the rest, and
                            // within a rank puts IPv6 link-local first, so firstOrNull below picks
                            // the most likely hotspot interface.
                            when {
                                it.name.startsWith("ap") -> 0
                                it.name.startsWith("swlan") -> 1
                                it.name.startsWith("wlan") -> 2
                                else -> 3
                            }
                        }.thenBy { if (it.address is Inet6Address && it.address.isLinkLocalAddress) 0 else 1 }
                    )
                // An IPv6 link-local candidate is returned at once.
                val selected = candidates.firstOrNull { it.address is Inet6Address && it.address.isLinkLocalAddress }
                if (selected != null) return selected
                // The first IPv4 candidate seen is kept and never replaced by later polls.
                if (fallback == null) fallback = candidates.firstOrNull { it.address is Inet4Address }
                // After 2.5 seconds an IPv4 fallback is accepted; if none ever appears, polling
                // continues to the 10-second deadline and then throws with an interface dump.
                if (System.currentTimeMillis() >= ipv6Deadline && fallback != null) {
                    AppLog.w(
                        "CarPlay wireless: IPv6 link-local did not appear within " +
                            "${IPV6_ADDRESS_GRACE_MS}ms; using IPv4 fallback ${fallback.address.hostAddress}"
                    )
                    return fallback
                }
                Thread.sleep(200L)
            } while (System.currentTimeMillis() < deadline)
            return fallback ?: throw IllegalStateException(
                "CarPlay hotspot has no usable local address; interfaces=${networkInterfaces().joinToString { network -> "${network.name}=${Collections.list(network.inetAddresses).joinToString { it.hostAddress }}" }}"
            )
        }

        /**
         * Each pass tries three sources in order and returns the first that yields a channel: the
         * frequency from the registered SoftAP probe, the driver frequency for the interface, then
         * scan results matched against the hotspot SSID and BSSID. Returns null once the deadline
         * passes.
         */
        private fun waitForLiveChannel(
            wifiManager: WifiManager,
            interfaceName: String,
            hotspotSsid: String,
            hotspotBssid: String?
        ): LiveChannel? {
            val startedAt = SystemClock.elapsedRealtime()
            val deadline = startedAt + liveChannelTimeoutMs()
            var requestedScan = false
            // Kept only for the timeout log.
            var lastNativeResult = 0
            var lastScanCandidates = 0

            // The probe may be null, in which case the callback source gets frequency 0 every
            // pass. It is closed in the finally block on every exit, including early returns.
            val modernProbe = ModernLocalOnlyHotspotProbe.register(wifiManager)
            try {
                while (true) {
                    WirelessCarPlayChannelPolicy.fromFrequency(
                        frequencyMhz = modernProbe?.frequencyMhz?.get() ?: 0,
                        source = "android-softap-callback"
                    )?.let { return it }

                    lastNativeResult = CarPlayNativeNetwork.wifiFrequencyMhz(interfaceName)
                    WirelessCarPlayChannelPolicy.fromFrequency(lastNativeResult, source = "driver")?.let { return it }

                    val scanResults = runCatching {
                        wifiManager.scanResults.map { result -> result.toChannelObservation() }
                    }.getOrElse { emptyList() }
                    lastScanCandidates = scanResults.size
                    WirelessCarPlayChannelPolicy.fromScan(scanResults, hotspotSsid, hotspotBssid)?.let { return it }

                    // Only one scan is requested per call; later passes reuse whatever results the
                    // system already holds.
                    if (!requestedScan) {
                        requestedScan = true
                        val started = runCatching { wifiManager.startScan() }.getOrDefault(false)
                        AppLog.i(
                            "CarPlay wireless: requested one bounded Wi-Fi scan for the live " +
                                "SoftAP channel; accepted=$started bssidKnown=${hotspotBssid != null}"
                        )
                    }
                    Thread.sleep(CHANNEL_POLL_MS)
                    // The deadline is tested after the sleep, so at least one full pass and one
                    // sleep always happen.
                    if (SystemClock.elapsedRealtime() >= deadline) break
                }
            } finally {
                modernProbe?.close()
            }

            AppLog.w(
                "CarPlay wireless: live SoftAP channel probe timed out: " +
                    "interface=$interfaceName nativeResult=$lastNativeResult " +
                    "scanEntries=$lastScanCandidates " +
                    "elapsedMs=${SystemClock.elapsedRealtime() - startedAt}"
            )
            return null
        }

        /**
         * Also quoted in start's fallback log message.
         */
        private fun liveChannelTimeoutMs(): Long =
            if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.P) {
                LEGACY_CHANNEL_TIMEOUT_MS
            } else {
                CHANNEL_TIMEOUT_MS
            }

        /**
         * From Android 13 the SSID comes from wifiSsid with surrounding quotes stripped; earlier
         * the SSID field is used as is, and a missing SSID becomes empty text.
         */
        private fun ScanResult.toChannelObservation(): SoftApScanObservation =
            SoftApScanObservation(
                ssid = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    wifiSsid?.toString()?.removeSurrounding("\"").orEmpty()
                } else {
                    @Suppress("DEPRECATION")
                    SSID.orEmpty()
                },
                bssid = BSSID,
                frequencyMhz = frequency
            )

        /**
         * Host-address strings of every interface, compared as text against later addresses.
         */
        private fun interfaceAddresses(): Set<String> = networkInterfaces()
            .flatMap { Collections.list(it.inetAddresses).map(InetAddress::getHostAddress) }
            .toSet()

        // An EUI-64 interface identifier carries FF:FE in its middle bytes.
        private fun Inet6Address.isEui64(): Boolean {
            val bytes = address
            return bytes.size == 16 && bytes[11] == 0xFF.toByte() && bytes[12] == 0xFE.toByte()
        }

        private fun networkInterfaces(): List<NetworkInterface> =
            Collections.list(NetworkInterface.getNetworkInterfaces())

        /**
         * hardwareAddress is null when reading it threw.
         */
        private data class Endpoint(
            val name: String,
            val address: InetAddress,
            val hardwareAddress: ByteArray?,
            val eui64Address: Inet6Address?
        )

        /**
         * channel is already resolved to 1..196 or a band default; bssid is null when absent or
         * equal to 02:00:00:00:00:00.
         */
        private data class Credentials(
            val ssid: String,
            val passphrase: String,
            val channel: Int,
            val securityType: Int,
            val bssid: String?
        )
    }
}
