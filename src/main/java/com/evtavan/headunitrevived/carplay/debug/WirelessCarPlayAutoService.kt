package com.evtavan.headunitrevived.carplay.debug

import android.Manifest
import android.app.ActivityManager
import android.app.Notification
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothClass
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.ApplicationInfo
import android.content.pm.PackageManager
import android.content.pm.ServiceInfo
import android.content.res.Configuration
import android.hardware.usb.UsbManager
import android.net.wifi.WifiManager
import android.os.Build
import android.os.IBinder
import android.os.PowerManager
import android.os.SystemClock
import android.os.UserManager
import android.widget.Toast

import androidx.core.app.NotificationCompat
import androidx.core.content.ContextCompat

import com.evtavan.headunitrevived.App
import com.evtavan.headunitrevived.BuildConfig
import com.evtavan.headunitrevived.R
import com.evtavan.headunitrevived.aap.AapService
import com.evtavan.headunitrevived.carplay.CarPlayMediaBus
import com.evtavan.headunitrevived.carplay.CarPlayProjectionActivity
import com.evtavan.headunitrevived.carplay.adapter.CarlinkitMediaBus
import com.evtavan.headunitrevived.carplay.adapter.CarlinkitUsbLink
import com.evtavan.headunitrevived.carplay.usb.AppleUsbTransport
import com.evtavan.headunitrevived.carplay.wirelesslab.WirelessCarPlayAutoLaunchPolicy
import com.evtavan.headunitrevived.connection.CommManager
import com.evtavan.headunitrevived.connection.ProjectionRadioCoordinator
import com.evtavan.headunitrevived.connection.UsbDeviceCompat
import com.evtavan.headunitrevived.security.ActivationApiClient
import com.evtavan.headunitrevived.security.ActivationManager
import com.evtavan.headunitrevived.security.AuthorizationTransport
import com.evtavan.headunitrevived.utils.AppLog
import com.evtavan.headunitrevived.utils.Settings

import java.util.Locale
import java.util.UUID

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull

/**
 * The companion's instance field points at the live service, so static helpers such as
 * isCurrentRequest and pauseFutureStarts can reach its request and policy. Broadcast receivers,
 * the polling loop and request coroutines all run on the main thread through
 * Dispatchers.Main.immediate, so the mutable fields below are changed only from that thread and
 * carry no locks.
 */
class WirelessCarPlayAutoService : Service() {
    /**
     * SupervisorJob keeps a failing request coroutine from cancelling the polling loop or its
     * siblings; the whole scope is cancelled only in onDestroy.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
    private val policy = WirelessCarPlayAutoLaunchPolicy()
    /**
     * While its required flag is set, evaluate() publishes TAP_TO_START and starts nothing.
     * requireTransientStart() sets the flag after a rejected or unacknowledged dispatch, and
     * hint() forwards every wake to it together with the policy's cycle boundary.
     */
    private val visibleStartGate = WirelessCarPlayAutoVisibleStartGate()
    private lateinit var settings: WirelessCarPlayAutoSettings
    /**
     * The single automatic attempt in progress. A non-null value stops evaluate() from asking the
     * policy for new decisions. Coroutines compare it with their own Request. Because Request is a
     * data class, == compares fields, but the random UUID id keeps two different requests from
     * ever comparing equal.
     */
    private var request: Request? = null
    /**
     * Limits the drive-safely toast to one per policy cycle; cleared when policy.onWake reports a
     * new cycle.
     */
    private var driveToastShownForCycle: Boolean = false
    /**
     * Lets onDestroy skip unregisterReceiver when onCreate returned early, before registering
     * anything.
     */
    private var receiversRegistered: Boolean = false
    /**
     * Set in onDestroy, or in onCreate when the foreground start is refused. It ends the polling
     * loop, and onStartCommand then returns START_NOT_STICKY.
     */
    private var destroyed: Boolean = false
    /**
     * Stays false until the first onStartCommand passes the mode and enabled checks. Until then
     * hint() and evaluate() return at once, so the polling loop started in onCreate idles.
     */
    private var commandReceived: Boolean = false
    /**
     * Non-null only while the cold-boot Wi-Fi gate armed in hint() is active; evaluate() drops it
     * once isBlocking returns false.
     */
    private var coldBootWifiGate: BydColdBootWifiGate? = null

    /**
     * token is the policy's handle for this attempt and is passed back to markConnected and
     * finish. admitted means the Lab acknowledged this id (an active attempt, PREFLIGHT_OK or
     * PROJECTING). dispatchedAtMs is the elapsedRealtime of a successful Lab start and stays null
     * before that.
     */
    private data class Request(
        val id: String,
        val token: Long,
        var admitted: Boolean = false,
        var dispatchedAtMs: Long? = null
    )

    /**
     * Becomes a foreground service first, then registers both receivers, seeds Bluetooth profile
     * state and starts the polling loop, in that order.
     */
    override fun onCreate() {
        super.onCreate()
        settings = WirelessCarPlayAutoSettings(this)
        instance = this
        try {
            // From API 29 startForeground takes a service type, here connected-device; older
            // releases use the two-argument form.
            if (Build.VERSION.SDK_INT >= 29) {
                startForeground(
                    NOTIFICATION_ID,
                    notification(this),
                    ServiceInfo.FOREGROUND_SERVICE_TYPE_CONNECTED_DEVICE
                )
            } else {
                startForeground(NOTIFICATION_ID, notification(this))
            }
        } catch (error: RuntimeException) {
            // When Android refuses the foreground start, the service marks itself destroyed, posts
            // the tap-to-start notification and stops before any receiver is registered.
            AppLog.w("Wireless auto standby rejected by Android (${error.javaClass.simpleName})")
            destroyed = true
            showOpenNotification(this)
            stopSelf()
            return
        }

        /**
         * Every action here reaches systemEvents, which may record a wake and then always calls
         * evaluate().
         */
        val systemFilter = IntentFilter().apply {
            addAction(Intent.ACTION_SCREEN_ON)
            addAction(Intent.ACTION_SCREEN_OFF)
            addAction(Intent.ACTION_USER_PRESENT)
            addAction("android.bluetooth.a2dp-sink.profile.action.CONNECTION_STATE_CHANGED")
            addAction("android.bluetooth.headsetclient.profile.action.CONNECTION_STATE_CHANGED")
            addAction(BluetoothAdapter.ACTION_STATE_CHANGED)
            addAction(WifiManager.WIFI_STATE_CHANGED_ACTION)
            // Re-evaluate on every plug event; the USB presence scan decides.
            addAction(UsbManager.ACTION_USB_DEVICE_ATTACHED)
            addAction(UsbManager.ACTION_USB_DEVICE_DETACHED)
        }
        /**
         * Exported so broadcasts sent by the system from other processes are delivered.
         */
        ContextCompat.registerReceiver(
            this,
            systemEvents,
            systemFilter,
            ContextCompat.RECEIVER_EXPORTED
        )
        /**
         * Lab status is received non-exported, so only broadcasts from within this app are
         * delivered.
         */
        ContextCompat.registerReceiver(
            this,
            labEvents,
            IntentFilter("com.example.tmauto.carplay.debug.WIRELESS_LAB_STATUS"),
            ContextCompat.RECEIVER_NOT_EXPORTED
        )
        receiversRegistered = true

        // Seed phone profiles that are already connected when this standby starts.
        WirelessCarPlayClassicPhone.seedConnectedProfiles(this)

        AppLog.i("Wireless auto authorization route: Bluetooth PAN only")

        /**
         * The two-second poll lets time-based checks, such as the dispatch-acknowledgement timeout
         * and the cold-boot gate, advance without any broadcast. The loop exits once destroyed is
         * set and is also cancelled with scope.
         */
        scope.launch {
            while (!destroyed) {
                delay(2_000L)
                evaluate()
            }
        }
    }

    /**
     * Either disabled check stops the service with START_NOT_STICKY so Android does not recreate
     * it. Otherwise the result is START_STICKY, and a restart with a null intent simply evaluates
     * again.
     */
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        if (destroyed) return Service.START_NOT_STICKY
        // Leave immediately when Wireless CarPlay is no longer the selected mode.
        if (Settings(this).wirelessProjectionMode != Settings.WirelessProjectionMode.CARPLAY) {
            publish("DISABLED")
            stopSelf()
            return Service.START_NOT_STICKY
        }
        if (!settings.enabled) {
            publish("DISABLED")
            stopSelf()
            return Service.START_NOT_STICKY
        }
        // commandReceived is set only here, after both checks passed.
        commandReceived = true
        // A restart carries no wake hint; evaluate() still reconciles a pending request.
        val explicitWake = intent?.getStringExtra(EXTRA_WAKE)
            ?.let { name -> WirelessCarPlayAutoLaunchPolicy.Wake.values().firstOrNull { it.name == name } }
            ?: if (intent?.action == "com.example.tmauto.carplay.debug.AUTO_PROCESS_START" &&
                SystemClock.elapsedRealtime() <= BYD_COLD_BOOT_WINDOW_MS
            ) WirelessCarPlayAutoLaunchPolicy.Wake.BOOT else null
        // explicitWake is the Wake whose name equals the EXTRA_WAKE string; an unknown name gives
        // null and falls through the elvis. With no usable extra, an AUTO_PROCESS_START action
        // counts as BOOT only inside the cold-boot window. For example, 120_000 ms of uptime gives
        // BOOT, while 200_000 ms gives no hint.
        if (explicitWake != null) {
            hint(explicitWake)
        }
        evaluate()
        return Service.START_STICKY
    }

    /**
     * Only records the wake with the policy and the visible-start gate; nothing starts here,
     * because evaluate() makes that decision.
     */
    private fun hint(wake: WirelessCarPlayAutoLaunchPolicy.Wake) {
        // Wakes are ignored until a start command arrived and while standby is disabled.
        if (!commandReceived || !settings.enabled) return
        val nowMs = SystemClock.elapsedRealtime()
        val explicitUserWake = wake == WirelessCarPlayAutoLaunchPolicy.Wake.USER_ENABLE ||
            wake == WirelessCarPlayAutoLaunchPolicy.Wake.USER_RETRY
        // USER_ENABLE and USER_RETRY clear the persisted pause, the only way this code clears one
        // set by STOPPING or pauseFutureStarts.
        if (explicitUserWake) {
            // An explicit enable/retry clears a persisted pause.
            settings.paused = false
        } else if (coldBootWifiGate == null &&
            nowMs <= BYD_COLD_BOOT_WINDOW_MS &&
            hasBydProductLineOta(this)
        ) {
            // Any other wake arms the cold-boot Wi-Fi gate once, only within 180_000 ms of
            // elapsedRealtime and only when the OEM OTA package is installed as a system app. The
            // gate starts from the current Wi-Fi state and the 90_000 ms uptime safety floor.
            val manager = applicationContext.getSystemService(Context.WIFI_SERVICE) as WifiManager
            coldBootWifiGate = BydColdBootWifiGate(
                0L,
                manager.wifiState,
                nowMs,
                BYD_COLD_BOOT_WIFI_SAFETY_FLOOR_UPTIME_MS
            )
            AppLog.i(
                "Wireless auto BYD cold-boot Wi-Fi gate armed: " +
                    "initialState=${manager.wifiState} uptimeMs=$nowMs " +
                    "safetyFloorMs=$BYD_COLD_BOOT_WIFI_SAFETY_FLOOR_UPTIME_MS"
            )
        }
        // When policy.onWake opens a new cycle, the drive toast may show again.
        val newCycle = policy.onWake(wake, nowMs)
        if (newCycle) driveToastShownForCycle = false
        // Mirror the policy's cycle boundary in the visible-start gate.
        visibleStartGate.onWake(wake, Build.VERSION.SDK_INT, newCycle)
        AppLog.i("Wireless auto 144 wake=$wake newCycle=$newCycle inFlight=${policy.isInFlight()}")
    }

    /**
     * The single decision step, called from the poll, from every broadcast and from
     * onStartCommand. With a pending request it only reconciles that request and returns.
     * Otherwise it checks pause, the visible-start gate and the cold-boot gate in that order, each
     * of which can end the call, and only then asks the policy.
     */
    private fun evaluate() {
        // The isInitialized check covers calls that arrive before onCreate assigned settings.
        if (destroyed || !commandReceived || !::settings.isInitialized) return
        // Disabling also pauses future starts in the policy before the service stops itself.
        if (!settings.enabled) {
            policy.pauseFutureStarts()
            publish("DISABLED")
            stopSelf()
            return
        }
        request?.let { current ->
            // Reconcile the pending request with the Lab's reported state.
            if (WirelessCarPlayLabService.activeAutomaticRequestId == current.id) {
                // While the Lab reports an active attempt for this id, the request counts as
                // admitted, so a later STOPPED is read as completion.
                if (WirelessCarPlayLabService.isAttemptActive()) current.admitted = true
                // STOPPED before admission is ignored here and left to the acknowledgement timeout
                // below. FAILED becomes the retryable FAILED only when the Lab's
                // lastAutomaticRetryable is set, and DENIED otherwise.
                when (WirelessCarPlayLabService.lastStatus) {
                    "PROJECTING" -> {
                        current.admitted = true
                        policy.markConnected(current.token)
                        publish("CONNECTED")
                    }
                    "STOPPED" -> if (current.admitted) finish(current, WirelessCarPlayAutoLaunchPolicy.Outcome.COMPLETED)
                    "DENIED" -> finish(current, WirelessCarPlayAutoLaunchPolicy.Outcome.DENIED)
                    "WAITING_FOR_INTERNET" -> finish(current, WirelessCarPlayAutoLaunchPolicy.Outcome.DENIED)
                    "FAILED" -> finish(current, if (WirelessCarPlayLabService.lastAutomaticRetryable) {
                        WirelessCarPlayAutoLaunchPolicy.Outcome.FAILED
                    } else {
                        WirelessCarPlayAutoLaunchPolicy.Outcome.DENIED
                    })
                }
            } else if (current.admitted && !WirelessCarPlayLabService.isAttemptActive() &&
                WirelessCarPlayLabService.lastStatus == "STOPPED"
            ) {
                // When the Lab's active id no longer matches, an admitted request is completed
                // once the Lab is idle and its last status is STOPPED.
                finish(current, WirelessCarPlayAutoLaunchPolicy.Outcome.COMPLETED)
            }
            // A dispatch the Lab never acknowledged is abandoned after DISPATCH_ACK_WAIT_MS.
            if (request == current && !current.admitted) {
                // finish() above may already have cleared request, hence the request == current
                // test. Example: a request dispatched at 50_000 ms and still unadmitted when a
                // poll runs at 60_000 ms gives 10_000 >= DISPATCH_ACK_WAIT_MS and is denied. A
                // request still inside its coroutine has a null dispatchedAtMs and is never timed
                // out here.
                val dispatchedAt = current.dispatchedAtMs
                if (dispatchedAt != null &&
                    SystemClock.elapsedRealtime() - dispatchedAt >= DISPATCH_ACK_WAIT_MS
                ) {
                    finish(current, WirelessCarPlayAutoLaunchPolicy.Outcome.DENIED)
                    // Require a visible start before the next attempt.
                    visibleStartGate.requireTransientStart()
                    publish("TAP_TO_START")
                }
            }
            // A pending request blocks all new policy decisions until finish() clears it.
            return
        }

        // A persisted pause keeps the policy paused on every poll until an explicit user wake
        // clears it.
        if (settings.paused) {
            policy.pauseFutureStarts()
            publish("PAUSED")
            return
        }
        if (visibleStartGate.required) {
            publish("TAP_TO_START")
            return
        }
        val gateNowMs = SystemClock.elapsedRealtime()
        val coldBootGate = coldBootWifiGate
        // Once the gate stops blocking it is dropped for good; only hint() within the cold-boot
        // window can arm another one.
        if (coldBootGate != null) {
            if (coldBootGate.isBlocking(gateNowMs)) {
                publish("RADIO_SETTLING")
                return
            }
            coldBootWifiGate = null
            AppLog.i("Wireless auto BYD cold-boot Wi-Fi gate released after OEM radio cycle")
        }
        val snapshot = snapshot(this)
        // A Wait decision publishes its reason's enum name as the status; names that detail() does
        // not list show the wait-for-phone text.
        when (val decision = policy.next(snapshot, SystemClock.elapsedRealtime())) {
            is WirelessCarPlayAutoLaunchPolicy.Decision.Wait -> publish(decision.reason.name)
            is WirelessCarPlayAutoLaunchPolicy.Decision.PreflightLicense ->
                beginAutomaticRequest(decision.token, preflightLicense = true)
            is WirelessCarPlayAutoLaunchPolicy.Decision.Start ->
                beginAutomaticRequest(decision.token, preflightLicense = false)
        }
    }

    /**
     * request is claimed synchronously, before the coroutine runs, so the very next evaluate()
     * stops making decisions. The coroutine re-checks after each suspension because settings, the
     * Lab or a newer request may change meanwhile, and each exit path finishes newRequest only
     * while it is still current.
     */
    private fun beginAutomaticRequest(token: Long, preflightLicense: Boolean) {
        val newRequest = Request(UUID.randomUUID().toString(), token)
        request = newRequest
        publish("PREPARING_INTERNET")
        if (!driveToastShownForCycle) {
            driveToastShownForCycle = true
            // The toast text follows the app's language setting through localizedString rather
            // than the device locale.
            Toast.makeText(
                applicationContext,
                localizedString(R.string.tm_wireless_auto_drive_safely),
                Toast.LENGTH_LONG
            ).show()
        }
        scope.launch {
            // Let the classic Bluetooth profiles settle before the final checks.
            delay(3_000L)
            // A request replaced or abandoned during the delay is finished as DENIED only if it is
            // still the current one.
            if (request != newRequest || destroyed || !settings.enabled || settings.paused) {
                if (request == newRequest) {
                    finish(newRequest, WirelessCarPlayAutoLaunchPolicy.Outcome.DENIED)
                }
                return@launch
            }
            // The saved preferred address is passed to the lookup. Finding no phone ends the
            // attempt as FAILED, which finish() publishes as RETRY_COOLDOWN.
            val phone = WirelessCarPlayClassicPhone.connectedPhone(
                this@WirelessCarPlayAutoService,
                settings.preferredPhoneAddress
            ) ?: run {
                AppLog.w("Wireless auto: direct phone Internet bootstrap failed")
                if (request == newRequest) {
                    finish(newRequest, WirelessCarPlayAutoLaunchPolicy.Outcome.FAILED)
                }
                return@launch
            }
            // Bluetooth PAN from the phone supplies the Internet connection; if it cannot be
            // acquired, the attempt also ends as FAILED.
            if (!WirelessBluetoothPanBootstrap.acquire(
                    this@WirelessCarPlayAutoService,
                    phone
                )
            ) {
                AppLog.w("Wireless auto: direct phone Internet bootstrap failed")
                if (request == newRequest) {
                    finish(newRequest, WirelessCarPlayAutoLaunchPolicy.Outcome.FAILED)
                }
                return@launch
            }
            publish(if (preflightLicense) "CHECKING_LICENSE" else "STARTING")
            // refreshLicense already finishes the request whenever it returns false, so this path
            // only returns.
            if (preflightLicense && !refreshLicense(newRequest)) return@launch
            // isCurrentRequest rechecks the mode, the enabled and paused flags and that the live
            // instance still holds this id. canAdmit then requires every readiness flag, including
            // a license that is allowed after the preflight.
            if (request != newRequest || !isCurrentRequest(this@WirelessCarPlayAutoService, newRequest.id) ||
                !canAdmit(this@WirelessCarPlayAutoService)
            ) {
                if (request == newRequest) {
                    finish(newRequest, WirelessCarPlayAutoLaunchPolicy.Outcome.DENIED)
                }
                return@launch
            }
            // A missing AapService radio listener denies the attempt and demands a visible start
            // instead of retrying in the background.
            if (!ensureAapServiceReady()) {
                if (request == newRequest) {
                    finish(newRequest, WirelessCarPlayAutoLaunchPolicy.Outcome.DENIED)
                }
                visibleStartGate.requireTransientStart()
                publish("TAP_TO_START")
                return@launch
            }
            // Checked again because waiting for AapService can take about five seconds.
            if (request != newRequest || !isCurrentRequest(this@WirelessCarPlayAutoService, newRequest.id) ||
                !canAdmit(this@WirelessCarPlayAutoService)
            ) {
                if (request == newRequest) {
                    finish(newRequest, WirelessCarPlayAutoLaunchPolicy.Outcome.DENIED)
                }
                return@launch
            }
            try {
                // The request id travels with the intent so later Lab status can be matched to
                // this attempt.
                val intent = Intent(this@WirelessCarPlayAutoService, WirelessCarPlayLabService::class.java)
                    .setAction("com.example.tmauto.carplay.debug.START_WIRELESS_LAB_144_AUTO")
                    .putExtra("automatic_request_id", newRequest.id)
                    .putExtra(
                        "bluetooth_address",
                        Settings(this@WirelessCarPlayAutoService).wirelessCarPlayBluetoothAddress
                    )
                // dispatchedAtMs is set only after startForegroundService returned, so a throwing
                // start never arms the acknowledgement timer.
                ContextCompat.startForegroundService(this@WirelessCarPlayAutoService, intent)
                // Starts the acknowledgement timer checked by evaluate().
                newRequest.dispatchedAtMs = SystemClock.elapsedRealtime()
            } catch (error: RuntimeException) {
                // The rejection ends the request as DENIED and requires a visible start, so the
                // same background start is not retried.
                AppLog.w("Wireless auto lab dispatch rejected (${error.javaClass.simpleName})")
                finish(newRequest, WirelessCarPlayAutoLaunchPolicy.Outcome.DENIED)
                // Require an explicit start so the same rejection does not repeat.
                visibleStartGate.requireTransientStart()
                publish("TAP_TO_START")
            }
        }
    }

    /**
     * Runs the sync only while canPreflightLicense holds: everything is ready except the license,
     * and a refresh is eligible. A sync that exceeds LICENSE_PREFLIGHT_TIMEOUT_MS yields a null
     * result, which is still passed to the preflight policy. Returns true only when the policy
     * accepts, and every false path that still owns the request finishes it as DENIED.
     */
    private suspend fun refreshLicense(newRequest: Request): Boolean {
        if (request != newRequest || !isCurrentRequest(this, newRequest.id) ||
            !canPreflightLicense(this)
        ) {
            if (request == newRequest) finish(newRequest, WirelessCarPlayAutoLaunchPolicy.Outcome.DENIED)
            return false
        }
        val activationManager = ActivationManager(this)
        val result = withTimeoutOrNull(LICENSE_PREFLIGHT_TIMEOUT_MS) {
            activationManager.sync()
        }
        // A request replaced during the sync is left alone, because the newer request now owns
        // finish().
        if (request != newRequest) return false
        // projectionAllowedAfterSync is true only when the sync returned Activated and
        // isProjectionAllowed() then agrees; the log names a null result as Timeout.
        val accepted = WirelessCarPlayLicensePreflightPolicy.accepts(
            result = result,
            projectionAllowedAfterSync =
                result is ActivationApiClient.SyncResult.Activated &&
                activationManager.isProjectionAllowed()
        )
        if (!accepted) {
            AppLog.w("Wireless auto license preflight denied result=${result?.javaClass?.simpleName ?: "Timeout"}")
            finish(newRequest, WirelessCarPlayAutoLaunchPolicy.Outcome.DENIED)
            return false
        }
        return true
    }

    /**
     * Returns true at once when AapService already runs in the foreground. Otherwise it starts it
     * with ACTION_PREPARE_RADIO and polls 25 times at 200 ms, about five seconds. It gives up
     * early with false when the start call throws or the standby is destroyed, disabled or paused.
     */
    private suspend fun ensureAapServiceReady(): Boolean {
        if (isAapServiceRunning()) return true
        val started = runCatching {
            ContextCompat.startForegroundService(
                this,
                Intent(this, AapService::class.java).setAction(ACTION_PREPARE_RADIO)
            )
        }.isSuccess
        if (!started) return false
        repeat(25) {
            delay(200L)
            if (destroyed || !settings.enabled || settings.paused) return false
            if (isAapServiceRunning()) return true
        }
        AppLog.w("Wireless auto: AapService radio listener was not ready; no Lab attempt dispatched")
        return false
    }

    /**
     * Scans at most 100 running services and counts AapService only when it is in the foreground,
     * not merely running.
     */
    private fun isAapServiceRunning(): Boolean {
        val manager = getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
        return manager.getRunningServices(100).any { service ->
            service.service.className == AapService::class.java.name && service.foreground
        }
    }

    /**
     * Ignores requests that are no longer current, so when a Lab broadcast and the poll see the
     * same end, only one outcome reaches the policy. FAILED publishes RETRY_COOLDOWN, and every
     * other outcome publishes WAITING_WAKE.
     */
    private fun finish(current: Request, outcome: WirelessCarPlayAutoLaunchPolicy.Outcome) {
        if (request != current) return
        policy.finish(current.token, outcome, SystemClock.elapsedRealtime())
        request = null
        // Release the wireless session set up for this request.
        WirelessBluetoothPanBootstrap.finishWirelessSessionAsync(
            this,
            "automatic request finished: $outcome"
        )
        publish(if (outcome == WirelessCarPlayAutoLaunchPolicy.Outcome.FAILED) "RETRY_COOLDOWN" else "WAITING_WAKE")
    }

    /**
     * An already dispatched request is left to the Lab and is not finished here.
     */
    override fun onDestroy() {
        destroyed = true
        // An attempt not yet dispatched to the Lab loses its coroutine here, so close it now.
        request?.takeIf { it.dispatchedAtMs == null }?.let { current ->
            policy.finish(
                current.token,
                WirelessCarPlayAutoLaunchPolicy.Outcome.DENIED,
                SystemClock.elapsedRealtime()
            )
            request = null
            WirelessBluetoothPanBootstrap.finishWirelessSessionAsync(
                this,
                "automatic request finished: ${WirelessCarPlayAutoLaunchPolicy.Outcome.DENIED}"
            )
        }
        // Pausing the policy blocks starts from any call that still reaches it after teardown.
        policy.pauseFutureStarts()
        // Cancels the polling loop and any request coroutine still suspended in a delay or sync.
        scope.cancel()
        if (receiversRegistered) {
            runCatching { unregisterReceiver(systemEvents) }
            runCatching { unregisterReceiver(labEvents) }
        }
        // Clears instance only if it still points here, so a newer instance that already replaced
        // it is kept.
        if (instance === this) instance = null
        stopForeground(true)
        super.onDestroy()
    }

    override fun onBind(intent: Intent?): IBinder? = null

    /**
     * Each event records at most one wake hint, and evaluate() then runs for every action. USB
     * attach and detach have no branch; they only trigger evaluate(), whose snapshot treats
     * attached projection devices as busy.
     */
    private val systemEvents = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            val action = intent?.action
            when (action) {
                Intent.ACTION_SCREEN_ON, Intent.ACTION_USER_PRESENT -> {
                    hint(WirelessCarPlayAutoLaunchPolicy.Wake.SCREEN_ON)
                }
                "android.bluetooth.a2dp-sink.profile.action.CONNECTION_STATE_CHANGED",
                "android.bluetooth.headsetclient.profile.action.CONNECTION_STATE_CHANGED" -> {
                    // A profile change raises a wake only when the helper recognises it as a
                    // connected phone.
                    if (WirelessCarPlayClassicPhone.isConnectedPhoneEvent(intent)) {
                        hint(WirelessCarPlayAutoLaunchPolicy.Wake.BONDED_PHONE_CONNECTED)
                    }
                }
                BluetoothAdapter.ACTION_STATE_CHANGED -> {
                    // A missing extra gives -1, which is never STATE_ON, so no seeding or wake
                    // follows.
                    val state = intent?.getIntExtra(BluetoothAdapter.EXTRA_STATE, -1) ?: -1
                    // Seed connected profiles and wake only once the adapter reports ON.
                    WirelessCarPlayClassicPhone.onAdapterStateChanged(state)
                    if (state == BluetoothAdapter.STATE_ON) {
                        WirelessCarPlayClassicPhone.seedConnectedProfiles(this@WirelessCarPlayAutoService)
                        hint(WirelessCarPlayAutoLaunchPolicy.Wake.BLUETOOTH_READY)
                    }
                }
                WifiManager.WIFI_STATE_CHANGED_ACTION -> {
                    val wifiState = intent?.getIntExtra(
                        WifiManager.EXTRA_WIFI_STATE,
                        WifiManager.WIFI_STATE_UNKNOWN
                    ) ?: WifiManager.WIFI_STATE_UNKNOWN
                    // Wi-Fi changes only feed the cold-boot gate while it is armed and never
                    // produce a wake.
                    coldBootWifiGate?.let { gate ->
                        gate.onWifiStateChanged(wifiState, SystemClock.elapsedRealtime())
                        AppLog.i("Wireless auto BYD cold-boot Wi-Fi state=$wifiState")
                    }
                }
            }
            // Broadcasts are only triggers; every launch predicate is re-checked
            // from live state before a start command is dispatched.
            evaluate()
        }
    }

    /**
     * Drops broadcasts whose automatic_request_id is not the current request's id. Unlike the
     * polling path, STOPPED here completes the request even when it was never admitted.
     */
    private val labEvents = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            if (intent == null || intent.action != "com.example.tmauto.carplay.debug.WIRELESS_LAB_STATUS") return
            val current = request ?: return
            if (intent.getStringExtra("automatic_request_id") != current.id) return
            when (intent.getStringExtra("status")) {
                "FAILED" -> {
                    finish(
                        current,
                        if (intent.getBooleanExtra("automatic_retryable", false)) {
                            WirelessCarPlayAutoLaunchPolicy.Outcome.FAILED
                        } else WirelessCarPlayAutoLaunchPolicy.Outcome.DENIED
                    )
                }
                "DENIED", "WAITING_FOR_INTERNET" ->
                    finish(current, WirelessCarPlayAutoLaunchPolicy.Outcome.DENIED)
                "PREFLIGHT_OK" -> {
                    current.admitted = true
                    publish("STARTING")
                }
                "PROJECTING" -> {
                    current.admitted = true
                    policy.markConnected(current.token)
                    publish("CONNECTED")
                }
                "STOPPED" ->
                    finish(current, WirelessCarPlayAutoLaunchPolicy.Outcome.COMPLETED)
                "STOPPING" -> {
                    // A stopping session pauses further automatic starts.
                    finish(current, WirelessCarPlayAutoLaunchPolicy.Outcome.COMPLETED)
                    // finish() first publishes WAITING_WAKE, then the persisted pause replaces it
                    // with PAUSED. The pause lasts until a USER_ENABLE or USER_RETRY wake clears
                    // it in hint().
                    settings.paused = true
                    policy.pauseFutureStarts()
                    publish("PAUSED")
                }
                else -> publish("STARTING")
            }
        }
    }

    /**
     * Picks the locale from the app's language setting: en gives English, ku or ckb gives ckb, and
     * any other value gives Arabic.
     */
    private fun localizedString(id: Int): String {
        val configured = Settings(this).appLanguage
        val locale = when (configured) {
            "en" -> Locale.ENGLISH
            "ku", "ckb" -> Locale("ckb")
            else -> Locale("ar")
        }
        // Copies the current configuration so only the locale differs for this one lookup.
        val config = Configuration(resources.configuration).apply { setLocale(locale) }
        return createConfigurationContext(config).getString(id)
    }

    /**
     * Returns early when both the status and its detail text are unchanged, so a steady poll
     * result neither renotifies nor rebroadcasts. Comparing the detail as well lets a changed text
     * for the same status republish. The broadcast is limited to this package by setPackage.
     */
    private fun publish(status: String) {
        val newDetail = detail(this, status)
        if (lastStatus == status && lastDetail == newDetail) return
        lastStatus = status
        lastDetail = newDetail
        // Notification failure must not suppress the status broadcast.
        runCatching {
            (getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager)
                .notify(NOTIFICATION_ID, notification(this))
        }
        sendBroadcast(Intent(ACTION_STATUS_CHANGED).setPackage(packageName))
        AppLog.i("Wireless auto 144 status=$status")
    }

    /**
     * Holds process-wide state read by other components: the last published status and detail, and
     * the live service instance.
     */
    companion object {
        const val ACTION_STATUS_CHANGED = "com.example.tmauto.carplay.debug.AUTO_144_STATUS"
        private const val ACTION_WAKE = "com.example.tmauto.carplay.debug.AUTO_144_WAKE"
        private const val EXTRA_WAKE = "wake"
        private const val NOTIFICATION_ID = 174

        private const val BYD_PRODUCT_LINE_OTA_PACKAGE = "com.byd.productlineota"
        /**
         * Cold-boot window of 180_000 ms of elapsedRealtime, used both for inferring BOOT and for
         * arming the Wi-Fi gate.
         */
        private const val BYD_COLD_BOOT_WINDOW_MS = 180_000L
        /**
         * Uptime safety floor handed to the cold-boot gate, 90_000 ms.
         */
        private const val BYD_COLD_BOOT_WIFI_SAFETY_FLOOR_UPTIME_MS = 90_000L
        private const val CLASSIC_PROFILE_SETTLE_MS = 3_000L
        /**
         * Upper bound of 100_000 ms on the license sync in refreshLicense.
         */
        private const val LICENSE_PREFLIGHT_TIMEOUT_MS = 100_000L
        /**
         * How long a dispatched request may stay unadmitted before evaluate() denies it.
         */
        private const val DISPATCH_ACK_WAIT_MS = 10_000L
        private const val ACTION_PREPARE_RADIO =
            "com.example.tmauto.carplay.debug.AUTO_144_PREPARE_RADIO"
        private const val ACTION_OPEN_SIMPLE_SETTINGS =
            "com.example.tmauto.carplay.debug.OPEN_WIRELESS_AUTO_SIMPLE_SETTINGS"

        /**
         * Volatile makes each write from the main thread visible to readers in other threads. The
         * private setter leaves writes to publish, stopStandby and showOpenNotification.
         */
        @Volatile
        var lastStatus: String = "DISABLED"
            private set
        @Volatile
        var lastDetail: String = ""
            private set

        /**
         * Set in onCreate and cleared in onDestroy; null whenever no standby is alive.
         */
        @Volatile private var instance: WirelessCarPlayAutoService? = null

        /**
         * True only when the selected wireless mode is still CARPLAY, the standby is enabled and
         * not paused, and a live instance holds a request with exactly this id; with no instance
         * the result is false.
         */
        internal fun isCurrentRequest(context: Context, requestId: String): Boolean {
            val settings = WirelessCarPlayAutoSettings(context)
            return Settings(context).wirelessProjectionMode ==
                Settings.WirelessProjectionMode.CARPLAY &&
                settings.enabled &&
                !settings.paused &&
                instance?.request?.id == requestId
        }

        /**
         * True only when the OEM OTA package is installed and flagged as a system or updated
         * system app. A missing package throws, and runCatching turns that into false.
         */
        private fun hasBydProductLineOta(context: Context): Boolean {
            return runCatching {
                val info = context.packageManager.getApplicationInfo(
                    BYD_PRODUCT_LINE_OTA_PACKAGE,
                    0
                )
                (info.flags and (ApplicationInfo.FLAG_SYSTEM or
                    ApplicationInfo.FLAG_UPDATED_SYSTEM_APP)) != 0
            }.getOrDefault(false)
        }

        /**
         * Starts the standby with a wake hint; debug builds only.
         * Returns whether Android accepted the service start.
         */
        internal fun wake(context: Context, wake: WirelessCarPlayAutoLaunchPolicy.Wake): Boolean {
            // Never re-create this standby after a mode switch.
            if (!BuildConfig.DEBUG || Build.VERSION.SDK_INT < Build.VERSION_CODES.O ||
                !WirelessCarPlayAutoSettings(context).enabled ||
                Settings(context).wirelessProjectionMode != Settings.WirelessProjectionMode.CARPLAY
            ) return false
            // Without the required permissions the standby is not started; the tap-to-start
            // notification points the user to the app instead.
            if (!hasPermissions(context)) {
                showOpenNotification(context)
                return false
            }
            // Android may refuse a background foreground-service start with an exception; that
            // failure posts the same notification and returns false.
            return runCatching {
                ContextCompat.startForegroundService(
                    context,
                    Intent(context, WirelessCarPlayAutoService::class.java)
                        .setAction(ACTION_WAKE)
                        .putExtra(EXTRA_WAKE, wake.name)
                )
            }.onFailure {
                AppLog.w("Wireless auto background start unavailable (${it.javaClass.simpleName})")
                showOpenNotification(context)
            }.isSuccess
        }

        /**
         * The pause is persisted even when no instance runs; a live instance also pauses its
         * policy and publishes PAUSED.
         */
        fun pauseFutureStarts(context: Context) {
            WirelessCarPlayAutoSettings(context).paused = true
            instance?.policy?.pauseFutureStarts()
            instance?.publish("PAUSED")
        }

        /**
         * Every readiness flag must be true and every busy or settling flag false; this is the
         * last gate before the Lab dispatch.
         */
        internal fun canAdmit(context: Context): Boolean = snapshot(context).let {
            it.enabled && it.configured && it.unlocked && it.awake && it.permissionsReady &&
                it.bluetoothEnabled && it.licenseAllowed && it.classicPhoneConnected &&
                !it.otherProjectionBusy && !it.labBusy && it.directInternetReady &&
                !it.radioSettling
        }

        /**
         * A license sync is only attempted when everything but the license is ready
         * and the activation state is eligible for a refresh.
         */
        private fun canPreflightLicense(context: Context): Boolean = snapshot(context).let {
            // Differs from canAdmit only in requiring licenseAllowed to be false and
            // licenseRefreshEligible to be true.
            it.enabled && it.configured && it.unlocked && it.awake && it.permissionsReady &&
                it.bluetoothEnabled && !it.licenseAllowed && it.licenseRefreshEligible &&
                it.classicPhoneConnected && !it.otherProjectionBusy && !it.labBusy &&
                it.directInternetReady && !it.radioSettling
        }

        /**
         * Transport readiness for an automatic attempt, ignoring busy and
         * radio-settling state.
         */
        internal fun transportReadyForCurrentAutomaticAttempt(context: Context): Boolean {
            // Unlike canAdmit, it ignores otherProjectionBusy, labBusy and radioSettling, so it
            // can still hold while the Lab itself runs the attempt.
            val snapshot = snapshot(context)
            return snapshot.enabled && snapshot.configured && snapshot.unlocked &&
                snapshot.awake && snapshot.permissionsReady && snapshot.bluetoothEnabled &&
                snapshot.licenseAllowed && snapshot.classicPhoneConnected &&
                snapshot.directInternetReady
        }

        /**
         * Sets DISABLED directly, because a stopped service no longer publishes; no broadcast or
         * notification update is sent from here.
         */
        fun stopStandby(context: Context) {
            context.stopService(Intent(context, WirelessCarPlayAutoService::class.java))
            lastStatus = "DISABLED"
            lastDetail = detail(context, lastStatus)
        }

        /**
         * Rebuilds every flag from system services, settings and shared session state on each
         * call; nothing is cached between calls.
         */
        private fun snapshot(context: Context): WirelessCarPlayAutoLaunchPolicy.Snapshot {
            val settings = WirelessCarPlayAutoSettings(context)
            val unlocked = unlocked(context)
            val isPermissionsReady = hasPermissions(context)
            // Any attached Apple, Android or Carlinkit USB device counts as another
            // projection route.
            val usbManager = context.getSystemService(Context.USB_SERVICE) as UsbManager
            // Any matching attached device makes otherProjectionBusy true.
            val adapterPresent = usbManager.deviceList.values.any { device ->
                AppleUsbTransport.isAppleDevice(device) ||
                    UsbDeviceCompat.isAndroidDevice(device) ||
                    CarlinkitUsbLink.isSupported(device)
            }
            val shared = ProjectionRadioCoordinator
            val commManager = App.provide(context).commManager
            // An active session on either media bus, or a comm manager in any state other than
            // Disconnected, also counts as busy.
            val otherProjectionBusy = adapterPresent ||
                shared.isCarPlayActive() ||
                CarPlayMediaBus.connectionActive ||
                CarPlayMediaBus.sessionActive ||
                CarlinkitMediaBus.isAdapterSessionActive ||
                CarlinkitMediaBus.isPhoneConnected ||
                commManager.connectionState.value !is CommManager.ConnectionState.Disconnected
            // Without the required permissions the phone is treated as not connected.
            val classicConnected = isPermissionsReady && WirelessCarPlayClassicPhone.isConnected(
                context,
                settings.preferredPhoneAddress
            )
            val activation = ActivationManager(context)
            val enforcementEnabled = activation.isEnforcementEnabled()
            // The activation snapshot is read only when the user is unlocked and enforcement is
            // on; otherwise licenseRefreshEligible is false.
            val activationSnapshot = if (unlocked && enforcementEnabled) activation.snapshot() else null
            // With enforcement off and the user unlocked this is true, with enforcement on it
            // needs isActivated, and a locked user always gives false.
            val licenseAllowed = unlocked && (!enforcementEnabled || activationSnapshot?.isActivated == true)
            val licenseRefreshEligible = activationSnapshot != null &&
                WirelessCarPlayLicensePreflightPolicy.isRefreshEligible(
                    enforcementEnabled = activationSnapshot.enforcementEnabled,
                    isActivated = activationSnapshot.isActivated,
                    hasVerifiedEntitlement = activationSnapshot.entitlement != null
                )
            // enabled combines a debug build, the enabled setting, not being paused and the
            // CARPLAY wireless mode.
            val enabled = BuildConfig.DEBUG && settings.enabled && !settings.paused &&
                Settings(context).wirelessProjectionMode ==
                Settings.WirelessProjectionMode.CARPLAY
            // configured here means only API 26 or newer.
            val configured = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
            val powerManager = context.getSystemService(Context.POWER_SERVICE) as PowerManager
            val awake = powerManager.isInteractive()
            val bluetoothEnabled = bluetoothEnabled(context)
            val labBusy = WirelessCarPlayLabService.isAttemptActive()
            // directInternetReady needs validated physical Internet. The bootstrap-possible flag
            // also accepts a connected classic phone, whose PAN link beginAutomaticRequest
            // acquires.
            val directInternetReady =
                unlocked && AuthorizationTransport.hasValidatedPhysicalInternet(context)
            val internetReady = unlocked && (
                AuthorizationTransport.hasValidatedPhysicalInternet(context) || classicConnected
                )
            // Radio counts as settling when the coordinator reports its blocked state while no
            // session of its own is active.
            val radioSettling = !shared.isCarPlayActive() &&
                shared.isAndroidAutoBlocked()
            return WirelessCarPlayAutoLaunchPolicy.Snapshot(
                enabled = enabled,
                configured = configured,
                unlocked = unlocked,
                awake = awake,
                permissionsReady = isPermissionsReady,
                bluetoothEnabled = bluetoothEnabled,
                licenseAllowed = licenseAllowed,
                licenseRefreshEligible = licenseRefreshEligible,
                classicPhoneConnected = classicConnected,
                otherProjectionBusy = otherProjectionBusy,
                labBusy = labBusy,
                directInternetReady = directInternetReady,
                directInternetBootstrapPossible = internetReady,
                radioSettling = radioSettling
            )
        }

        /**
         * A phone is a bonded device whose major class is PHONE or whose name matches the text
         * below, ignoring case. Any exception from reading the device turns into false.
         */
        internal fun isBondedPhone(device: BluetoothDevice?): Boolean =
            runCatching {
                device != null && device.bondState == BluetoothDevice.BOND_BONDED &&
                    (device.bluetoothClass?.majorDeviceClass == BluetoothClass.Device.Major.PHONE ||
                        (device.name ?: "").contains("iphone", ignoreCase = true))
            }.getOrDefault(false)

        /**
         * Before API 24 there is no locked user state, so the user always counts as unlocked.
         */
        private fun unlocked(context: Context): Boolean =
            Build.VERSION.SDK_INT < Build.VERSION_CODES.N ||
                (context.getSystemService(Context.USER_SERVICE) as UserManager).isUserUnlocked

        /**
         * A missing adapter or an exception both count as Bluetooth off.
         */
        private fun bluetoothEnabled(context: Context): Boolean = runCatching {
            val manager = context.getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager
            manager.adapter?.isEnabled == true
        }.getOrDefault(false)

        internal fun hasPermissions(context: Context): Boolean {
            return requiredPermissions().all {
                ContextCompat.checkSelfPermission(
                    context,
                    it
                ) == PackageManager.PERMISSION_GRANTED
            }
        }

        /**
         * RECORD_AUDIO is always required and the Bluetooth runtime permissions from API 31. From
         * API 33 nearby Wi-Fi and notifications are added, and before that fine location. Example:
         * API 30 needs only RECORD_AUDIO and ACCESS_FINE_LOCATION.
         */
        internal fun requiredPermissions(): List<String> = buildList {
            add(Manifest.permission.RECORD_AUDIO)
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                add(Manifest.permission.BLUETOOTH_CONNECT)
                add(Manifest.permission.BLUETOOTH_SCAN)
                add(Manifest.permission.BLUETOOTH_ADVERTISE)
            }
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                add(Manifest.permission.NEARBY_WIFI_DEVICES)
                add(Manifest.permission.POST_NOTIFICATIONS)
            } else {
                add(Manifest.permission.ACCESS_FINE_LOCATION)
            }
        }

        /**
         * Groups statuses into a few user texts; any status not listed, including policy wait
         * reasons, shows the wait-for-phone text.
         */
        private fun detail(context: Context, status: String): String {
            val resource = when (status) {
                "PAUSED" -> R.string.tm_wireless_auto_paused
                "DISABLED" -> R.string.tm_wireless_auto_disabled
                "ASLEEP", "LOCKED" -> R.string.tm_wireless_auto_sleep
                "PERMISSION_REQUIRED", "BLUETOOTH_OFF", "LICENSE_REQUIRED", "TAP_TO_START",
                "SETUP_REQUIRED" -> R.string.tm_wireless_auto_open
                "RETRY_COOLDOWN" -> R.string.tm_wireless_auto_cooldown
                "PREPARING_INTERNET", "CHECKING_LICENSE", "STARTING", "IN_FLIGHT" -> R.string.tm_wireless_auto_starting
                "CONNECTED" -> R.string.tm_wireless_auto_connected
                "OTHER_SESSION", "LAB_BUSY", "RADIO_SETTLING" -> R.string.tm_wireless_auto_busy
                else -> R.string.tm_wireless_auto_wait_phone
            }
            return context.getString(resource)
        }

        /**
         * The tap target follows the session: an active projection session reopens the projection
         * activity single-top, and otherwise the Lab activity opens in simple settings mode.
         * Request code NOTIFICATION_ID with FLAG_UPDATE_CURRENT replaces the extras of the earlier
         * PendingIntent.
         */
        private fun notification(context: Context): Notification {
            val projectionActive = CarPlayMediaBus.sessionActive
            val activity = if (projectionActive) {
                CarPlayProjectionActivity::class.java
            } else {
                WirelessCarPlayLabActivity::class.java
            }
            val intent = Intent(context, activity)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                .also {
                    if (projectionActive) {
                        it.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP)
                    } else {
                        // Open the simple wireless settings view of the lab activity.
                        it.action = ACTION_OPEN_SIMPLE_SETTINGS
                        it.putExtra(
                            "tm_wireless_carplay_simple_mode",
                            true
                        )
                    }
                }
            val contentIntent = PendingIntent.getActivity(
                context,
                NOTIFICATION_ID,
                intent,
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
            )
            // The content text is lastDetail, or the text for lastStatus while lastDetail is
            // blank; low priority and only-alert-once keep status updates quiet.
            return NotificationCompat.Builder(context, "headunit_service_v2")
                .setSmallIcon(R.mipmap.ic_launcher)
                .setContentTitle(context.getString(R.string.tm_wireless_auto_title))
                .setContentText(lastDetail.ifBlank { detail(context, lastStatus) })
                .setContentIntent(contentIntent)
                .setOngoing(true)
                .setOnlyAlertOnce(true)
                .setPriority(NotificationCompat.PRIORITY_LOW)
                .build()
        }

        /**
         * Records TAP_TO_START in the companion fields without broadcasting, so the posted
         * notification shows the open-app text.
         */
        private fun showOpenNotification(context: Context) {
            lastStatus = "TAP_TO_START"
            lastDetail = detail(context, lastStatus)
            runCatching {
                (context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager)
                    .notify(NOTIFICATION_ID, notification(context))
            }
        }
    }
}
