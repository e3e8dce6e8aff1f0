package com.evtavan.headunitrevived.connection

import android.annotation.SuppressLint
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothServerSocket
import android.bluetooth.BluetoothSocket
import com.evtavan.headunitrevived.utils.AppLog
import java.util.UUID
import java.util.concurrent.ConcurrentLinkedQueue
import java.util.concurrent.atomic.AtomicLong
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * The Bluetooth side of wireless Android Auto: listens for the phone on the Android Auto UUID, keeps a
 * hands-free record the phone looks for, and pokes the selected phones so they start wireless
 * projection. Each start begins a new generation; sockets from an older one are closed.
 */
@SuppressLint("MissingPermission")
internal class NativeAaHandshakeManager(
    private val adapter: BluetoothAdapter?,
    val commManager: CommManager,
    val scope: CoroutineScope,
    private val selectedPhones: () -> Collection<String>,
    private val mayUseBluetooth: () -> Boolean
) {
    companion object {
        val AA_UUID: UUID = UUID.fromString("4de17a00-52cb-11e6-bdf4-0800200c9a66")
        val A2DP_SOURCE_UUID: UUID = UUID.fromString("0000110a-0000-1000-8000-00805f9b34fb")
    }

    @Volatile
    var isRunning = false
        private set
    val listenerGeneration = AtomicLong(0)
    val extraServerSockets: MutableCollection<BluetoothServerSocket> = ConcurrentLinkedQueue()
    val activeClientSockets: MutableCollection<BluetoothSocket> = ConcurrentLinkedQueue()
    private val pokeLock = Any()
    private var pokeSocket: BluetoothSocket? = null

    /** The hotspot the phone is to join, as the last SoftAP start reported it. */
    @Volatile
    var wifiCredentials: List<String>? = null
        private set

    fun start() {
        val radio = adapter ?: return AppLog.w("NativeAA: no Bluetooth adapter")
        if (!mayUseBluetooth()) return AppLog.i("NativeAA: Bluetooth is reserved for CarPlay; not listening")
        stopSockets()
        isRunning = true
        val generation = listenerGeneration.incrementAndGet()
        scope.launch(Dispatchers.IO) { runExtraServer(this, radio, radio.address ?: "default", generation) }
        scope.launch(Dispatchers.IO) { listenHandsFree(radio, generation) }
    }

    fun stop() {
        isRunning = false
        listenerGeneration.incrementAndGet()
        stopSockets()
    }

    /** Closes a socket that arrives for a stopped or older listener. */
    fun acceptSocketForGeneration(socket: BluetoothSocket, generation: Long): Boolean {
        if (isRunning && listenerGeneration.get() == generation) return true
        runCatching { socket.close() }
        return false
    }

    /**
     * The phone that connected on the Android Auto UUID waits for the Wi-Fi start request; the
     * projection messages are not part of this app, so the watchdog closes the socket when the phone
     * does not go on.
     */
    suspend fun handleHandshake(socket: BluetoothSocket) {
        AppLog.i("NativeAA: handshake with ${socket.remoteDevice.address}; Wi-Fi ${wifiCredentials?.firstOrNull() ?: "not ready"}")
        try {
            nativeAaHandshakeWatchdog(socket)
        } finally {
            activeClientSockets -= socket
        }
    }

    /** Holds the phone's hands-free connection open until the phone drops it. */
    suspend fun handleHfp(socket: BluetoothSocket) {
        activeClientSockets += socket
        try {
            val input = socket.inputStream
            val buffer = ByteArray(256)
            while (isRunning && input.read(buffer) >= 0) Unit
        } catch (_: Exception) {
        } finally {
            activeClientSockets -= socket
            runCatching { socket.close() }
        }
    }

    /** Only one poke runs at a time. */
    fun registerPokeSocket(socket: BluetoothSocket): Boolean = synchronized(pokeLock) {
        if (pokeSocket != null || !isRunning) return false
        pokeSocket = socket
        true
    }

    fun clearPokeSocket(socket: BluetoothSocket?) = synchronized(pokeLock) {
        if (pokeSocket === socket) pokeSocket = null
    }

    fun updateWifiCredentials(ssid: String, passphrase: String, hostAddress: String, bssid: String) {
        wifiCredentials = listOf(ssid, passphrase, hostAddress, bssid)
    }

    /** Pokes each selected, bonded phone so it starts wireless Android Auto. */
    fun triggerPoke() {
        val radio = adapter ?: return
        if (!isRunning || !mayUseBluetooth()) return
        val generation = listenerGeneration.get()
        val bonded = runCatching { radio.bondedDevices }.getOrNull().orEmpty().associateBy { it.address.uppercase() }
        AndroidAutoWirelessSafetyPolicy.normalizedSelectedAddresses(selectedPhones()).mapNotNull { bonded[it] }.forEach { device ->
            scope.launch(Dispatchers.IO) { manualPoke(device, generation) }
        }
    }

    private suspend fun listenHandsFree(radio: BluetoothAdapter, generation: Long) {
        val uuids = runCatching { radio.uuids?.map { it.uuid.toString() } }.getOrNull()
        if (!HfpServiceRecordPolicy.shouldRegisterCompatibilityHfp(uuids)) return
        var attempt = 0
        while (isRunning && listenerGeneration.get() == generation) {
            val server = runCatching {
                radio.listenUsingRfcommWithServiceRecord("Hands-Free", UUID.fromString(HfpServiceRecordPolicy.HANDS_FREE_UUID))
            }.getOrNull()
            if (server == null) {
                attempt++
                if (!HfpServiceRecordPolicy.shouldRetryRegistration(attempt)) return
                delay(HfpServiceRecordPolicy.REGISTRATION_RETRY_GAP_MS)
                continue
            }
            extraServerSockets += server
            try {
                while (isRunning && listenerGeneration.get() == generation) {
                    val socket = server.accept() ?: continue
                    if (acceptSocketForGeneration(socket, generation)) scope.launch(Dispatchers.IO) { hfpExtraServerSocket(socket) }
                }
            } catch (_: Exception) {
                return
            }
        }
    }

    private fun stopSockets() {
        extraServerSockets.forEach { runCatching { it.close() } }
        extraServerSockets.clear()
        activeClientSockets.forEach { runCatching { it.close() } }
        activeClientSockets.clear()
        synchronized(pokeLock) { pokeSocket?.let { runCatching { it.close() } } }
    }
}
