package com.evtavan.headunitrevived.carplay.debug

import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothManager
import android.bluetooth.BluetoothProfile
import android.content.Context
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.os.SystemClock

import androidx.core.content.ContextCompat

import com.evtavan.headunitrevived.carplay.BluetoothPanSessionArbitrator
import com.evtavan.headunitrevived.carplay.WiredBluetoothPanUplink
import com.evtavan.headunitrevived.security.AuthorizationTransport
import com.evtavan.headunitrevived.utils.AppLog

import java.util.concurrent.atomic.AtomicBoolean

import kotlin.coroutines.resume

import kotlinx.coroutines.delay
import kotlinx.coroutines.suspendCancellableCoroutine

/**
 * Owns the short-lived Bluetooth PAN lease used by wireless transport
 * authentication. Callers fail closed if validated Bluetooth Internet does not
 * arrive before the deadline.
 */
object WirelessBluetoothPanBootstrap {
    /**
     * Profile id passed to getProfileProxy by both proxy helpers below.
     */
    private const val PROFILE_PAN = 5
    /**
     * Total budget for validated Bluetooth Internet to appear; at the 200 ms poll interval that is
     * about 90 checks before the final one.
     */
    private const val INTERNET_WAIT_MS = 18_000L
    private const val INTERNET_POLL_MS = 200L

    /**
     * owned is false when the phone was already PAN-connected before acquire ran, so releaseOwned
     * leaves that link up instead of disconnecting it.
     */
    private data class Lease(val address: String, val owned: Boolean)
    private data class ConnectResult(val accepted: Boolean, val alreadyConnected: Boolean)

    /**
     * Serializes the connect step in acquire with the disconnect step in releaseOwned, so the two
     * never run against the profile proxy at once.
     */
    private val operation = AtomicBoolean(false)
    /**
     * Volatile because the acquire coroutine and the release threads both read and clear it.
     */
    @Volatile
    private var activeLease: Lease? = null

    /**
     * Requests a PAN connection to [phone] and waits for validated Bluetooth Internet.
     */
    suspend fun acquire(context: Context, phone: BluetoothDevice): Boolean {
        // The application context is used because it is handed to background threads and to the
        // profile proxy request.
        val appContext = context.applicationContext
        if (!hasPermission(appContext)) {
            AppLog.w("Wireless PAN bootstrap: Bluetooth permission unavailable")
            return false
        }
        // When another connect or release is already running, this call sends no connect request
        // of its own and only waits, with the same deadline, for Internet to appear.
        if (!operation.compareAndSet(false, true)) {
            return awaitValidatedPanInternet(appContext, INTERNET_WAIT_MS)
        }

        // The session is finished only after the operation flag is cleared,
        // so the release thread can take the flag itself.
        var releaseAfterOperation = false
        // The finally block runs on every early return, so the operation flag is always cleared.
        try {
            // Wired has priority; its standby link is suspended for the wireless session.
            if (!WiredBluetoothPanUplink.suspendStandbyForWireless(
                    appContext,
                    phone,
                    WirelessCarPlayClassicPhone.connectedAudioProfileIds(phone),
                    "wireless authentication bootstrap"
                )
            ) {
                AppLog.i("Wireless PAN bootstrap: physical wired session has priority")
                return false
            }

            // A null result means the adapter was off or missing, the proxy did not arrive within
            // 8 s, or the action threw; the check below treats all of these as a rejection.
            val result = withPanProfile(appContext) { proxy ->
                val alreadyConnected = proxy.connectedDevices.any { it.address == phone.address }
                if (alreadyConnected) {
                    ConnectResult(true, true)
                } else {
                    // connect is looked up and called reflectively; any exception it throws
                    // arrives wrapped, and withPanProfile logs the unwrapped cause.
                    val connect = proxy.javaClass.getMethod(
                        "connect",
                        BluetoothDevice::class.java
                    )
                    // A null or non-Boolean return counts as not accepted.
                    ConnectResult((connect.invoke(proxy, phone) as? Boolean) ?: false, false)
                }
            }
            if (result?.accepted != true) {
                AppLog.w("Wireless PAN bootstrap: profile connection request was rejected")
                releaseAfterOperation = true
                return false
            }
            // The lease is recorded before the wired check, so that a later finish can disconnect
            // a link this call opened.
            activeLease = Lease(phone.address, owned = !result.alreadyConnected)
            // A wired USB session took priority after the connect, so the lease is given up and
            // wired standby is resumed.
            if (WiredBluetoothPanUplink.isWiredUsbPriorityActive) {
                AppLog.i("Wireless PAN bootstrap: connected link handed to wired USB")
                releaseAfterOperation = true
                return false
            }
            AppLog.i(
                "Wireless PAN bootstrap: request accepted=${result.accepted}" +
                    " alreadyConnected=${result.alreadyConnected}"
            )

            val ready = awaitValidatedPanInternet(appContext, INTERNET_WAIT_MS)
            if (!ready) {
                AppLog.w("Wireless PAN bootstrap: validated Bluetooth Internet did not arrive in time")
                releaseAfterOperation = true
                return false
            }
            AppLog.i("Wireless PAN bootstrap: validated Bluetooth Internet is ready")
            return true
        } finally {
            // Cleared before the finish thread starts, so that releaseOwned on that thread can
            // take the flag itself.
            operation.set(false)
            if (releaseAfterOperation) {
                // All three failure paths after the standby was suspended pass the same reason
                // text.
                finishWirelessSessionAsync(appContext, "Internet validation failed")
            }
        }
    }

    /**
     * Runs on its own thread because releaseOwned blocks for up to 8 s waiting for the profile
     * proxy; unlike finishWirelessSessionAsync it does not resume wired standby.
     */
    fun releaseOwnedAsync(context: Context, reason: String) {
        val appContext = context.applicationContext
        Thread(
            { releaseOwned(appContext, reason) },
            "TM-wireless-PAN-release"
        ).start()
    }

    /**
     * The order matters: the wireless link is released first, then the wired standby that acquire
     * suspended is resumed.
     */
    fun finishWirelessSessionAsync(context: Context, reason: String) {
        val appContext = context.applicationContext
        Thread(
            {
                releaseOwned(appContext, reason)
                WiredBluetoothPanUplink.resumeStandbyAfterWireless(appContext, reason)
            },
            "TM-wireless-PAN-finish"
        ).start()
    }

    private fun releaseOwned(context: Context, reason: String) {
        // Taking and clearing the lease first means a second concurrent release finds null and
        // does nothing.
        val lease = activeLease ?: return
        activeLease = null
        // Once wired claims the session, the lease is dropped without a disconnect, so the link
        // stays up for the wired uplink.
        if (BluetoothPanSessionArbitrator.isWiredClaimed()) {
            AppLog.i("Wireless PAN bootstrap: uplink handed to wired USB ($reason)")
            return
        }
        if (!lease.owned) {
            AppLog.i("Wireless PAN bootstrap: existing Internet lease left unchanged ($reason)")
            return
        }
        // If a connect or another release holds the flag, the lease is put back untouched; nothing
        // retries, so a later release call has to run for the disconnect to happen.
        if (!operation.compareAndSet(false, true)) {
            activeLease = lease
            return
        }
        try {
            // Yields null when the adapter is missing, the proxy request is refused, or the proxy
            // does not arrive within 8 s; that null is logged as accepted=null.
            val disconnected = runBlockingProfileAction(context) { proxy ->
                val currentDevices = proxy.connectedDevices
                // Prefers the device object the proxy reports as connected, and falls back to
                // building one from the stored address.
                val device = currentDevices.firstOrNull { it.address == lease.address }
                    ?: bluetoothDevice(context, lease.address)
                if (device != null) {
                    val disconnect = proxy.javaClass.getMethod(
                        "disconnect",
                        BluetoothDevice::class.java
                    )
                    (disconnect.invoke(proxy, device) as? Boolean) ?: false
                } else {
                    false
                }
            }
            AppLog.i("Wireless PAN bootstrap: temporary uplink release accepted=$disconnected ($reason)")
        } finally {
            operation.set(false)
        }
    }

    private suspend fun awaitValidatedPanInternet(
        context: Context,
        timeoutMs: Long
    ): Boolean {
        // Uses elapsedRealtime, which is monotonic, so changes to the wall clock do not affect the
        // deadline.
        val deadline = SystemClock.elapsedRealtime() + timeoutMs
        while (true) {
            // Wired priority ends the wait at once, even if Internet is about to validate.
            if (WiredBluetoothPanUplink.isWiredUsbPriorityActive) return false
            if (AuthorizationTransport.hasValidatedBluetoothInternet(context)) {
                return true
            }
            delay(INTERNET_POLL_MS)
            // One last check after the deadline. For example, with 18000 ms, Internet that
            // validates during the final 200 ms sleep still returns true.
            if (SystemClock.elapsedRealtime() >= deadline) {
                return AuthorizationTransport.hasValidatedBluetoothInternet(context)
            }
        }
    }

    /**
     * Suspends until the PAN proxy connects, the service disconnects, the request fails, or 8 s
     * pass; whichever comes first sets completed and resumes once with the action's value or null.
     */
    private suspend fun <T> withPanProfile(
        context: Context,
        action: (BluetoothProfile) -> T
    ): T? = suspendCancellableCoroutine { continuation ->
        val adapter = runCatching {
            (context.getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager).adapter
        }.getOrNull()
        // Disabled or missing Bluetooth resumes with null immediately, without asking for a proxy.
        if (adapter == null || !runCatching { adapter.isEnabled }.getOrDefault(false)) {
            continuation.resume(null)
            return@suspendCancellableCoroutine
        }

        // Guards the four completion paths (connect, disconnect, timeout, cancellation) so only
        // the first one takes effect.
        val completed = AtomicBoolean(false)
        val handler = Handler(Looper.getMainLooper())
        val timeout = Runnable {
            if (completed.compareAndSet(false, true) && continuation.isActive) {
                continuation.resume(null)
            }
        }
        val listener = object : BluetoothProfile.ServiceListener {
            override fun onServiceConnected(profile: Int, proxy: BluetoothProfile) {
                // A proxy that arrives after a timeout or cancellation is closed at once, so it is
                // not left open.
                if (!completed.compareAndSet(false, true)) {
                    runCatching { adapter.closeProfileProxy(profile, proxy) }
                    return
                }
                handler.removeCallbacks(timeout)
                val result = runCatching { action(proxy) }
                result.exceptionOrNull()?.let { error ->
                    val cause = error.cause ?: error
                    AppLog.w(
                        "Wireless PAN bootstrap: profile action failed " +
                            "${cause.javaClass.simpleName}: ${cause.message}"
                    )
                }
                val value = result.getOrNull()
                // The proxy is closed after every action, so each call opens a fresh proxy.
                runCatching { adapter.closeProfileProxy(profile, proxy) }
                if (continuation.isActive) continuation.resume(value)
            }

            override fun onServiceDisconnected(profile: Int) {
                if (completed.compareAndSet(false, true)) {
                    handler.removeCallbacks(timeout)
                    if (continuation.isActive) continuation.resume(null)
                }
            }
        }
        // Marking completed on cancellation makes a late proxy take the close-and-return branch
        // above.
        continuation.invokeOnCancellation {
            if (completed.compareAndSet(false, true)) {
                handler.removeCallbacks(timeout)
            }
        }
        // The timeout is posted before the request, so it is already pending if the callback comes
        // quickly; every completion path removes it.
        handler.postDelayed(timeout, PROFILE_PROXY_TIMEOUT_MS)
        val requested = runCatching {
            adapter.getProfileProxy(context, listener, PROFILE_PAN)
        }.getOrDefault(false)
        // getProfileProxy returning false means no callback will come, so the caller is resumed
        // with null here.
        if (!requested && completed.compareAndSet(false, true)) {
            handler.removeCallbacks(timeout)
            if (continuation.isActive) continuation.resume(null)
        }
    }

    private const val PROFILE_PROXY_TIMEOUT_MS = 8_000L

    /**
     * Blocking counterpart of withPanProfile, used from the release threads; it waits on a monitor
     * for up to 8 s instead of suspending.
     */
    private fun <T> runBlockingProfileAction(
        context: Context,
        action: (BluetoothProfile) -> T
    ): T? {
        // completed is written under the lock; result is written before the listener enters the
        // lock, so the waiting thread sees it after its synchronized wait ends.
        var completed = false
        var result: T? = null
        val adapter = runCatching {
            (context.getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager).adapter
        }.getOrNull() ?: return null
        val lock = Object()
        val listener = object : BluetoothProfile.ServiceListener {
            override fun onServiceConnected(profile: Int, proxy: BluetoothProfile) {
                // An exception from the action is swallowed and becomes a null result.
                result = runCatching { action(proxy) }.getOrNull()
                runCatching { adapter.closeProfileProxy(profile, proxy) }
                synchronized(lock) {
                    completed = true
                    lock.notifyAll()
                }
            }

            override fun onServiceDisconnected(profile: Int) {
                synchronized(lock) {
                    completed = true
                    lock.notifyAll()
                }
            }
        }
        val requested = runCatching {
            adapter.getProfileProxy(context, listener, PROFILE_PAN)
        }.getOrDefault(false)
        if (!requested) return null
        val deadline = SystemClock.elapsedRealtime() + PROFILE_PROXY_TIMEOUT_MS
        synchronized(lock) {
            while (!completed) {
                // The wait is recomputed each loop, so spurious or early wakeups still respect the
                // overall 8 s deadline; at the deadline, result is whatever has been set, usually
                // null.
                val remaining = deadline - SystemClock.elapsedRealtime()
                if (remaining <= 0L) break
                runCatching { lock.wait(remaining) }
            }
        }
        return result
    }

    /**
     * Returns null when there is no adapter, or when getRemoteDevice rejects the address as
     * invalid.
     */
    private fun bluetoothDevice(context: Context, address: String): BluetoothDevice? =
        runCatching {
            (context.getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager)
                .adapter?.getRemoteDevice(address)
        }.getOrNull()

    /**
     * BLUETOOTH_CONNECT is a runtime permission only from Android 12 (S); on earlier versions this
     * check always passes.
     */
    private fun hasPermission(context: Context): Boolean =
        Build.VERSION.SDK_INT < Build.VERSION_CODES.S ||
            ContextCompat.checkSelfPermission(
                context,
                android.Manifest.permission.BLUETOOTH_CONNECT
            ) == android.content.pm.PackageManager.PERMISSION_GRANTED
}
