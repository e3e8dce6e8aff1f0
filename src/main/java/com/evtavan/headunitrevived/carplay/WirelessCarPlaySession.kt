/*
 * Brings up one wireless CarPlay session and tears it down. run() starts Bluetooth and the hotspot
 * in parallel on a short-lived pool. It then waits for the phone's Bluetooth socket, authenticates
 * over iAP2, starts the projection server and Bonjour advertising, and hands the phone the hotspot
 * credentials. Finally it runs an iAP2 control thread alongside the projection session until
 * running turns false. The volatile resource fields are shared with close(), and bootstrapLock
 * orders each store against close() so that no started resource is left unreferenced.
 */
package com.evtavan.headunitrevived.carplay

import android.bluetooth.BluetoothSocket
import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import com.evtavan.headunitrevived.BuildConfig
import com.evtavan.headunitrevived.carplay.airplay.CarPlayVideoTransport
import com.evtavan.headunitrevived.carplay.iap2.Iap2Link
import com.evtavan.headunitrevived.carplay.iap2.WirelessIdentification
import com.evtavan.headunitrevived.carplay.mfi.MfiSigner
import com.evtavan.headunitrevived.carplay.wireless.WirelessCarPlayAudioFormats
import com.evtavan.headunitrevived.carplay.wireless.WirelessCarPlayBluetooth
import com.evtavan.headunitrevived.carplay.wireless.WirelessCarPlayBonjour
import com.evtavan.headunitrevived.carplay.wireless.WirelessCarPlayNetwork
import com.evtavan.headunitrevived.carplay.wireless.WirelessIap2Transport
import com.evtavan.headunitrevived.utils.AppLog
import java.io.Closeable
import java.util.concurrent.Callable
import java.util.concurrent.CancellationException
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicBoolean

/**
 * publish receives, in order, StartingIap2, Authenticating, StartingProjection, and later
 * Projecting from the server callback.
 */
internal class WirelessCarPlaySession(
    context: Context,
    private val mfi: MfiSigner,
    private val configuredBluetoothAddress: String?,
    private val publish: (CarPlayState) -> Unit
) : Closeable {
    private val appContext = context.applicationContext
    /**
     * Starts true and only close() sets it false; it gates every adopt step and is the stop
     * predicate for the control thread and the projection session.
     */
    private val running = AtomicBoolean(true)
    /**
     * Held while checking running and storing a resource, so close() either sees the stored
     * resource or the adopter sees running false and closes the resource itself.
     */
    private val bootstrapLock = Any()
    @Volatile private var bluetooth: WirelessCarPlayBluetooth? = null
    @Volatile private var network: WirelessCarPlayNetwork? = null
    @Volatile private var projection: CarPlayProjectionServer? = null
    @Volatile private var bonjour: WirelessCarPlayBonjour? = null
    @Volatile private var bootstrapExecutor: ExecutorService? = null
    @Volatile private var socket: BluetoothSocket? = null
    @Volatile private var iapTransport: WirelessIap2Transport? = null
    @Volatile private var iap2: Iap2Link? = null
    @Volatile private var iap2Pump: Thread? = null

    fun run() {
        val certificate = mfi.certificate()
        // Fails before anything is started, so this path needs no cleanup.
        require(certificate.isNotEmpty()) { "MFi certificate is empty" }
        AppLog.i("CarPlay wireless bootstrap: MFi=${mfi.backendName}, certificate=${certificate.size} bytes, Internet=${internetAvailable()}")

        val bootstrap = synchronized(bootstrapLock) {
            // Checked under the lock so an executor is never created after close() has already
            // taken its snapshot.
            check(running.get()) { "Wireless CarPlay session is closed" }
            // Two threads let both start calls run at once; daemon threads do not keep the process
            // alive.
            Executors.newFixedThreadPool(2) { work ->
                Thread(work, "TM-CarPlay-wireless-bootstrap").apply { isDaemon = true }
            }.also { bootstrapExecutor = it }
        }
        // Bluetooth and the hotspot are brought up in parallel.
        val bluetoothFuture = bootstrap.submit(Callable {
            adoptBluetooth(WirelessCarPlayBluetooth.start(appContext, configuredBluetoothAddress))
        })
        val networkFuture = bootstrap.submit(Callable { adoptNetwork(WirelessCarPlayNetwork.start(appContext)) })
        val bluetooth: WirelessCarPlayBluetooth
        val network: WirelessCarPlayNetwork
        try {
            // get() wraps a worker failure in ExecutionException, which the catch below unwraps.
            bluetooth = bluetoothFuture.get()
            network = networkFuture.get()
            // close() may have run on another thread after both futures completed.
            check(running.get()) { "Wireless CarPlay session was closed during bootstrap" }
        } catch (exception: Throwable) {
            bluetoothFuture.cancel(true)
            networkFuture.cancel(true)
            // close() releases whichever of Bluetooth or network was already adopted.
            close()
            // For example, an ExecutionException wrapping a CancellationException rethrows the
            // CancellationException, while an exception with no cause is rethrown as it is.
            throw exception.cause ?: exception
        } finally {
            // Interrupts any start still running; the identity check below avoids clearing a field
            // that close() already reset.
            bootstrap.shutdownNow()
            synchronized(bootstrapLock) {
                if (bootstrapExecutor === bootstrap) bootstrapExecutor = null
            }
        }
        AppLog.i("CarPlay wireless concurrent uplink after AP start: Internet=${internetAvailable()}")

        publish(CarPlayState.StartingIap2)
        // Blocks until the phone connects; the socket is stored so close() can close it.
        val socket = bluetooth.awaitConnection().also { this.socket = it }
        val iap = WirelessIap2Transport(socket.inputStream, socket.outputStream).also { iapTransport = it }
        val link = Iap2Link(
            iap.input,
            iap.output,
            mfi,
            WirelessIdentification(bluetooth.localAddress, network.ssid)
        )
        iap2 = link

        publish(CarPlayState.Authenticating)
        link.startAndAuthenticate()

        publish(CarPlayState.StartingProjection)
        val phoneAddresses = listOfNotNull(
            network.localAddress.hostAddress?.substringBefore('%')
        )
        // Masking with 0xFF avoids sign extension, so bytes 0x0A and 0xFF give "0A:FF" rather than
        // "FFFFFFFF" for the second.
        val bluetoothIdentifier = bluetooth.localAddress.joinToString(":") { "%02X".format(it.toInt() and 0xFF) }
        val projection = CarPlayProjectionServer(
            appContext,
            mfi,
            network.deviceIdentifier,
            network.localAddress,
            network.interfaceName,
            null,
            maximumProjectionWidth = 1920,
            maximumProjectionHeight = 1200,
            videoTransport = CarPlayVideoTransport.WIFI,
            wirelessIapTransport = iap,
            wirelessStartupWaitTrial = BuildConfig.CARPLAY_WIRELESS_WAIT_TRIAL,
            onBluetoothDisableRequested = {
                runCatching { socket.close() }
                runCatching { bluetooth.close() }
                AppLog.i("CarPlay wireless Bluetooth transport closed; pairing preserved")
            },
            onProjecting = { phone -> publish(CarPlayState.Projecting(phone)) },
            bluetoothIdentifiers = arrayOf(bluetoothIdentifier),
            advertisedAudioFormats = WirelessCarPlayAudioFormats.advertisedFormats()
        )
        // Bonjour below reads the pairing identifier, public key and port from this server, so the
        // server is started first.
        adoptAndStartProjection(projection)
        startAndAdoptBonjour {
            WirelessCarPlayBonjour.start(
                context = appContext,
                interfaceName = network.interfaceName,
                localAddress = network.localAddress,
                deviceIdentifier = network.deviceIdentifier,
                pairingIdentifier = projection.pairingIdentifier,
                publicKey = projection.pairingPublicKey,
                port = projection.port
            )
        }
        // Passes the hotspot credentials to the phone; if the check below throws, run() does not
        // call close() itself.
        val availability = link.waitForWirelessCarPlay(
            network.ssid,
            network.passphrase,
            network.channel,
            network.securityType
        )
        check(availability.wirelessAvailable) {
            "iPhone reported that wireless CarPlay is unavailable"
        }

        // use closes the projection when runSession returns or throws; a later close() call closes
        // it again inside runCatching.
        projection.use { server ->
            link.startWirelessCarPlay(
                network.ssid,
                network.passphrase,
                network.channel,
                network.securityType,
                phoneAddresses,
                server.port,
                network.deviceIdentifier,
                server.pairingIdentifier
            )

            // The lambda rereads running, so close() stops this loop without interrupting the
            // thread.
            iap2Pump = Thread({
                link.maintainPostStartControlChannel { running.get() }
            }, "TM-CarPlay-wireless-iAP2-control").apply {
                isDaemon = true
                start()
            }
            // Blocks for the rest of the session.
            server.runSession { running.get() }
        }
    }

    /**
     * Used only for logging; returns true only when the active network is both internet-capable
     * and validated, and false when there is no active network or no capabilities.
     */
    private fun internetAvailable(): Boolean {
        val manager = appContext.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val activeNetwork = manager.activeNetwork ?: return false
        val capabilities = manager.getNetworkCapabilities(activeNetwork) ?: return false
        return capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) &&
            capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
    }

    /**
     * Stores the started Bluetooth only while the session is open; otherwise it closes it and
     * throws, which reaches run() through the future.
     */
    private fun adoptBluetooth(candidate: WirelessCarPlayBluetooth): WirelessCarPlayBluetooth {
        synchronized(bootstrapLock) {
            if (!running.get()) {
                candidate.runCatching { close() }
                throw CancellationException("Wireless CarPlay closed while Bluetooth was starting")
            }
            bluetooth = candidate
            return candidate
        }
    }

    /**
     * Same pattern as adoptBluetooth, for the hotspot.
     */
    private fun adoptNetwork(candidate: WirelessCarPlayNetwork): WirelessCarPlayNetwork {
        synchronized(bootstrapLock) {
            if (!running.get()) {
                candidate.runCatching { close() }
                throw CancellationException("Wireless CarPlay closed while hotspot was starting")
            }
            network = candidate
            return candidate
        }
    }

    /**
     * start() runs under the lock, so close() cannot snapshot a half-started server; on failure
     * the field is cleared only if it still refers to this candidate.
     */
    private fun adoptAndStartProjection(candidate: CarPlayProjectionServer): CarPlayProjectionServer {
        synchronized(bootstrapLock) {
            if (!running.get()) {
                candidate.runCatching { close() }
                throw CancellationException("Wireless CarPlay closed before projection startup")
            }
            projection = candidate
            try {
                candidate.start()
            } catch (exception: Throwable) {
                if (projection === candidate) projection = null
                candidate.runCatching { close() }
                throw exception
            }
            return candidate
        }
    }

    /**
     * The start lambda runs under the lock; if it throws, nothing is stored.
     */
    private fun startAndAdoptBonjour(start: () -> WirelessCarPlayBonjour): WirelessCarPlayBonjour {
        synchronized(bootstrapLock) {
            check(running.get()) { "Wireless CarPlay closed before Bonjour startup" }
            val mdns = start()
            bonjour = mdns
            return mdns
        }
    }

    /**
     * Takes and clears the fields under the lock, then closes them outside it so that slow closes
     * do not block adopters. Each close is wrapped in runCatching so one failure does not skip the
     * rest, and a second call finds nulls.
     */
    override fun close() {
        val executor: ExecutorService?
        val openBluetooth: WirelessCarPlayBluetooth?
        val openNetwork: WirelessCarPlayNetwork?
        val projectionToClose: CarPlayProjectionServer?
        val openBonjour: WirelessCarPlayBonjour?
        synchronized(bootstrapLock) {
            running.set(false)
            executor = bootstrapExecutor
            bootstrapExecutor = null
            openBluetooth = bluetooth
            bluetooth = null
            openNetwork = network
            network = null
            projectionToClose = projection
            projection = null
            openBonjour = bonjour
            bonjour = null
        }
        executor?.shutdownNow()
        runCatching { openBonjour?.close() }
        runCatching { projectionToClose?.close() }
        runCatching { iap2?.close() }
        runCatching { iapTransport?.close() }
        runCatching { socket?.close() }
        runCatching { openBluetooth?.close() }
        runCatching { openNetwork?.close() }
        // The control thread is not joined; it ends through its running predicate.
        iap2Pump = null
        iap2 = null
        iapTransport = null
        socket = null
    }
}
