/*
 * Collects CarPlay video and audio counters and logs them every five seconds, together with Wi-Fi
 * link details, this app's network traffic and Bluetooth state. Stream code feeds the atomic
 * counters through the on* hooks. A scheduled report drains every counter to zero, turns the
 * counts into rates over the elapsed interval, and may ask CarPlayMediaBus for a keyframe when
 * CarPlayRecoveryPolicy returns a reason. The hooks count only between start and stop, and stop
 * writes one final report before it removes the radio receiver and the scheduler. While the
 * monitor is active, a broadcast receiver logs Bluetooth and Wi-Fi radio events.
 */
package com.evtavan.headunitrevived.diagnostics

import android.Manifest
import android.bluetooth.BluetoothA2dp
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothHeadset
import android.bluetooth.BluetoothManager
import android.bluetooth.BluetoothProfile
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.NetworkInfo
import android.net.TrafficStats
import android.net.wifi.WifiManager
import android.os.Build
import android.os.Process
import android.os.SystemClock

import androidx.core.content.ContextCompat

import com.evtavan.headunitrevived.carplay.CarPlayMediaBus
import com.evtavan.headunitrevived.utils.AppLog

import java.util.Locale
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicLong

object CarPlayPerformanceMonitor {

    private const val REPORT_SECONDS = 5L
    private const val VIDEO_GAP_WARNING_MS = 100L
    /**
     * Minimum spacing between keyframe requests. Reports run every five seconds, so after one
     * request the next can come only about two reports later.
     */
    private const val RECOVERY_COOLDOWN_MS = 10_000L

    private val active = AtomicBoolean(false)
    /**
     * start increments this and captures the value. stop increments it again, so a periodic task
     * left over from an earlier run sees a mismatch and skips its report.
     */
    private val generation = AtomicLong(0)

    private val videoFrames = AtomicLong(0)
    private val videoBytes = AtomicLong(0)
    private val videoRendered = AtomicLong(0)
    private val videoLate = AtomicLong(0)
    private val videoDiscontinuities = AtomicLong(0)
    private val videoBacklogResets = AtomicLong(0)
    private val videoGapCount = AtomicLong(0)
    private val videoMaxGapMs = AtomicLong(0)
    /**
     * Elapsed-realtime time of the last received video frame. It is zero only after a reset, and
     * that makes the first frame of a run record no gap.
     */
    private val lastVideoAtMs = AtomicLong(0)

    private val audioPackets = AtomicLong(0)
    private val audioBytes = AtomicLong(0)
    private val audioGaps = AtomicLong(0)
    private val audioResyncs = AtomicLong(0)
    private val audioDecryptFailures = AtomicLong(0)
    private val audioOutputDrops = AtomicLong(0)

    /**
     * Single daemon thread that runs the periodic report. It exists only between start and stop.
     */
    @Volatile private var executor: ScheduledExecutorService? = null
    @Volatile private var reportStartedMs = 0L
    /**
     * Time of the last keyframe request, used by the cooldown check. It is reset to zero on start.
     */
    @Volatile private var lastRecoveryAtMs = 0L
    @Volatile private var wifiLinkRecoveryEnabled = false
    @Volatile private var appContext: Context? = null
    /**
     * TrafficStats totals from the previous report, or from start. Each traffic line is computed
     * as the difference from these values.
     */
    @Volatile private var previousUidRxBytes = 0L
    @Volatile private var previousUidTxBytes = 0L
    @Volatile private var previousUidRxPackets = 0L
    @Volatile private var previousUidTxPackets = 0L
    /**
     * Guards registering and unregistering so the receiver is never registered twice or
     * unregistered when it was never registered.
     */
    @Volatile private var radioReceiverRegistered = false

    /**
     * The recovery flag is stored before the active check. A second start while already running
     * therefore updates only the flag and keeps the counters, receiver and scheduler as they are.
     */
    @Synchronized
    fun start(context: Context, wifiLinkRecoveryEnabled: Boolean) {
        this.wifiLinkRecoveryEnabled = wifiLinkRecoveryEnabled
        if (!active.compareAndSet(false, true)) return

        resetCounters()
        val applicationContext = context.applicationContext
        appContext = applicationContext
        registerRadioReceiver(applicationContext)
        reportStartedMs = SystemClock.elapsedRealtime()
        // Captured by the scheduled task so it can tell whether it still belongs to the current
        // run.
        val runGeneration = generation.incrementAndGet()
        executor = Executors.newSingleThreadScheduledExecutor { runnable ->
            Thread(runnable, "tm-carplay-performance").apply { isDaemon = true }
        }.also { scheduler ->
            scheduler.scheduleAtFixedRate(
                {
                    // Both checks are needed: stop clears active and bumps the generation, and a
                    // task from an older executor may still fire during shutdown.
                    if (active.get() && generation.get() == runGeneration) {
                        report(final = false)
                    }
                },
                REPORT_SECONDS,
                REPORT_SECONDS,
                TimeUnit.SECONDS
            )
        }
        AppLog.i("CarPlay performance monitor started; interval=${REPORT_SECONDS}s wifiLinkRecovery=$wifiLinkRecoveryEnabled")
    }

    /**
     * The order matters here. The final report needs appContext for its Wi-Fi and Bluetooth
     * snapshots, and unregistering the receiver also uses appContext, so appContext is cleared
     * last.
     */
    @Synchronized
    fun stop(reason: String) {
        // Clearing active first stops the hooks from counting, so the final report drains a stable
        // set of counters. A stop without an active run does nothing.
        if (!active.compareAndSet(true, false)) return
        report(final = true, reason = reason)
        unregisterRadioReceiver()
        generation.incrementAndGet()
        executor?.shutdownNow()
        executor = null
        appContext = null
        wifiLinkRecoveryEnabled = false
    }

    /**
     * Gap example: frames that arrive at 1000 ms and 1150 ms give a 150 ms gap. Because that is at
     * least 100 ms, gap100 goes up by one, and the maximum gap becomes 150 unless a larger gap was
     * already recorded in this interval.
     */
    fun onVideoReceived(bytes: Int, late: Boolean, discontinuity: Boolean) {
        if (!active.get()) return
        val now = SystemClock.elapsedRealtime()
        val previous = lastVideoAtMs.getAndSet(now)
        if (previous > 0L) {
            // Concurrent callers can swap timestamps out of order, which would give a negative
            // difference, so it is clamped to zero.
            val gap = (now - previous).coerceAtLeast(0L)
            if (gap >= VIDEO_GAP_WARNING_MS) videoGapCount.incrementAndGet()
            updateMaximum(videoMaxGapMs, gap)
        }
        videoFrames.incrementAndGet()
        // Negative byte counts add nothing instead of lowering the total.
        videoBytes.addAndGet(bytes.coerceAtLeast(0).toLong())
        if (late) videoLate.incrementAndGet()
        if (discontinuity) videoDiscontinuities.incrementAndGet()
    }

    fun onVideoRendered() {
        if (active.get()) videoRendered.incrementAndGet()
    }

    fun onVideoBacklogReset() {
        if (active.get()) videoBacklogResets.incrementAndGet()
    }

    fun onAudioReceived(bytes: Int) {
        if (!active.get()) return
        audioPackets.incrementAndGet()
        audioBytes.addAndGet(bytes.coerceAtLeast(0).toLong())
    }

    fun onAudioGap() {
        if (active.get()) audioGaps.incrementAndGet()
    }

    fun onAudioResynchronized() {
        if (active.get()) audioResyncs.incrementAndGet()
    }

    fun onAudioDecryptFailure() {
        if (active.get()) audioDecryptFailures.incrementAndGet()
    }

    fun onAudioOutputDrop() {
        if (active.get()) audioOutputDrops.incrementAndGet()
    }

    /**
     * Each call covers the time since the previous report and then restarts the interval.
     * elapsedMs is kept at one millisecond or more so the rate divisions never divide by zero.
     */
    private fun report(final: Boolean, reason: String = "") {
        val now = SystemClock.elapsedRealtime()
        val elapsedMs = (now - reportStartedMs).coerceAtLeast(1L)
        reportStartedMs = now
        val seconds = elapsedMs / 1000.0

        // getAndSet(0) drains each counter, so every report shows only its own interval. A hook
        // that fires between two reads is counted in the next report.
        val frames = videoFrames.getAndSet(0)
        val videoByteCount = videoBytes.getAndSet(0)
        val rendered = videoRendered.getAndSet(0)
        val late = videoLate.getAndSet(0)
        val discontinuities = videoDiscontinuities.getAndSet(0)
        val backlogResets = videoBacklogResets.getAndSet(0)
        val gaps = videoGapCount.getAndSet(0)
        // The maximum gap restarts with each interval, but lastVideoAtMs is kept. A gap that
        // crosses a report boundary is therefore counted in the new interval.
        val maxGapMs = videoMaxGapMs.getAndSet(0)

        val packets = audioPackets.getAndSet(0)
        val audioByteCount = audioBytes.getAndSet(0)
        val missingPackets = audioGaps.getAndSet(0)
        val audioReset = audioResyncs.getAndSet(0)
        val decryptFailures = audioDecryptFailures.getAndSet(0)
        val outputDrops = audioOutputDrops.getAndSet(0)

        val wifi = wifiSnapshot()
        val traffic = trafficSnapshot(elapsedMs)
        val bluetooth = bluetoothSnapshot()
        val suffix = if (final) "; final=$reason" else ""
        // Worked rates over 5000 ms: 150 frames give 30.0fps, 3,125,000 video bytes give 5.00Mbps
        // (bytes×8/s/1,000,000), and 512,000 audio bytes give 100.0KBps (bytes/s/1024).
        AppLog.i(
            "CarPlay performance %.1fs: videoRx=%.1ffps/%.2fMbps rendered=%.1ffps gap100=%d maxGap=%dms late=%d discontinuity=%d backlog=%d; audioRx=%.1fpps/%.1fKBps gaps=%d resync=%d decrypt=%d outputDrops=%d; %s %s %s%s".format(
                Locale.US,
                seconds,
                frames / seconds,
                videoByteCount * 8.0 / seconds / 1_000_000.0,
                rendered / seconds,
                gaps,
                maxGapMs,
                late,
                discontinuities,
                backlogResets,
                packets / seconds,
                audioByteCount / seconds / 1024.0,
                missingPackets,
                audioReset,
                decryptFailures,
                outputDrops,
                wifi.log,
                traffic,
                bluetooth,
                suffix
            )
        )
        // Uses the counts drained above, so recovery decisions are based on the same interval that
        // was just logged.
        maybeRequestLightRecovery(frames, rendered, packets, wifi, final)
    }

    /**
     * Any exception, including a failed cast of a system service, becomes an unavailable snapshot
     * named after the exception class. Without an appContext, that is, after stop, it returns
     * unavailable straight away.
     */
    private fun wifiSnapshot(): WifiSnapshot {
        val context = appContext ?: return WifiSnapshot.unavailable()
        return runCatching {
            val wifiManager = context.getSystemService(Context.WIFI_SERVICE) as WifiManager
            @Suppress("DEPRECATION")
            val info = wifiManager.connectionInfo
            // Separate receive and transmit link speeds are read only on Android Q and later.
            // Earlier versions report the single legacy link speed for both.
            @Suppress("DEPRECATION")
            val rxLinkMbps = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) info.rxLinkSpeedMbps else info.linkSpeed
            @Suppress("DEPRECATION")
            val txLinkMbps = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) info.txLinkSpeedMbps else info.linkSpeed
            val connectivityManager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
            val activeNetwork = connectivityManager.activeNetwork
            val capabilities = activeNetwork?.let(connectivityManager::getNetworkCapabilities)
            val activeWifi = capabilities?.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) == true
            val validated = capabilities?.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED) == true
            @Suppress("DEPRECATION")
            val networkIsSuspended = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                capabilities?.hasCapability(NetworkCapabilities.NET_CAPABILITY_NOT_SUSPENDED) == false
            } else false
            WifiSnapshot(
                log = "wifiRssi=${info.rssi}dBm link=${info.linkSpeed}Mbps rxLink=${rxLinkMbps}Mbps txLink=${txLinkMbps}Mbps freq=${info.frequency}MHz " +
                    "supplicant=${info.supplicantState} activeWifi=$activeWifi validated=$validated suspended=$networkIsSuspended " +
                    "metered=${connectivityManager.isActiveNetworkMetered}",
                legacyLinkMbps = info.linkSpeed,
                rxLinkMbps = rxLinkMbps,
                txLinkMbps = txLinkMbps
            )
        }.getOrElse { WifiSnapshot.unavailable(it.javaClass.simpleName) }
    }

    /**
     * This advances the stored baselines, so it must run exactly once per report or the next delta
     * will cover the wrong span.
     */
    private fun trafficSnapshot(elapsedMs: Long): String {
        val uid = Process.myUid()
        val rxBytes = TrafficStats.getUidRxBytes(uid)
        val txBytes = TrafficStats.getUidTxBytes(uid)
        val rxPackets = TrafficStats.getUidRxPackets(uid)
        val txPackets = TrafficStats.getUidTxPackets(uid)
        val seconds = elapsedMs.coerceAtLeast(1L) / 1000.0
        val deltaRxBytes = trafficDelta(rxBytes, previousUidRxBytes)
        val deltaTxBytes = trafficDelta(txBytes, previousUidTxBytes)
        val deltaRxPackets = trafficDelta(rxPackets, previousUidRxPackets)
        val deltaTxPackets = trafficDelta(txPackets, previousUidTxPackets)
        previousUidRxBytes = rxBytes
        previousUidTxBytes = txBytes
        previousUidRxPackets = rxPackets
        previousUidTxPackets = txPackets
        // Example: an rx delta of 6,250,000 bytes over 5 s gives 10.00Mbps, and 2,500 packets give
        // 500.0pps.
        return "appTraffic=rx%.2fMbps/tx%.2fMbps rxPackets=%.1fpps txPackets=%.1fpps".format(
            Locale.US,
            deltaRxBytes * 8.0 / seconds / 1_000_000.0,
            deltaTxBytes * 8.0 / seconds / 1_000_000.0,
            deltaRxPackets / seconds,
            deltaTxPackets / seconds
        )
    }

    /**
     * TrafficStats returns negative values when stats are unsupported, and its totals can drop if
     * they are reset. Both cases give 0 instead of a negative or inflated rate.
     */
    private fun trafficDelta(current: Long, previous: Long): Long =
        if (current < 0L || previous < 0L || current < previous) 0L else current - previous

    /**
     * Runs only for periodic reports while a CarPlay session is active. A null reason from the
     * policy means no recovery. When Wi-Fi is unavailable, the snapshot passes -1 for all three
     * link speeds.
     */
    private fun maybeRequestLightRecovery(
        videoFrames: Long,
        renderedFrames: Long,
        audioPackets: Long,
        wifi: WifiSnapshot,
        final: Boolean
    ) {
        if (final || !CarPlayMediaBus.sessionActive) return
        val reason = CarPlayRecoveryPolicy.reason(
            videoFrames,
            renderedFrames,
            audioPackets,
            wifi.legacyLinkMbps,
            wifi.rxLinkMbps,
            wifi.txLinkMbps,
            wifiLinkRecoveryEnabled
        ) ?: return

        val now = SystemClock.elapsedRealtime()
        // Requests closer together than the cooldown are dropped silently. Because start resets
        // lastRecoveryAtMs to zero, the first request of a run is normally allowed.
        if (now - lastRecoveryAtMs < RECOVERY_COOLDOWN_MS) return
        lastRecoveryAtMs = now
        AppLog.w("CarPlay light recovery: requesting a clean keyframe; reason=$reason")
        CarPlayMediaBus.requestKeyFrame()
    }

    /**
     * On Android S and later, the adapter is not queried without the BLUETOOTH_CONNECT permission.
     * connected is true when either A2DP or the headset profile reports STATE_CONNECTED.
     */
    private fun bluetoothSnapshot(): String {
        val context = appContext ?: return "bt=unavailable"
        if (
            Build.VERSION.SDK_INT >= Build.VERSION_CODES.S &&
            ContextCompat.checkSelfPermission(context, Manifest.permission.BLUETOOTH_CONNECT) != android.content.pm.PackageManager.PERMISSION_GRANTED
        ) {
            return "bt=permission-missing"
        }
        return runCatching {
            val adapter = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
                (context.getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager).adapter
            } else {
                @Suppress("DEPRECATION")
                BluetoothAdapter.getDefaultAdapter()
            } ?: return "bt=unavailable"
            val a2dp = adapter.getProfileConnectionState(BluetoothProfile.A2DP)
            val headset = adapter.getProfileConnectionState(BluetoothProfile.HEADSET)
            "bt=${adapterState(adapter.state)} connected=${a2dp == BluetoothProfile.STATE_CONNECTED || headset == BluetoothProfile.STATE_CONNECTED} " +
                "discovering=${adapter.isDiscovering} a2dp=${profileState(a2dp)} hfp=${profileState(headset)}"
        }.getOrElse { "bt=unavailable(${it.javaClass.simpleName})" }
    }

    /**
     * Logs one line for each Bluetooth or Wi-Fi radio event, but only while the monitor is active.
     * Any other action returns without logging, and extras that are missing come through as -1 and
     * print as unknown(-1).
     */
    private val radioEventReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            if (!active.get()) return
            val event = when (intent.action) {
                BluetoothAdapter.ACTION_STATE_CHANGED -> {
                    val previous = intent.getIntExtra(BluetoothAdapter.EXTRA_PREVIOUS_STATE, -1)
                    val current = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, -1)
                    "adapter-state ${adapterState(previous)}->${adapterState(current)}"
                }
                BluetoothAdapter.ACTION_CONNECTION_STATE_CHANGED -> {
                    val previous = intent.getIntExtra(BluetoothAdapter.EXTRA_PREVIOUS_CONNECTION_STATE, -1)
                    val current = intent.getIntExtra(BluetoothAdapter.EXTRA_CONNECTION_STATE, -1)
                    "adapter-connection ${profileState(previous)}->${profileState(current)}"
                }
                BluetoothDevice.ACTION_ACL_CONNECTED -> "acl-connected"
                BluetoothDevice.ACTION_ACL_DISCONNECTED -> "acl-disconnected"
                BluetoothDevice.ACTION_ACL_DISCONNECT_REQUESTED -> "acl-disconnect-requested"
                BluetoothA2dp.ACTION_CONNECTION_STATE_CHANGED -> {
                    val previous = intent.getIntExtra(BluetoothProfile.EXTRA_PREVIOUS_STATE, -1)
                    val current = intent.getIntExtra(BluetoothProfile.EXTRA_STATE, -1)
                    "a2dp ${profileState(previous)}->${profileState(current)}"
                }
                BluetoothHeadset.ACTION_CONNECTION_STATE_CHANGED -> {
                    val previous = intent.getIntExtra(BluetoothProfile.EXTRA_PREVIOUS_STATE, -1)
                    val current = intent.getIntExtra(BluetoothProfile.EXTRA_STATE, -1)
                    "hfp ${profileState(previous)}->${profileState(current)}"
                }
                BluetoothAdapter.ACTION_DISCOVERY_STARTED -> "discovery-started"
                BluetoothAdapter.ACTION_DISCOVERY_FINISHED -> "discovery-finished"
                WifiManager.NETWORK_STATE_CHANGED_ACTION -> {
                    val info = intent.getParcelableExtra<NetworkInfo>(WifiManager.EXTRA_NETWORK_INFO)
                    "wifi-network state=${info?.state ?: "unknown"} detailed=${info?.detailedState ?: "unknown"}"
                }
                WifiManager.SUPPLICANT_CONNECTION_CHANGE_ACTION -> {
                    "wifi-supplicant connected=${intent.getBooleanExtra(WifiManager.EXTRA_SUPPLICANT_CONNECTED, false)}"
                }
                else -> return
            }
            AppLog.i("CarPlay radio event: $event")
        }
    }

    /**
     * Registered as exported so that system broadcasts reach it. If registration fails, the flag
     * stays false, so a later unregister skips the call.
     */
    private fun registerRadioReceiver(context: Context) {
        if (radioReceiverRegistered) return
        val filter = IntentFilter().apply {
            addAction(BluetoothAdapter.ACTION_STATE_CHANGED)
            addAction(BluetoothAdapter.ACTION_CONNECTION_STATE_CHANGED)
            addAction(BluetoothAdapter.ACTION_DISCOVERY_STARTED)
            addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED)
            addAction(BluetoothDevice.ACTION_ACL_CONNECTED)
            addAction(BluetoothDevice.ACTION_ACL_DISCONNECTED)
            addAction(BluetoothDevice.ACTION_ACL_DISCONNECT_REQUESTED)
            addAction(BluetoothA2dp.ACTION_CONNECTION_STATE_CHANGED)
            addAction(BluetoothHeadset.ACTION_CONNECTION_STATE_CHANGED)
            addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION)
            addAction(WifiManager.SUPPLICANT_CONNECTION_CHANGE_ACTION)
        }
        runCatching {
            ContextCompat.registerReceiver(context, radioEventReceiver, filter, ContextCompat.RECEIVER_EXPORTED)
            radioReceiverRegistered = true
        }.onFailure {
            AppLog.w("CarPlay radio monitor unavailable: ${it.javaClass.simpleName}")
        }
    }

    /**
     * The flag is cleared even if unregistering throws, so the next start can register again.
     */
    private fun unregisterRadioReceiver() {
        if (!radioReceiverRegistered) return
        runCatching { appContext?.unregisterReceiver(radioEventReceiver) }
        radioReceiverRegistered = false
    }

    /**
     * Unknown codes keep their raw number in the text, for example unknown(-1).
     */
    private fun adapterState(state: Int): String = when (state) {
        BluetoothAdapter.STATE_OFF -> "off"
        BluetoothAdapter.STATE_TURNING_ON -> "turning-on"
        BluetoothAdapter.STATE_ON -> "on"
        BluetoothAdapter.STATE_TURNING_OFF -> "turning-off"
        else -> "unknown($state)"
    }

    private fun profileState(state: Int): String = when (state) {
        BluetoothProfile.STATE_CONNECTED -> "connected"
        BluetoothProfile.STATE_CONNECTING -> "connecting"
        BluetoothProfile.STATE_DISCONNECTING -> "disconnecting"
        BluetoothProfile.STATE_DISCONNECTED -> "disconnected"
        else -> "unknown($state)"
    }

    /**
     * Also takes fresh TrafficStats baselines, so the first report's traffic covers only this run
     * rather than everything since the app started.
     */
    private fun resetCounters() {
        listOf(
            videoFrames, videoBytes, videoRendered, videoLate, videoDiscontinuities,
            videoBacklogResets, videoGapCount, videoMaxGapMs, lastVideoAtMs,
            audioPackets, audioBytes, audioGaps, audioResyncs, audioDecryptFailures,
            audioOutputDrops
        ).forEach { it.set(0) }
        val uid = Process.myUid()
        previousUidRxBytes = TrafficStats.getUidRxBytes(uid)
        previousUidTxBytes = TrafficStats.getUidTxBytes(uid)
        previousUidRxPackets = TrafficStats.getUidRxPackets(uid)
        previousUidTxPackets = TrafficStats.getUidTxPackets(uid)
        lastRecoveryAtMs = 0L
    }

    /**
     * Lock-free maximum: the loop retries only while the new value is still larger. If another
     * thread stores a larger value first, the loop ends without overwriting it.
     */
    private fun updateMaximum(target: AtomicLong, value: Long) {
        var current = target.get()
        while (value > current && !target.compareAndSet(current, value)) {
            current = target.get()
        }
    }

    /**
     * Carries the log text together with the link speeds that the recovery policy needs. The
     * speeds are -1 when Wi-Fi could not be read.
     */
    private data class WifiSnapshot(
        val log: String,
        val legacyLinkMbps: Int,
        val rxLinkMbps: Int,
        val txLinkMbps: Int
    ) {
        companion object {
            /**
             * The optional reason is added in parentheses, for example
             * wifi=unavailable(SecurityException). With no reason, the text is just
             * wifi=unavailable.
             */
            fun unavailable(reason: String? = null) =
                WifiSnapshot("wifi=unavailable${reason?.let { "($it)" }.orEmpty()}", -1, -1, -1)
        }
    }
}
