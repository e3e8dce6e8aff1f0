/*
 * Coordinates which party owns the phone's Bluetooth link: idle standby, a wired projection or a
 * wireless projection. Ownership flags live under stateLock, and all blocking radio work runs in
 * order on one background worker. Standby connects the PAN profile to a bonded phone and polls
 * until AuthorizationTransport reports validated Bluetooth internet; a main-thread health check
 * re-requests it when that lapses. Starting a projection releases PAN, disconnects the media and
 * calls profiles and records them; session-end paths reconnect them, retrying up to three
 * attempts. Wireless hand-off borrows the uplink through suspendStandbyForWireless and
 * resumeStandbyAfterWireless, and claimForWiredUsb overrides it.
 */
package com.evtavan.headunitrevived.carplay

import android.Manifest
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothManager
import android.bluetooth.BluetoothProfile
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import androidx.core.content.ContextCompat
import com.evtavan.headunitrevived.security.AuthorizationTransport
import com.evtavan.headunitrevived.utils.AppLog
import com.evtavan.headunitrevived.utils.Settings
import java.util.UUID
import java.util.concurrent.CountDownLatch
import java.util.concurrent.Executors
import java.util.concurrent.ThreadFactory
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean

/**
 * Manages the Bluetooth PAN uplink to the paired iPhone around wired and
 * wireless CarPlay sessions, and suspends and restores the phone's
 * media/call profiles while a projection owns Bluetooth.
 */
object WiredBluetoothPanUplink {
    /**
     * Longest time runProfile blocks the worker waiting for a profile proxy callback and its
     * action before returning false.
     */
    private const val PROFILE_PROXY_TIMEOUT_MS = 4_000L
    private const val PAN_DISCONNECT_TIMEOUT_MS = 3_000L
    private const val INTERNET_POLL_MS = 200L
    /**
     * With the 200 ms poll interval, connectPan checks for validated internet roughly 8000 / 200 =
     * 40 times before giving up.
     */
    private const val INTERNET_SETTLE_TIMEOUT_MS = 8_000L
    /**
     * Period of standbyHealthCheck, both when it re-posts itself and when a finished request
     * reschedules it.
     */
    private const val STANDBY_HEALTH_INTERVAL_MS = 5_000L
    /**
     * Foreground recovery runs at most once per 10 s. Because lastForegroundRecoveryAtMs starts at
     * 0, a call within the first 10 s of elapsed realtime is also skipped.
     */
    private const val FOREGROUND_RECOVERY_DEBOUNCE_MS = 10_000L
    /**
     * Preference file and key holding the uppercase address written by rememberVehiclePhone and
     * read back by foreground recovery.
     */
    private const val RECOVERY_PREFS = "tm_bluetooth_recovery"
    private const val LAST_PHONE_ADDRESS = "last_vehicle_phone_address"
    /**
     * restoreProfileList counts attempts from 1, so a failing restore runs at most three times:
     * the first pass, then two retries, each starting 1.5 s after the previous pass finishes.
     */
    private const val AUDIO_RESTORE_RETRY_DELAY_MS = 1_500L
    private const val AUDIO_RESTORE_MAX_ATTEMPTS = 3
    /**
     * Profile ids passed to getProfileProxy and used as the numeric prefix in profileKey;
     * profileLabel maps the first two to "media" and "calls".
     */
    private const val PROFILE_A2DP_SINK = 11
    private const val PROFILE_HEADSET_CLIENT = 16
    private const val PROFILE_PAN = 5

    /**
     * Compared against each device's advertised service UUIDs in selectIPhone, so that a phone
     * offering it is preferred when no address is given.
     */
    private val NAP_UUID = UUID.fromString("00001116-0000-1000-8000-00805f9b34fb")
    /**
     * Single thread, so connect, disconnect and restore tasks never overlap and run in submission
     * order. Blocking waits (latch awaits, polling sleeps) happen here rather than on the caller's
     * thread. The daemon flag keeps the thread from holding the process open.
     */
    internal val worker = Executors.newSingleThreadExecutor(ThreadFactory { runnable ->
        Thread(runnable, "TM-wired-Bluetooth-session").apply { isDaemon = true }
    })
    /**
     * True from the moment a connectPan run is scheduled until it finishes; later requests then
     * only queue their callbacks and share that run's result.
     */
    private val requestInFlight = AtomicBoolean(false)
    /**
     * Together with the timestamp below, keeps at most one foreground recovery queued or running
     * at a time.
     */
    private val foregroundRecoveryInFlight = AtomicBoolean(false)
    @Volatile private var lastForegroundRecoveryAtMs = 0L
    /**
     * Completion callbacks, the standby health check and restore retry timers are all posted here,
     * so they run on the main thread.
     */
    private val mainHandler = Handler(Looper.getMainLooper())

    /**
     * Records which projection has disconnected the phone's audio profiles; only one owner is
     * allowed at a time, and NONE means no projection isolation is in effect.
     */
    private enum class IsolationOwner { NONE, WIRED, WIRELESS }

    /**
     * A profile id paired with the device it was connected to, recorded so that the connection can
     * be re-established later.
     */
    internal data class SuspendedProfile(val profile: Int, val device: BluetoothDevice)

    /**
     * Guards the flags, wireless snapshot and callback list declared from here on, and
     * requestInFlight's check-and-set in requestIfNeeded.
     */
    private val stateLock = Any()
    /**
     * The standing wish for standby set by startStandby and cleared by stopStandby; onSessionEnded
     * resets cycleActive to this value, and the health check runs only while it is true.
     */
    private var standbyDesired = false
    /**
     * Application context the main-thread health check uses when it re-issues a request.
     */
    private var standbyContext: Context? = null
    /**
     * Set while a wired cycle or standby is in progress; a finished connectPan reports readiness
     * only if this is still true, and onProjectionStarted refuses to isolate without it.
     */
    private var cycleActive = false
    /**
     * When true, wired USB outranks a wireless session: requestIfNeeded ignores wireless ownership
     * and wireless start, end and hand-off calls are refused.
     */
    private var wiredUsbPriority = false
    private var isolationOwner = IsolationOwner.NONE
    /**
     * Phone chosen by the last connectPan. While non-null, connectPan's polling loop keeps
     * waiting; disconnectManagedPan clears it.
     */
    internal var managedPanDevice: BluetoothDevice? = null
    /**
     * Preferred phone address for the current cycle, consulted before the phone found on the calls
     * or media profile.
     */
    internal var cycleDeviceAddress: String? = null
    /**
     * True while a wireless session has borrowed the uplink; standby requests and health checks
     * back off until it is cleared.
     */
    private var wirelessSessionOwnsPan = false
    private var wirelessPhone: BluetoothDevice? = null
    /**
     * Only the media and calls ids present at hand-off are kept; insertion order is preserved so
     * restores follow it.
     */
    private val wirelessAudioProfilesToRestore = linkedSetOf<Int>()
    /**
     * Completion callbacks of every request that joined one connectPan run; drained in that run's
     * finally block, so each is called exactly once.
     */
    private val readinessCallbacks = mutableListOf<(Boolean) -> Unit>()
    /**
     * Keyed by profileKey so each profile and device pair is stored once; putIfAbsent keeps the
     * first entry recorded.
     */
    internal val suspendedProfiles = linkedMapOf<String, SuspendedProfile>()

    /**
     * Turning standby on implies an active cycle immediately, so a projection starting before the
     * PAN is ready can still isolate.
     */
    fun startStandby(context: Context, reason: String) {
        val applicationContext = context.applicationContext
        // With the setting off, stopStandby releases anything still held.
        if (!Settings(applicationContext).wiredBluetoothPanAutoUplink) {
            stopStandby(applicationContext, "automatic Bluetooth hand-off disabled")
            return
        }
        synchronized(stateLock) {
            standbyDesired = true
            standbyContext = applicationContext
            cycleActive = true
        }
        val wirelessOwnsPan = synchronized(stateLock) { wirelessSessionOwnsPan }
        // The wired claim is skipped only while a wireless session borrows the uplink;
        // requestIfNeeded below then also backs off unless USB priority is set.
        if (!wirelessOwnsPan) {
            BluetoothPanSessionArbitrator.claimForWired()
        }
        AppLog.i("Wired Bluetooth PAN standby started: $reason")
        requestIfNeeded(applicationContext, reason)
    }

    /**
     * Flags are cleared synchronously so the health check, pending requests and restore retries
     * see the new state at once. Radio work is queued behind any running connectPan, which then
     * ends and finds cycleActive false.
     */
    fun stopStandby(context: Context, reason: String) {
        val applicationContext = context.applicationContext
        synchronized(stateLock) {
            standbyDesired = false
            standbyContext = null
            cycleActive = false
            isolationOwner = IsolationOwner.NONE
            wirelessSessionOwnsPan = false
            wiredUsbPriority = false
        }
        // Drops a pending health check so it cannot start a new PAN request after standby stops.
        mainHandler.removeCallbacks(standbyHealthCheck)
        BluetoothPanSessionArbitrator.releaseWiredClaim()
        // Order matters: PAN is released first, then the recorded audio profiles are reconnected,
        // and only then is the cycle's preferred address forgotten.
        worker.execute {
            disconnectManagedPan(applicationContext, reason)
            restoreAudioProfiles(applicationContext, reason)
            cycleDeviceAddress = null
            AppLog.i("Wired Bluetooth PAN standby stopped: $reason")
        }
    }

    /**
     * Every outcome reaches the completion on the main thread: false for each early exit,
     * otherwise the shared result of one connectPan run. For example, if two calls arrive while a
     * run is in flight, the second only adds its callback, and both receive the same value.
     */
    fun requestIfNeeded(
        context: Context,
        reason: String,
        completion: ((Boolean) -> Unit)? = null,
    ) {
        val applicationContext = context.applicationContext
        val wirelessOwnsPan = synchronized(stateLock) {
            // USB priority overrides a wireless session's hold on the uplink.
            wirelessSessionOwnsPan && !wiredUsbPriority
        }
        if (wirelessOwnsPan) {
            AppLog.i("Wired Bluetooth PAN: standby paused for wireless CarPlay")
            completion?.let { callback -> mainHandler.post { callback(false) } }
            return
        }
        if (!Settings(applicationContext).wiredBluetoothPanAutoUplink) {
            AppLog.i("Wired Bluetooth session: automatic Bluetooth hand-off is disabled")
            completion?.let { callback -> mainHandler.post { callback(false) } }
            return
        }
        if (!hasBluetoothPermission(applicationContext)) {
            AppLog.w("Wired Bluetooth session: Bluetooth permission is unavailable")
            completion?.let { callback -> mainHandler.post { callback(false) } }
            return
        }
        BluetoothPanSessionArbitrator.claimForWired()
        val shouldStartWorker = synchronized(stateLock) {
            cycleActive = true
            // This return leaves requestIfNeeded from inside the lock. The wired claim and
            // cycleActive have already been set by then.
            if (isolationOwner != IsolationOwner.NONE) {
                AppLog.i("Wired Bluetooth session: projection already isolated; ignoring duplicate USB attach")
                completion?.let { callback -> mainHandler.post { callback(false) } }
                return
            }
            // The callback is queued before the in-flight check, so a request joining a running
            // connectPan still receives that run's result.
            completion?.let(readinessCallbacks::add)
            if (requestInFlight.get()) {
                AppLog.i("Wired Bluetooth PAN: joining the active readiness request")
                return
            }
            requestInFlight.compareAndSet(false, true)
        }
        if (!shouldStartWorker) return
        worker.execute {
            var ready = false
            try {
                // May block the worker for up to the proxy timeout plus the 8 s internet wait.
                ready = connectPan(applicationContext, reason)
            } finally {
                requestInFlight.set(false)
                val callbacks = synchronized(stateLock) {
                    // A run that reaches validated internet still reports false if the cycle ended
                    // meanwhile, for example after stopStandby.
                    val deliveredReady = ready && cycleActive
                    readinessCallbacks.toList().also { readinessCallbacks.clear() } to deliveredReady
                }
                if (callbacks.first.isNotEmpty()) {
                    mainHandler.post {
                        callbacks.first.forEach { callback -> callback(callbacks.second) }
                    }
                }
                // Rescheduled after every run, ready or not; scheduleStandbyHealthCheck itself
                // decides whether standby conditions still hold.
                scheduleStandbyHealthCheck()
            }
        }
    }

    /**
     * Returns true only for the call that moves isolation from NONE to WIRED, and only during an
     * active cycle with the setting on; the isolation work then runs on the worker.
     */
    fun onProjectionStarted(context: Context, reason: String): Boolean {
        val applicationContext = context.applicationContext
        if (!Settings(applicationContext).wiredBluetoothPanAutoUplink) return false
        val started = synchronized(stateLock) {
            if (!cycleActive || isolationOwner != IsolationOwner.NONE) return false
            isolationOwner = IsolationOwner.WIRED
            true
        }
        if (!started) return false
        // The health check must not reconnect PAN while the projection owns Bluetooth.
        mainHandler.removeCallbacks(standbyHealthCheck)
        worker.execute {
            // Read on the worker after earlier tasks, so it reflects the phone a preceding
            // connectPan selected.
            val preferredAddress = managedPanDevice?.address ?: cycleDeviceAddress
            // Recorded before anything is disconnected, so both audio profiles are listed for
            // restore even when one is not connected and suspendAudioProfile finds no device for
            // it.
            rememberWiredAudioProfilesForRestore(applicationContext, preferredAddress, reason)
            disconnectManagedPan(applicationContext, reason)
            suspendAudioProfile(applicationContext, PROFILE_A2DP_SINK, preferredAddress, "media")
            suspendAudioProfile(applicationContext, PROFILE_HEADSET_CLIENT, preferredAddress, "calls")
            AppLog.i("Wired Bluetooth session: PAN/media/calls isolation completed ($reason)")
        }
        return true
    }

    /**
     * Requires an earlier suspendStandbyForWireless that stored the phone. Only profiles that were
     * connected at hand-off are disconnected, and they are not added to suspendedProfiles because
     * the wireless snapshot already holds them.
     */
    fun onWirelessProjectionStarted(context: Context, reason: String): Boolean {
        val applicationContext = context.applicationContext
        val target = synchronized(stateLock) {
            val phone = wirelessPhone
            if (!wirelessSessionOwnsPan || wiredUsbPriority || isolationOwner != IsolationOwner.NONE || phone == null) {
                return false
            }
            isolationOwner = IsolationOwner.WIRELESS
            phone to wirelessAudioProfilesToRestore.toSet()
        }
        mainHandler.removeCallbacks(standbyHealthCheck)
        worker.execute {
            val (phone, profiles) = target
            if (PROFILE_A2DP_SINK in profiles) {
                suspendAudioProfile(applicationContext, PROFILE_A2DP_SINK, phone.address, "media", rememberForRestore = false)
            }
            if (PROFILE_HEADSET_CLIENT in profiles) {
                suspendAudioProfile(applicationContext, PROFILE_HEADSET_CLIENT, phone.address, "calls", rememberForRestore = false)
            }
            AppLog.i("Wireless Bluetooth media/calls isolation completed ($reason)")
        }
        return true
    }

    /**
     * Acts only on wireless isolation that USB has not overridden. Taking the snapshot also clears
     * wirelessPhone, so a second call restores nothing. wirelessSessionOwnsPan stays set until
     * resumeStandbyAfterWireless.
     */
    fun onWirelessSessionEnded(context: Context, reason: String): Boolean {
        val applicationContext = context.applicationContext
        val shouldRestore = synchronized(stateLock) {
            if (isolationOwner != IsolationOwner.WIRELESS || wiredUsbPriority) return false
            isolationOwner = IsolationOwner.NONE
            takeWirelessRestoreProfilesLocked()
        }
        worker.execute {
            restoreProfileList(applicationContext, shouldRestore, reason)
            AppLog.i("Wireless Bluetooth media/calls restoration completed ($reason)")
        }
        return true
    }

    /**
     * Ignored while a wireless session holds isolation without USB priority. Cleanup is queued
     * only if something was in progress: an active cycle, wired isolation or an in-flight request.
     */
    fun onSessionEnded(context: Context, reason: String) {
        val applicationContext = context.applicationContext
        val shouldClean = synchronized(stateLock) {
            if (isolationOwner == IsolationOwner.WIRELESS && !wiredUsbPriority) return
            val hadCycle = cycleActive || isolationOwner == IsolationOwner.WIRED || requestInFlight.get()
            cycleActive = standbyDesired
            if (isolationOwner == IsolationOwner.WIRED) isolationOwner = IsolationOwner.NONE
            wiredUsbPriority = false
            hadCycle
        }
        if (!shouldClean) return
        worker.execute {
            // Takes the wired and wireless restore lists before deciding, so neither path sees
            // them twice.
            val audioProfilesToRestore = takeAudioProfilesForRestore()
            val keepStandby = synchronized(stateLock) { standbyDesired }
            // standbyDesired is re-read on the worker because standby may have started or stopped
            // after the lock above was released.
            if (keepStandby) {
                BluetoothPanSessionArbitrator.claimForWired()
                AppLog.i("Wired Bluetooth session: returning PAN to standby ($reason)")
                // Called from the worker, this only queues another connectPan behind the current
                // task. The audio restore is deferred to SessionEndedReadinessCallback, which also
                // receives false if the request is refused.
                requestIfNeeded(
                    applicationContext,
                    "wired session ended: $reason",
                    SessionEndedReadinessCallback(applicationContext, audioProfilesToRestore, reason),
                )
            } else {
                disconnectManagedPan(applicationContext, "wired session ended: $reason")
                restoreProfileList(applicationContext, audioProfilesToRestore, reason)
                cycleDeviceAddress = null
                BluetoothPanSessionArbitrator.releaseWiredClaim()
                AppLog.i("Wired Bluetooth session: cleanup completed ($reason)")
            }
        }
    }

    /**
     * Removing before posting keeps at most one health check pending.
     */
    private fun scheduleStandbyHealthCheck() {
        val shouldSchedule = synchronized(stateLock) {
            standbyDesired && isolationOwner == IsolationOwner.NONE && !wirelessSessionOwnsPan
        }
        if (!shouldSchedule) return
        mainHandler.removeCallbacks(standbyHealthCheck)
        mainHandler.postDelayed(standbyHealthCheck, STANDBY_HEALTH_INTERVAL_MS)
    }

    /**
     * Runs on the main thread. While validated Bluetooth internet is present it simply re-posts
     * itself; otherwise requestIfNeeded reconnects, and that run's finally block schedules the
     * next check.
     */
    private val standbyHealthCheck = object : Runnable {
        override fun run() {
            val context = synchronized(stateLock) {
                if (!standbyDesired || isolationOwner != IsolationOwner.NONE || wirelessSessionOwnsPan) {
                    null
                } else {
                    standbyContext
                }
            } ?: return
            if (AuthorizationTransport.hasValidatedBluetoothInternet(context)) {
                mainHandler.postDelayed(this, STANDBY_HEALTH_INTERVAL_MS)
                return
            }
            requestIfNeeded(context, "idle PAN standby health check")
        }
    }

    /**
     * Refused while USB priority or any isolation is active. A previous snapshot is replaced, and
     * only media and calls ids are kept: for example, {5, 11, 16} is stored as {11, 16}. PAN is
     * not disconnected here; only the wired claim is released.
     */
    fun suspendStandbyForWireless(
        context: Context,
        phone: BluetoothDevice,
        connectedAudioProfiles: Set<Int>,
        reason: String,
    ): Boolean {
        val suspended = synchronized(stateLock) {
            if (wiredUsbPriority || isolationOwner != IsolationOwner.NONE) {
                false
            } else {
                wirelessSessionOwnsPan = true
                standbyContext = context.applicationContext
                wirelessPhone = phone
                wirelessAudioProfilesToRestore.clear()
                wirelessAudioProfilesToRestore += connectedAudioProfiles.filter {
                    it == PROFILE_A2DP_SINK || it == PROFILE_HEADSET_CLIENT
                }
                true
            }
        }
        if (!suspended) {
            AppLog.i("Wired Bluetooth PAN: wireless hand-off denied ($reason)")
            return false
        }
        rememberVehiclePhone(context.applicationContext, phone)
        mainHandler.removeCallbacks(standbyHealthCheck)
        BluetoothPanSessionArbitrator.releaseWiredClaim()
        AppLog.i("Wired Bluetooth PAN: lent to wireless CarPlay ($reason)")
        return true
    }

    /**
     * Does nothing unless a wireless session holds the uplink. If a wired projection or USB
     * priority now owns Bluetooth, the wireless snapshot is left in place for
     * takeAudioProfilesForRestore to collect when that session ends. Standby restarts only if it
     * is still wanted and nothing else owns the radio.
     */
    fun resumeStandbyAfterWireless(context: Context, reason: String) {
        val applicationContext = context.applicationContext
        val resume = synchronized(stateLock) {
            if (!wirelessSessionOwnsPan) return
            wirelessSessionOwnsPan = false
            val audioProfiles = if (wiredUsbPriority || isolationOwner != IsolationOwner.NONE) {
                emptyList()
            } else {
                takeWirelessRestoreProfilesLocked()
            }
            Pair(
                standbyDesired && !wiredUsbPriority && isolationOwner == IsolationOwner.NONE,
                audioProfiles,
            )
        }
        val (shouldStart, audioProfiles) = resume
        if (audioProfiles.isNotEmpty()) {
            worker.execute { restoreProfileList(applicationContext, audioProfiles, reason) }
        }
        if (shouldStart) {
            BluetoothPanSessionArbitrator.claimForWired()
            AppLog.i("Wired Bluetooth PAN: resumed after wireless CarPlay ($reason)")
            requestIfNeeded(applicationContext, "wireless CarPlay ended: $reason")
        }
    }

    /**
     * Also drops wireless isolation so that onProjectionStarted can take WIRED ownership. The
     * wireless snapshot is kept and restored with the wired session's profiles.
     */
    fun claimForWiredUsb(reason: String) {
        synchronized(stateLock) {
            wiredUsbPriority = true
            wirelessSessionOwnsPan = false
            cycleActive = true
            if (isolationOwner == IsolationOwner.WIRELESS) isolationOwner = IsolationOwner.NONE
        }
        mainHandler.removeCallbacks(standbyHealthCheck)
        BluetoothPanSessionArbitrator.claimForWired()
        AppLog.i("Wired Bluetooth PAN: USB priority claimed ($reason)")
    }

    val isWiredUsbPriorityActive: Boolean
        get() = synchronized(stateLock) { wiredUsbPriority }

    /**
     * Skipped while any projection or USB priority holds Bluetooth, or while either
     * CarPlayMediaBus flag is set.
     */
    fun reconnectLastVehiclePhoneOnForeground(context: Context, reason: String) {
        val applicationContext = context.applicationContext
        if (!hasBluetoothPermission(applicationContext)) {
            AppLog.w("Bluetooth foreground recovery skipped: permission unavailable")
            return
        }
        val state = synchronized(stateLock) {
            isolationOwner == IsolationOwner.NONE && !wirelessSessionOwnsPan && !wiredUsbPriority
        }
        if (!state || CarPlayMediaBus.connectionActive || CarPlayMediaBus.sessionActive) {
            AppLog.i("Bluetooth foreground recovery skipped: projection owns the radio")
            return
        }
        val now = SystemClock.elapsedRealtime()
        // The timestamp is updated only after both checks pass, so a refused call does not extend
        // the debounce window.
        if (now - lastForegroundRecoveryAtMs < FOREGROUND_RECOVERY_DEBOUNCE_MS ||
            !foregroundRecoveryInFlight.compareAndSet(false, true)
        ) {
            return
        }
        lastForegroundRecoveryAtMs = now
        worker.execute {
            try {
                val adapter = bluetoothAdapter(applicationContext)
                val bondedDevices = adapter?.bondedDevices.orEmpty()
                val rememberedAddress = applicationContext
                    .getSharedPreferences(RECOVERY_PREFS, Context.MODE_PRIVATE)
                    .getString(LAST_PHONE_ADDRESS, null)
                // A remembered address is used only while it still belongs to a bonded phone;
                // otherwise selection falls back to selectIPhone, which prefers the cycle's
                // address.
                val phone = rememberedAddress
                    ?.let { address ->
                        bondedDevices.firstOrNull {
                            it.address.equals(address, ignoreCase = true) && isBondedPhone(it)
                        } ?: selectIPhone(bondedDevices, cycleDeviceAddress)
                    }
                    ?: selectIPhone(bondedDevices, cycleDeviceAddress)
                if (phone == null) {
                    AppLog.w(
                        "Bluetooth foreground recovery skipped: no unambiguous paired iPhone " +
                            "bonded=${bondedDevices.count(::isBondedPhone)}"
                    )
                    return@execute
                }
                rememberVehiclePhone(applicationContext, phone)
                cycleDeviceAddress = phone.address
                // Calls come before media: grouping in restoreProfileList keeps first-appearance
                // order, so the calls profile is reconnected first.
                restoreProfileList(
                    applicationContext,
                    listOf(
                        SuspendedProfile(PROFILE_HEADSET_CLIENT, phone),
                        SuspendedProfile(PROFILE_A2DP_SINK, phone),
                    ),
                    reason,
                )
                AppLog.i("Bluetooth foreground recovery requested for ${phone.address} ($reason)")
            } finally {
                // Runs on every exit, including the early return above, so a later foreground
                // event can try again after the debounce window.
                foregroundRecoveryInFlight.set(false)
            }
        }
    }

    /**
     * Returns whether validated Bluetooth internet exists when waiting ends, whichever phone it
     * came from. If the adapter or proxy is unavailable, no connect is issued and the result
     * depends only on the existing network state.
     */
    private fun connectPan(context: Context, reason: String): Boolean {
        // The cycle's address wins; otherwise the phone currently connected on calls or media is
        // preferred, at the cost of up to two extra proxy round trips.
        val preferredAddress = cycleDeviceAddress ?: findActivePhoneAddress(context)
        runProfile(context, PROFILE_PAN, "PAN connect") { adapter, proxy ->
            val device = selectIPhone(adapter.bondedDevices, preferredAddress)
            if (device == null) {
                AppLog.w(
                    "Wired Bluetooth PAN: no unambiguous paired iPhone was found " +
                        "bonded=${adapter.bondedDevices.count(::isBondedPhone)}"
                )
                return@runProfile
            }
            managedPanDevice = device
            val state = proxy.getConnectionState(device)
            AppLog.i(
                "Wired Bluetooth PAN: $reason device=${device.address} state=$state",
            )
            // connect is issued only when the phone is not already connected on PAN; a rejected
            // request is logged, and the wait below still runs.
            if (state != BluetoothProfile.STATE_CONNECTED) {
                val initiated = invokeDeviceMethod(proxy, "connect", device)
                if (!initiated) {
                    AppLog.w("Wired Bluetooth PAN: connect was not accepted by the system")
                }
            }
        }
        val deadline = SystemClock.elapsedRealtime() + INTERNET_SETTLE_TIMEOUT_MS
        // Leaves early when managedPanDevice is null, for example when no phone was ever selected.
        while (
            managedPanDevice != null &&
            SystemClock.elapsedRealtime() < deadline &&
            !AuthorizationTransport.hasValidatedBluetoothInternet(context)
        ) {
            SystemClock.sleep(INTERNET_POLL_MS)
        }
        val networkReady = AuthorizationTransport.hasValidatedBluetoothInternet(context)
        AppLog.i("Wired Bluetooth PAN: validated=$networkReady")
        return networkReady
    }


    /**
     * Each lookup waits for its proxy, so the assignment is made before the next profile is
     * checked, and the calls profile wins when both match.
     */
    private fun findActivePhoneAddress(context: Context): String? {
        // Looks for a bonded phone connected on the calls profile, then on the media profile.
        var phone: BluetoothDevice? = null
        listOf(PROFILE_HEADSET_CLIENT, PROFILE_A2DP_SINK)
            .forEach { profile ->
                if (phone == null) {
                    runProfile(context, profile, "${profileLabel(profile)} active-phone lookup") { _, proxy ->
                        phone = proxy.connectedDevices.firstOrNull(::isBondedPhone)
                    }
                }
            }
        phone?.let { selected ->
            AppLog.i("Wired Bluetooth PAN: selected active vehicle phone device=${selected.address}")
        }
        return phone?.address
    }

    /**
     * Disconnects every bonded phone connected on PAN, plus the managed phone, deduplicated by
     * address. managedPanDevice is cleared even if the proxy could not be reached.
     */
    private fun disconnectManagedPan(context: Context, reason: String) {
        runProfile(context, PROFILE_PAN, "PAN disconnect") { _, proxy ->
            val connected = proxy.connectedDevices.filter(::isBondedPhone) +
                listOfNotNull(managedPanDevice).filter(::isBondedPhone)
            connected.distinctBy(BluetoothDevice::getAddress).forEach { device ->
                invokeDeviceMethod(proxy, "disconnect", device)
                AppLog.d("Wired Bluetooth PAN: released $reason for ${device.address}")
            }
        }
        managedPanDevice = null
    }

    /**
     * Chooses among devices connected on this profile using selectIPhone's order. A pair is
     * recorded before it is disconnected, so it can be restored even if the disconnect fails.
     */
    private fun suspendAudioProfile(
        context: Context,
        profile: Int,
        preferredAddress: String?,
        label: String,
        rememberForRestore: Boolean = true,
    ) {
        runProfile(context, profile, "$label disconnect") { _, proxy ->
            val device = selectIPhone(proxy.connectedDevices.toSet(), preferredAddress)
            if (device == null) {
                AppLog.w("Wired Bluetooth $label: active bonded phone not found")
                return@runProfile
            }
            if (rememberForRestore) {
                suspendedProfiles.putIfAbsent(
                    profileKey(profile, device),
                    SuspendedProfile(profile, device),
                )
            }
            invokeDeviceMethod(proxy, "disconnect", device)
            AppLog.i("Wired Bluetooth $label disconnect finished for ${device.address}")
        }
    }

    private fun restoreAudioProfiles(context: Context, reason: String) {
        val audioProfilesToRestore = takeAudioProfilesForRestore()
        restoreProfileList(context, audioProfilesToRestore, reason)
    }

    /**
     * On duplicate keys the wired entry is kept because it comes first. Both sources are emptied,
     * so a second call returns an empty list.
     */
    private fun takeAudioProfilesForRestore(): List<SuspendedProfile> {
        val wiredProfilesToRestore = suspendedProfiles.values.toList()
        val wirelessProfilesToRestore = synchronized(stateLock) { takeWirelessRestoreProfilesLocked() }
        return (wiredProfilesToRestore + wirelessProfilesToRestore)
            .distinctBy { profileKey(it.profile, it.device) }
            .also { suspendedProfiles.clear() }
    }

    /**
     * Records both media and calls for the bonded phone with this address whether or not each is
     * connected now, so a later restore may connect a profile that was idle.
     */
    private fun rememberWiredAudioProfilesForRestore(
        context: Context,
        preferredAddress: String?,
        reason: String,
    ) {
        if (preferredAddress.isNullOrBlank()) {
            AppLog.w("Wired Bluetooth audio snapshot skipped: no active phone ($reason)")
            return
        }
        val device = bluetoothAdapter(context)
            ?.bondedDevices
            .orEmpty()
            .firstOrNull { it.address.equals(preferredAddress, ignoreCase = true) && isBondedPhone(it) }
        if (device == null) {
            AppLog.w(
                "Wired Bluetooth audio snapshot skipped: bonded phone unavailable " +
                    "device=$preferredAddress reason=$reason"
            )
            return
        }
        listOf(PROFILE_A2DP_SINK, PROFILE_HEADSET_CLIENT).forEach { profile ->
            suspendedProfiles.putIfAbsent(profileKey(profile, device), SuspendedProfile(profile, device))
        }
        AppLog.i(
            "Wired Bluetooth audio restore planned: media/calls device=${device.address} reason=$reason",
        )
    }

    /**
     * Opens one proxy per profile, requests connect for each target and reads the state right
     * away. If any target is not yet connected, the whole list is retried 1.5 s later, up to
     * attempt 3: a failing first pass at time t retries at roughly t + 1.5 s and again after that.
     * A retry is cancelled if any projection has taken Bluetooth by then. An unavailable adapter
     * flags nothing, so it triggers no retry.
     */
    internal fun restoreProfileList(
        context: Context,
        pending: List<SuspendedProfile>,
        reason: String,
        attempt: Int = 1,
    ) {
        if (pending.isEmpty()) return
        // A one-element array lets the proxy callbacks set the flag; runProfile's latch await
        // makes that write visible here.
        val needsVerification = BooleanArray(1)
        pending
            .groupBy { it.profile }
            .forEach { (profile, profileTargets) ->
                runProfile(context, profile, "profile restore") { _, proxy ->
                    profileTargets.forEach { target ->
                        invokeDeviceMethod(proxy, "connect", target.device)
                        val finalState = proxy.getConnectionState(target.device)
                        AppLog.i(
                            "Wired Bluetooth $reason ${profileLabel(profile)} attempt=$attempt: " +
                                "${target.device.address} state=$finalState",
                        )
                        if (finalState != BluetoothProfile.STATE_CONNECTED) {
                            needsVerification[0] = true
                        }
                    }
                }
            }
        if (needsVerification[0] && attempt < AUDIO_RESTORE_MAX_ATTEMPTS) {
            mainHandler.postDelayed(
                {
                    val shouldRetry = synchronized(stateLock) {
                        isolationOwner == IsolationOwner.NONE && !wirelessSessionOwnsPan && !wiredUsbPriority
                    }
                    if (shouldRetry) {
                        worker.execute { restoreProfileList(context, pending, reason, attempt + 1) }
                    } else {
                        AppLog.i("Wired Bluetooth audio restore retry cancelled: a new projection owns Bluetooth")
                    }
                },
                AUDIO_RESTORE_RETRY_DELAY_MS,
            )
        }
    }

    /**
     * The caller must hold stateLock. Returns one entry per stored profile for the saved phone, or
     * an empty list without a phone, and clears both fields either way.
     */
    private fun takeWirelessRestoreProfilesLocked(): List<SuspendedProfile> {
        val phone = wirelessPhone
        val targets = phone?.let { device ->
            wirelessAudioProfilesToRestore.map { SuspendedProfile(it, device) }
        } ?: emptyList()
        wirelessPhone = null
        wirelessAudioProfilesToRestore.clear()
        return targets
    }

    /**
     * Returns true only if the listener fired before the timeout. A true result does not mean the
     * action succeeded: its exceptions are only logged, and a service disconnect also releases the
     * wait without running it. The action runs on the listener's thread, not the caller's, and the
     * proxy is closed right after.
     */
    private fun runProfile(
        context: Context,
        profile: Int,
        label: String,
        action: (BluetoothAdapter, BluetoothProfile) -> Unit,
    ): Boolean {
        val adapter = bluetoothAdapter(context)
        // Any exception while reading isEnabled counts as disabled.
        if (adapter == null || !runCatching { adapter.isEnabled }.getOrDefault(false)) {
            AppLog.w("Wired Bluetooth $label: adapter is unavailable")
            return false
        }
        val finished = CountDownLatch(1)
        val listener = object : BluetoothProfile.ServiceListener {
            override fun onServiceConnected(requestedProfile: Int, proxy: BluetoothProfile) {
                try {
                    action(adapter, proxy)
                } catch (throwable: Throwable) {
                    AppLog.w("Wired Bluetooth $label failed: ${throwable.message}")
                } finally {
                    adapter.closeProfileProxy(requestedProfile, proxy)
                    finished.countDown()
                }
            }

            override fun onServiceDisconnected(requestedProfile: Int) {
                finished.countDown()
            }
        }
        // An exception from getProfileProxy is treated like a false result.
        val requested = runCatching {
            adapter.getProfileProxy(context.applicationContext, listener, profile)
        }.onFailure { throwable ->
            AppLog.w("Wired Bluetooth $label proxy request failed: ${throwable.message}")
        }.getOrDefault(false)
        if (!requested) {
            AppLog.w(
                "Wired Bluetooth $label: profile proxy was rejected " +
                    "profile=$profile sdk=${Build.VERSION.SDK_INT}",
            )
            return false
        }
        // On timeout the request is not cancelled, so the action can still run later.
        if (!finished.await(PROFILE_PROXY_TIMEOUT_MS, TimeUnit.MILLISECONDS)) {
            AppLog.w(
                "Wired Bluetooth $label: profile proxy timed out " +
                    "profile=$profile sdk=${Build.VERSION.SDK_INT}",
            )
            return false
        }
        return true
    }


    /**
     * Invokes `methodName(BluetoothDevice)` on the profile proxy through
     * reflection, searching public and then declared (possibly hidden) methods
     * up the class hierarchy. Returns the method's Boolean result, or false
     * when the method is missing, fails or returns something else.
     */
    internal fun invokeDeviceMethod(proxy: BluetoothProfile, methodName: String, device: BluetoothDevice): Boolean = runCatching {
        val publicMethod = runCatching {
            proxy.javaClass.getMethod(methodName, BluetoothDevice::class.java)
        }.getOrNull()
        // getDeclaredMethod sees only one class, so the search walks superclasses and takes the
        // first match.
        val hiddenMethod = generateSequence<Class<*>>(proxy.javaClass) { it.superclass }
            .mapNotNull { type ->
                runCatching { type.getDeclaredMethod(methodName, BluetoothDevice::class.java) }.getOrNull()
            }
            .firstOrNull()
        val method = publicMethod ?: hiddenMethod
            ?: throw NoSuchMethodException("${proxy.javaClass.name}.$methodName(BluetoothDevice)")
        // A failure to make the method accessible is ignored; any error from invoke is caught by
        // the outer runCatching.
        runCatching { method.isAccessible = true }
        val result = method.invoke(proxy, device)
        // A non-Boolean result, including null from a void method, is reported as false.
        result as? Boolean ?: false
    }.onFailure { throwable ->
        val cause = throwable.cause ?: throwable
        AppLog.w(
            "Wired Bluetooth $methodName failed for ${device.address}: " +
                "${cause.javaClass.simpleName}: ${cause.message}; proxy=${proxy.javaClass.name} " +
                "sdk=${Build.VERSION.SDK_INT}",
        )
    }.getOrDefault(false)

    /**
     * Order of choice: the preferred address, compared case-insensitively among bonded phones;
     * then the first phone advertising NAP_UUID; then a classic phone, but only if exactly one
     * exists. For example, two classic phones with neither advertising it give null. An address
     * not in the set is ignored.
     */
    internal fun selectIPhone(
        devices: Set<BluetoothDevice>,
        preferredAddress: String? = null,
    ): BluetoothDevice? {
        val bondedPhones = devices.filter(::isBondedPhone)
        if (preferredAddress != null) {
            bondedPhones.firstOrNull { it.address.equals(preferredAddress, ignoreCase = true) }?.let { return it }
        }
        // Prefer a bonded phone advertising the NAP service; otherwise accept
        // only a single bonded classic device.
        return bondedPhones.firstOrNull { runCatching { it.uuids?.any { uuid -> uuid.uuid == NAP_UUID } == true }.getOrDefault(false) }
            ?: bondedPhones.singleOrNull { runCatching { it.type == BluetoothDevice.DEVICE_TYPE_CLASSIC }.getOrDefault(false) }
    }

    /**
     * Any bonded device not typed as LE-only counts, including dual-mode and unknown types; an
     * exception while reading counts as not a phone.
     */
    internal fun isBondedPhone(device: BluetoothDevice): Boolean = runCatching {
        device.bondState == BluetoothDevice.BOND_BONDED &&
            device.type != BluetoothDevice.DEVICE_TYPE_LE
    }.getOrDefault(false)

    internal fun bluetoothAdapter(context: Context): BluetoothAdapter? = runCatching {
        (context.getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager).adapter
    }.getOrNull()


    /**
     * Stored in uppercase so later comparisons do not depend on case; apply writes asynchronously.
     */
    internal fun rememberVehiclePhone(context: Context, device: BluetoothDevice) {
        context.getSharedPreferences(RECOVERY_PREFS, Context.MODE_PRIVATE)
            .edit()
            .putString(LAST_PHONE_ADDRESS, device.address.uppercase())
            .apply()
    }

    /**
     * Posted on the main thread by requestIfNeeded, so it hands its work to the worker, keeping
     * radio calls off the main thread.
     */
    private data class SessionEndedReadinessCallback(
        private val context: Context,
        private val audioProfilesToRestore: List<SuspendedProfile>,
        private val reason: String,
    ) : (Boolean) -> Unit {
        override fun invoke(networkReady: Boolean) {
            // The worker re-reads standbyDesired because standby may have restarted or stopped
            // since the session ended. While standby stays, the profiles go back to
            // suspendedProfiles so that stopping standby restores them.
            worker.execute {
                val keepStandby = synchronized(stateLock) { standbyDesired }
                if (keepStandby) {
                    audioProfilesToRestore.forEach {
                        suspendedProfiles.putIfAbsent(profileKey(it.profile, it.device), it)
                    }
                    return@execute
                }
                disconnectManagedPan(context, "wired session cleanup: $reason")
                restoreProfileList(context, audioProfilesToRestore, reason)
                cycleDeviceAddress = null
                BluetoothPanSessionArbitrator.releaseWiredClaim()
            }
        }
    }

    /**
     * Uppercasing the address makes a lowercase and an uppercase form of the same address produce
     * the same key.
     */
    internal fun profileKey(profile: Int, device: BluetoothDevice): String =
        "$profile:${device.address.uppercase()}"

    internal fun profileLabel(profile: Int): String = when (profile) {
        PROFILE_A2DP_SINK -> "media"
        PROFILE_HEADSET_CLIENT -> "calls"
        else -> "profile-$profile"
    }

    /**
     * Below API level S no runtime check is made; from S on, BLUETOOTH_CONNECT must be granted.
     */
    private fun hasBluetoothPermission(context: Context): Boolean =
        Build.VERSION.SDK_INT < Build.VERSION_CODES.S ||
            ContextCompat.checkSelfPermission(
                context,
                Manifest.permission.BLUETOOTH_CONNECT,
            ) == PackageManager.PERMISSION_GRANTED
}
