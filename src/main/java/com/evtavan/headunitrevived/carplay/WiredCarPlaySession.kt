/*
 * Runs one wired CarPlay session over an Apple USB connection. It goes from usbmux and lockdown to
 * an iAP2 link signed by the MFi signer, and then to a direct USB NCM network link that carries
 * the projection server. Each stage stores what it opened in a field, so close() can release
 * whatever exists even if run() failed midway. The running flag is shared with the iAP2 control
 * thread and the projection session loop, and clearing it in close() ends both. Progress is
 * reported through the publish callback.
 */
package com.evtavan.headunitrevived.carplay

import android.content.Context
import android.provider.Settings

import com.evtavan.headunitrevived.carplay.airplay.CarPlayVideoTransport
import com.evtavan.headunitrevived.carplay.iap2.Iap2Link
import com.evtavan.headunitrevived.carplay.lockdown.CarKitChannel
import com.evtavan.headunitrevived.carplay.lockdown.LockdownClient
import com.evtavan.headunitrevived.carplay.mfi.MfiSigner
import com.evtavan.headunitrevived.carplay.ncm.CarPlayNcmCoordinator
import com.evtavan.headunitrevived.carplay.ncm.CarPlayNcmLink
import com.evtavan.headunitrevived.carplay.ncm.WiredCarPlayBonjour
import com.evtavan.headunitrevived.carplay.usb.AppleUsbConnection
import com.evtavan.headunitrevived.carplay.usbmux.UsbMuxHost
import com.evtavan.headunitrevived.utils.AppLog

import java.io.Closeable
import java.net.NetworkInterface
import java.security.MessageDigest
import java.util.concurrent.atomic.AtomicBoolean

/**
 * Wired CarPlay session: usbmux/lockdown and iAP2 authentication over USB,
 * then projection over the direct USB NCM link.
 */
internal class WiredCarPlaySession(
    context: Context,
    private val usb: AppleUsbConnection,
    private val mfi: MfiSigner,
    private val publish: (CarPlayState) -> Unit,
) : Closeable {

    private val appContext = context.applicationContext
    /**
     * Starts true; close() sets it false, which stops the iAP2 pump loop and
     * projection.runSession.
     */
    internal val running = AtomicBoolean(true)

    /**
     * Nullable because each field is set only when its stage is reached; close() checks each one
     * before closing it.
     */
    private var mux: UsbMuxHost? = null
    private var lockdown: LockdownClient? = null
    private var iap2: Iap2Link? = null
    private var ncmTunnel: CarPlayNcmLink? = null
    private var wiredBonjour: Closeable? = null
    private var carKit: CarKitChannel? = null
    private var diagnostics: Closeable? = null
    private var iap2Pump: Thread? = null

    /**
     * Blocks until the projection session ends and throws on any failed stage. Resources opened
     * before a failure stay in the fields until close() releases them.
     */
    fun run() {
        val certificate = mfi.certificate()
        // Fails before any USB traffic if the signer has no certificate.
        require(certificate.isNotEmpty()) { "MFi certificate is empty" }
        AppLog.i("CarPlay wired bootstrap: ${usb.descriptor.deviceName}, MFi=${mfi.backendName}, cert=${certificate.size} bytes")

        publish(CarPlayState.StartingIap2)
        val usbmux = UsbMuxHost(usb).also { mux = it }
        usbmux.start()
        // This callback can publish Authenticating during lockdown, before the explicit publish
        // below.
        val lockdownClient = LockdownClient(appContext, usbmux) {
            publish(CarPlayState.Authenticating)
        }.also { lockdown = it }
        val channel = lockdownClient.openCarKit().also { carKit = it }
        publish(CarPlayState.Authenticating)

        val link = Iap2Link(channel.input, channel.output, mfi).also { iap2 = it }
        link.startAndAuthenticate()
        // Sent only after authentication completes, on the same link.
        link.sendPowerSource()

        publish(CarPlayState.StartingProjection)
        val availability = link.waitForCarPlayAvailability()
        // The session stops here if the phone reports wired CarPlay as unavailable, before any NCM
        // setup.
        if (!availability.wiredAvailable) {
            throw IllegalStateException("iPhone reported that wired CarPlay is unavailable")
        }

        // All projection traffic runs over the direct USB NCM link; there is no Wi-Fi fallback.
        val tunnel = CarPlayNcmCoordinator.openDirectShared(appContext, usb).also {
            ncmTunnel = it
        }
        val receiverAddress = tunnel.localAddress
        val ncmInterfaceName = tunnel.interfaceName
            ?: throw IllegalStateException("CarPlay direct USB NCM has no scoped interface")

        // Drops the IPv6 scope suffix, so "fe80::1%ncm0" becomes "fe80::1". A null host address
        // leaves the list empty, and the check below then throws.
        val wiredAddresses = listOfNotNull(
            receiverAddress.hostAddress?.substringBefore('%')
        )
        // The phone is given no wireless addresses, so it can only use the wired NCM address.
        val wirelessAddresses = emptyList<String>()
        if (wiredAddresses.isEmpty()) {
            throw IllegalStateException("CarPlay has no usable wired display address")
        }
        AppLog.i(
            "CarPlay pure-wired invariant: interface=$ncmInterfaceName address=$wiredAddresses; " +
                "hotspotFallback=false; RTSP/media/audio/HID=USB-CDC-NCM"
        )
        // Waits up to 3000 ms for the link to stay ready for a 350 ms window. A false result
        // aborts the session.
        val ncmStable = tunnel.awaitProjectionReady(
            NCM_READY_TIMEOUT_MS,
            NCM_STABLE_WINDOW_MS,
        )
        if (!ncmStable) {
            throw IllegalStateException("CarPlay direct USB NCM did not become stable; Wi-Fi fallback is disabled")
        }

        val receiverIdentifier = carPlayDeviceIdentifier()
        // use() closes the projection server when the block exits, whether it ends normally or by
        // exception.
        CarPlayProjectionServer(
            context = appContext,
            mfi = mfi,
            deviceIdentifier = receiverIdentifier,
            bindAddress = receiverAddress,
            interfaceName = ncmInterfaceName,
            androidNetwork = tunnel.androidNetwork,
            wildcardControlListener = tunnel.wildcardControlListener,
            expectedControlPeer = null,
            videoTransport = CarPlayVideoTransport.USB_NCM,
            onProjecting = { device: String? ->
                runCatching { diagnostics?.close() }
                diagnostics = null
                AppLog.i("CarPlay startup diagnostics closed at RECORD")
                publish(CarPlayState.Projecting(device))
            },
        ).use { projection ->
            projection.start()
            // Started after projection.start() so that the port and pairing identity it advertises
            // already exist.
            wiredBonjour = WiredCarPlayBonjour.start(
                interfaceName = ncmInterfaceName,
                localAddress = tunnel.localAddress,
                deviceIdentifier = receiverIdentifier,
                pairingIdentifier = projection.pairingIdentifier,
                publicKey = projection.pairingPublicKey,
                port = projection.port,
            )
            // Kept open only until onProjecting closes it and clears the field.
            diagnostics = lockdownClient.openCarPlayDiagnostics()
            // Hands the phone the wired address, port and identifiers that match the Bonjour
            // advertisement.
            link.startCarPlay(
                wiredAddresses = wiredAddresses,
                wirelessAddresses = wirelessAddresses,
                port = projection.port,
                deviceIdentifier = receiverIdentifier,
                pairingIdentifier = projection.pairingIdentifier,
            )
            // A daemon thread, so it does not keep the process alive. It loops while running is
            // true and is interrupted by close().
            iap2Pump = Thread({ link.maintainPostStartControlChannel { running.get() } }, "TM-CarPlay-iAP2-control").apply {
                isDaemon = true
                start()
            }
            // Holds run() here until running is cleared or the session ends.
            projection.runSession { running.get() }
        }
    }

    /**
     * Prefers the wlan0 hardware address. It must be six bytes long and not all zero.
     */
    private fun carPlayDeviceIdentifier(): String {
        val wlan0Mac = runCatching {
            NetworkInterface.getNetworkInterfaces()?.toList().orEmpty()
                .firstOrNull { it.name.equals("wlan0", ignoreCase = true) }
                ?.hardwareAddress
                ?.takeIf { it.size == 6 && it.any { byte -> byte != 0.toByte() } }
                ?.joinToString(":") { "%02x".format(it.toInt() and 0xFF) }
        }.getOrNull()
        // "02:00:00:00:00:00" is rejected as a placeholder and not a real address.
        if (!wlan0Mac.isNullOrBlank() && wlan0Mac != "02:00:00:00:00:00") {
            AppLog.i("CarPlay receiver identifier: Wi-Fi MAC $wlan0Mac")
            return wlan0Mac
        }

        // No usable Wi-Fi MAC: derive a stable MAC-style identifier from ANDROID_ID.
        val androidId = Settings.Secure.getString(
            appContext.contentResolver,
            Settings.Secure.ANDROID_ID,
        ).orEmpty()
        // A null ANDROID_ID becomes an empty string before hashing, so the result stays the same
        // for the same ID.
        val digest = MessageDigest.getInstance("SHA-256").digest(androidId.toByteArray(Charsets.UTF_8))
        val stable = digest.copyOf(6).apply {
            // Locally administered unicast MAC.
            this[0] = ((this[0].toInt() or 0x02) and 0xFE).toByte()
        }
        return stable.joinToString(":") { "%02x".format(it.toInt() and 0xFF) }.also {
            AppLog.i("CarPlay receiver identifier: stable local MAC $it")
        }
    }

    /**
     * The flag is cleared first so the loops wind down. Each close is wrapped so that one failure
     * does not skip the rest. The fields are then nulled, so a second call finds nothing left to
     * close.
     */
    override fun close() {
        running.set(false)
        runCatching { wiredBonjour?.close() }
        runCatching { ncmTunnel?.close() }
        runCatching { iap2?.close() }
        iap2Pump?.interrupt()
        runCatching { diagnostics?.close() }
        runCatching { carKit?.close() }
        runCatching { lockdown?.close() }
        runCatching { mux?.close() }
        wiredBonjour = null
        ncmTunnel = null
        iap2 = null
        iap2Pump = null
        diagnostics = null
        carKit = null
        lockdown = null
        mux = null
    }

    private companion object {
        /**
         * The timeout and stability window passed to awaitProjectionReady.
         */
        private const val NCM_READY_TIMEOUT_MS = 3_000L
        private const val NCM_STABLE_WINDOW_MS = 350L
    }
}
