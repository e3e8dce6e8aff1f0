/*
 * Publishes two insecure RFCOMM service records and listens on them, while also dialling bonded
 * phones as an RFCOMM client, so whichever side connects first supplies the session socket. Accept
 * threads and the single retry thread push connected sockets into `accepted`. `awaitConnection`
 * takes the first one, then closes the servers and every other socket and stops retries.
 * `socketLock` ties `running` to `sockets` and `accepted` so no socket is kept after close, and
 * `retryLock` guards the one pending retry. Build it with `start`, call `awaitConnection` once,
 * and `close` it when done.
 */
package com.evtavan.headunitrevived.carplay.wireless

import android.annotation.SuppressLint
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothClass
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothManager
import android.bluetooth.BluetoothServerSocket
import android.bluetooth.BluetoothSocket
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.SystemClock
import android.provider.Settings

import androidx.core.content.ContextCompat

import com.evtavan.headunitrevived.utils.AppLog

import java.io.Closeable
import java.util.UUID
import java.util.concurrent.CancellationException
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.Executors
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.RejectedExecutionException
import java.util.concurrent.ScheduledFuture
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger

/**
 * Instances come only from `start`, which opens the server sockets and resolves `localAddress` as
 * six bytes; from then on this object closes those servers on failure, on success in
 * awaitConnection, or on close.
 */
class WirelessCarPlayBluetooth private constructor(
    context: Context,
    private val adapter: BluetoothAdapter,
    private val servers: List<BluetoothServerSocket>,
    val localAddress: ByteArray
) : Closeable {

    private val appContext = context.applicationContext

    /**
     * Cleared once, by close or by an init failure; every loop and scheduling path checks it so
     * nothing new starts afterwards.
     */
    private val running = AtomicBoolean(true)
    /**
     * Keeps connect passes from overlapping: it is claimed by compareAndSet at the start of a pass
     * and released in a finally.
     */
    private val connectInFlight = AtomicBoolean(false)
    /**
     * Index into RETRY_BACKOFF_MS that only grows, so from the third retry on every delay uses the
     * last entry.
     */
    private val retryIndex = AtomicInteger(0)
    // Auto-connect attempts to bonded iPhones stop after this point.
    private val retryDeadlineMs = SystemClock.elapsedRealtime() + RETRY_WINDOW_MS
    /**
     * Sockets currently owned: inbound ones from accept, and outbound ones from adoption until
     * their connect fails; close and awaitConnection close any that were not handed out.
     */
    private val sockets = CopyOnWriteArrayList<BluetoothSocket>()
    /**
     * Sockets ready for awaitConnection; any element here also suppresses further connect passes
     * and scheduling.
     */
    private val accepted = LinkedBlockingQueue<BluetoothSocket>()
    private val socketLock = Any()

    /**
     * A single daemon thread, so passes run one at a time and never keep the process alive;
     * shutdownNow in stopConnectRetries also interrupts a running pass.
     */
    private val retryExecutor = Executors.newSingleThreadScheduledExecutor { task ->
        Thread(task, "tm-carplay-bt-retry").apply { isDaemon = true }
    }
    private val retryLock = Any()

    /**
     * Starts an immediate connect pass when a bonded phone appears, either through an ACL link or
     * through a profile broadcast whose state extra equals PROFILE_STATE_CONNECTED.
     */
    private val connectionEvents = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            val action = intent?.action ?: return
            val device = intent.getParcelableExtra<BluetoothDevice>(BluetoothDevice.EXTRA_DEVICE)
            if (!device.isBondedIPhone()) return
            val connected = action == BluetoothDevice.ACTION_ACL_CONNECTED ||
                intent.getIntExtra(PROFILE_STATE_EXTRA, -1) == PROFILE_STATE_CONNECTED
            // An immediate preferEarlier request replaces a pending backoff retry instead of
            // waiting behind it.
            if (connected) scheduleConnect(delayMs = 0L, preferEarlier = true)
        }
    }

    @Volatile
    private var receiverRegistered = false

    @Volatile
    private var scheduledRetry: ScheduledFuture<*>? = null

    /**
     * If any step here throws, everything opened so far is torn down before rethrowing, so the
     * caller never holds a half-built instance.
     */
    init {
        try {
            servers.forEachIndexed { index, server ->
                Thread({
                    while (running.get()) {
                        // accept blocks until a peer connects; an exception, such as the server
                        // being closed by awaitConnection or close, ends this thread.
                        val socket = runCatching { server.accept() }.getOrNull() ?: break
                        // false means close already ran; the socket has been closed and the loop
                        // stops.
                        if (!adoptInboundSocket(socket)) break
                        AppLog.i(
                            "CarPlay wireless Bluetooth inbound connection service=" +
                                (if (index == 0) "iAP2" else "CarPlay") +
                                " peer=" + socket.remoteDevice.name
                        )
                    }
                }, "tm-carplay-bt-accept-$index").apply {
                    isDaemon = true
                    start()
                }
            }

            val events = IntentFilter().apply {
                addAction(android.bluetooth.BluetoothDevice.ACTION_ACL_CONNECTED)
                addAction(ACTION_A2DP_SINK_CONNECTION)
                addAction(ACTION_HEADSET_CLIENT_CONNECTION)
            }
            // Exported so the system's Bluetooth broadcasts reach the receiver; the flag set next
            // tells stopConnectRetries to unregister.
            ContextCompat.registerReceiver(
                appContext,
                connectionEvents,
                events,
                ContextCompat.RECEIVER_EXPORTED
            )
            receiverRegistered = true
            scheduleConnect(delayMs = 0L)
        } catch (error: Throwable) {
            cleanupAfterInitializationFailure()
            throw error
        }
    }

    /**
     * Polls in slices of at most CONNECTION_POLL_MS so a close from another thread is noticed
     * quickly. With the default of 120 it waits up to 120 000 ms. A negative timeout becomes 0, so
     * the loop exits at once and the call throws IllegalStateException unless closed.
     */
    fun awaitConnection(timeoutSeconds: Long = 120): BluetoothSocket {
        val deadline = SystemClock.elapsedRealtime() + TimeUnit.SECONDS.toMillis(timeoutSeconds.coerceAtLeast(0))
        var socket: BluetoothSocket? = null
        while (running.get() && socket == null) {
            val remaining = deadline - SystemClock.elapsedRealtime()
            if (remaining <= 0) break
            socket = accepted.poll(remaining.coerceAtMost(CONNECTION_POLL_MS), TimeUnit.MILLISECONDS)
        }
        // Holding socketLock means a concurrent close either finished first, which gives the
        // cancellation, or waits until the winner has been recorded.
        synchronized(socketLock) {
            if (!running.get()) {
                socket?.let { runCatching { it.close() } }
                throw CancellationException("Wireless CarPlay Bluetooth was closed")
            }
            val connected = socket ?: throw IllegalStateException(
                "No iPhone opened the wireless CarPlay Bluetooth channel"
            )
            // Once a socket wins, retries stop, the servers close and end the accept threads, and
            // all other sockets close; only the winner stays in `sockets`, so a later close still
            // closes it.
            stopConnectRetries()
            servers.forEach { runCatching { it.close() } }
            sockets.filter { it !== connected }.forEach { runCatching { it.close() } }
            sockets.clear()
            sockets.add(connected)
            return connected
        }
    }

    /**
     * Runs on the retry thread. It tries each bonded phone in turn until one connects or a socket
     * has been queued. With no candidates it releases the flag before scheduling, so the next pass
     * is not blocked.
     */
    private fun connectToBondedIPhone() {
        if (!running.get() || accepted.isNotEmpty() || !connectInFlight.compareAndSet(false, true)) return
        val candidates = adapter.bondedDevices.orEmpty().filter { it.isBondedIPhone() }
        if (candidates.isEmpty()) {
            AppLog.w("CarPlay wireless: no bonded iPhone; pair it with the screen once")
            connectInFlight.set(false)
            scheduleNextRetry()
            return
        }
        try {
            candidates.forEach { device ->
                if (running.get() && accepted.isEmpty()) connectClient(device)
            }
        } finally {
            connectInFlight.set(false)
        }
        if (running.get() && accepted.isEmpty()) scheduleNextRetry()
    }

    /**
     * Waits 1 s, then 3 s, then 5 s repeatedly, each capped by the time left in the window; for
     * example, with 2 s left the 5 s step becomes 2000 ms. Past the window nothing is scheduled.
     */
    private fun scheduleNextRetry() {
        val remaining = retryDeadlineMs - SystemClock.elapsedRealtime()
        if (remaining <= 0L) return
        val index = retryIndex.getAndIncrement()
        val requested = RETRY_BACKOFF_MS[index.coerceAtMost(RETRY_BACKOFF_MS.lastIndex)]
        scheduleConnect(requested.coerceAtMost(remaining))
    }

    /**
     * The checks run once without the lock and again under retryLock, because close or a newly
     * queued socket can change state in between. At most one retry is pending. A new request is
     * dropped unless it is immediate and preferEarlier, which cancels the pending one. A rejection
     * after shutdown leaves no future stored.
     */
    private fun scheduleConnect(delayMs: Long, preferEarlier: Boolean = false) {
        if (!running.get() || accepted.isNotEmpty()) return
        if (SystemClock.elapsedRealtime() >= retryDeadlineMs) return

        synchronized(retryLock) {
            if (!running.get() || accepted.isNotEmpty() || retryExecutor.isShutdown) return
            if (SystemClock.elapsedRealtime() >= retryDeadlineMs) return
            val existing = scheduledRetry
            if (existing != null && !existing.isDone) {
                if (preferEarlier && delayMs <= 0L) {
                    existing.cancel(false)
                } else {
                    return
                }
            }

            scheduledRetry = try {
                retryExecutor.schedule({
                    // The future is still running here, so clearing the field lets this pass
                    // schedule its own follow-up through scheduleConnect.
                    synchronized(retryLock) {
                        scheduledRetry = null
                    }
                    connectToBondedIPhone()
                }, delayMs, TimeUnit.MILLISECONDS)
            } catch (_: RejectedExecutionException) {
                null
            }
        }
    }

    /**
     * The socket is adopted before the blocking connect, so close can close it and end the
     * connect; after a successful connect it is queued only if it is still owned and the object is
     * still running, otherwise it is closed.
     */
    private fun connectClient(device: BluetoothDevice) {
        if (!running.get()) return
        val createSocket = runCatching {
            adapter.cancelDiscovery()
            device.createInsecureRfcommSocketToServiceRecord(IAP_CLIENT_UUID)
        }.onSuccess { socket ->
            if (!adoptOutboundSocket(socket)) return
            runCatching { socket.connect() }
                .onSuccess {
                    val startsSession = synchronized(socketLock) {
                        // contains is false once awaitConnection or close has already dropped this
                        // socket.
                        if (running.get() && sockets.contains(socket)) accepted.offer(socket) else false
                    }
                    if (startsSession) {
                        AppLog.i("CarPlay wireless Bluetooth client connected to ${device.name}")
                    } else {
                        runCatching { socket.close() }
                    }
                }
                .onFailure {
                    // A failed attempt is removed so `sockets` holds only live candidates.
                    synchronized(socketLock) { sockets.remove(socket) }
                    runCatching { socket.close() }
                    AppLog.i("CarPlay wireless Bluetooth auto-connect pending: ${it.message}")
                }
        }
        createSocket.onFailure {
            AppLog.w("CarPlay wireless: could not create iPhone RFCOMM client: ${it.message}")
        }
    }

    /**
     * Under socketLock, so a socket is never added after close has cleared the lists.
     */
    private fun adoptInboundSocket(socket: BluetoothSocket): Boolean = synchronized(socketLock) {
        if (!running.get()) {
            runCatching { socket.close() }
            false
        } else {
            sockets.add(socket)
            accepted.offer(socket)
            true
        }
    }

    /**
     * Outbound sockets are recorded but queued only after connect succeeds; a shut-down retry
     * executor means a session was already chosen or the object closed, so the socket is refused.
     */
    private fun adoptOutboundSocket(socket: BluetoothSocket): Boolean = synchronized(socketLock) {
        if (!running.get() || retryExecutor.isShutdown) {
            runCatching { socket.close() }
            false
        } else {
            sockets.add(socket)
            true
        }
    }

    /**
     * Requires a bonded device that is either in the phone major class or has "iphone" in its name
     * in any case; any exception from the device queries gives false.
     */
    private fun BluetoothDevice?.isBondedIPhone(): Boolean = runCatching {
        this != null &&
            bondState == BluetoothDevice.BOND_BONDED &&
            (bluetoothClass?.majorDeviceClass == BluetoothClass.Device.Major.PHONE ||
                (name ?: "").contains("iphone", ignoreCase = true))
    }.getOrDefault(false)

    /**
     * Only the first call acts. Retries stop before sockets close, so no pass adopts a socket
     * afterwards; closing the sockets also unblocks pending accept and connect calls.
     */
    override fun close() {
        if (!running.compareAndSet(true, false)) return
        stopConnectRetries()
        synchronized(socketLock) {
            servers.forEach { runCatching { it.close() } }
            sockets.forEach { runCatching { it.close() } }
            sockets.clear()
            accepted.clear()
        }
    }

    /**
     * Cancels the pending retry, interrupts a connect pass that may be running and stops listening
     * for phone connection events, so no further outbound socket is opened.
     */
    private fun stopConnectRetries() {
        synchronized(retryLock) {
            scheduledRetry?.cancel(false)
            scheduledRetry = null
        }
        retryExecutor.shutdownNow()
        if (receiverRegistered) {
            runCatching { appContext.unregisterReceiver(connectionEvents) }
            receiverRegistered = false
        }
    }

    /**
     * Same teardown as close, but it clears running without compareAndSet because it runs from
     * init.
     */
    private fun cleanupAfterInitializationFailure() {
        running.set(false)
        stopConnectRetries()
        synchronized(socketLock) {
            servers.forEach { runCatching { it.close() } }
            sockets.forEach { runCatching { it.close() } }
            sockets.clear()
            accepted.clear()
        }
    }

    companion object {
        val IAP_SERVER_UUID: UUID = UUID.fromString("00000000-deca-fade-deca-deafdecacaff")
        val IAP_CLIENT_UUID: UUID = UUID.fromString("00000000-deca-fade-deca-deafdecacafe")
        val CARPLAY_SERVICE_UUID: UUID = UUID.fromString("ec884348-cd41-40a2-9727-575d50bf1fd3")

        private const val PROFILE_STATE_EXTRA = "android.bluetooth.profile.extra.STATE"
        private const val PROFILE_STATE_CONNECTED = 2

        private const val ACTION_A2DP_SINK_CONNECTION =
            "android.bluetooth.a2dp-sink.profile.action.CONNECTION_STATE_CHANGED"
        private const val ACTION_HEADSET_CLIENT_CONNECTION =
            "android.bluetooth.headsetclient.profile.action.CONNECTION_STATE_CHANGED"

        /**
         * The window of 110 s is shorter than awaitConnection's default 120 s timeout.
         */
        private const val RETRY_WINDOW_MS = 110_000L
        private val RETRY_BACKOFF_MS = longArrayOf(1_000L, 3_000L, 5_000L)
        private const val CONNECTION_POLL_MS = 250L

        /**
         * Requires an enabled adapter and sets its name on a best-effort basis. It then opens both
         * servers and resolves the local address; on any failure the servers opened so far are
         * closed before the error propagates.
         */
        fun start(context: Context, configuredAddress: String? = null): WirelessCarPlayBluetooth {
            val adapter = (context.getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager)
                .adapter ?: throw IllegalStateException("Bluetooth is unavailable")
            if (!adapter.isEnabled) throw IllegalStateException("Bluetooth is disabled")
            runCatching { adapter.setName("Traffic Auto") }
            adapter.cancelDiscovery()
            val servers = mutableListOf<BluetoothServerSocket>()
            try {
                servers += adapter.listenUsingInsecureRfcommWithServiceRecord(
                    "Traffic Auto Wireless iAP",
                    IAP_SERVER_UUID
                )
                servers += adapter.listenUsingInsecureRfcommWithServiceRecord(
                    "Traffic Auto CarPlay",
                    CARPLAY_SERVICE_UUID
                )
                AppLog.i("CarPlay wireless Bluetooth services published (iAP2 + CarPlay)")
                return WirelessCarPlayBluetooth(
                    context = context.applicationContext,
                    adapter = adapter,
                    servers = servers,
                    localAddress = readLocalAddress(context, adapter, configuredAddress)
                )
            } catch (error: Throwable) {
                servers.forEach { runCatching { it.close() } }
                throw error
            }
        }

        /**
         * Takes the first valid MAC among the configured value, a system property, the secure
         * setting and the adapter address, in that order. For example, "AA:bb:01:02:03:04" becomes
         * the bytes 0xAA, 0xBB, 0x01, 0x02, 0x03, 0x04, with 0xAA wrapping to -86 in toByte. It
         * throws if no candidate qualifies.
         */
        private fun readLocalAddress(
            context: Context,
            adapter: BluetoothAdapter,
            configuredAddress: String?
        ): ByteArray {
            val address = listOf(
                configuredAddress.orEmpty(),
                readSystemProperty("persist.sys.bt_addr"),
                runCatching {
                    Settings.Secure.getString(context.contentResolver, "bluetooth_address").orEmpty()
                }.getOrDefault(""),
                runCatching { adapter.address.orEmpty() }.getOrDefault("")
            ).firstOrNull { it.validMac() }
                ?: throw IllegalStateException("Android did not expose the local Bluetooth address")
            AppLog.i("CarPlay wireless: Bluetooth transport identifier $address")
            return address.split(':').map { it.toInt(radix = 16).toByte() }.toByteArray()
        }

        /**
         * Reads the property by reflection; any failure or non-string result gives an empty
         * string, which validMac rejects.
         */
        private fun readSystemProperty(name: String): String = runCatching {
            @SuppressLint("PrivateApi")
            val properties = Class.forName("android.os.SystemProperties")
            properties.getMethod("get", String::class.java).invoke(null, name) as? String
        }.getOrNull().orEmpty()

        /**
         * Accepts six colon-separated hex pairs in either case and rejects the one fixed address
         * listed.
         */
        private fun String.validMac(): Boolean =
            matches(Regex("(?i)([0-9a-f]{2}:){5}[0-9a-f]{2}")) &&
                this != "02:00:00:00:00:00"
    }
}
