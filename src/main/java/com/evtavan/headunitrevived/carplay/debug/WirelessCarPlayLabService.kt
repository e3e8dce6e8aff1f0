/*
 * Drives a single wireless CarPlay attempt. onStartCommand sends both start actions to start and
 * any other intent to stop. start checks the start policy and the licence, sets the shared attempt
 * flag and hands runSession to a daemon thread. That thread finds the MFi signer, holds the
 * projection radio and runs the session. Attempts end in finishAttempt, which clears the flag,
 * publishes a final status and stops the service. The companion fields are shared across service
 * instances and threads, and they carry the state of the current or last attempt.
 */
package com.evtavan.headunitrevived.carplay.debug

import android.app.NotificationManager
import android.app.Service
import android.content.Intent
import android.hardware.usb.UsbManager
import android.os.IBinder
import com.evtavan.headunitrevived.App
import com.evtavan.headunitrevived.BuildConfig
import com.evtavan.headunitrevived.R
import com.evtavan.headunitrevived.carplay.CarPlayMediaBus
import com.evtavan.headunitrevived.carplay.CarPlayState
import com.evtavan.headunitrevived.carplay.WirelessCarPlaySession
import com.evtavan.headunitrevived.carplay.adapter.CarlinkitMediaBus
import com.evtavan.headunitrevived.carplay.mfi.UsbI2cMfiSigner
import com.evtavan.headunitrevived.carplay.wirelesslab.WirelessCarPlayLabStartPolicy
import com.evtavan.headunitrevived.connection.CommManager
import com.evtavan.headunitrevived.connection.ProjectionRadioCoordinator
import com.evtavan.headunitrevived.security.ActivationManager
import com.evtavan.headunitrevived.security.AuthorizationTransport
import com.evtavan.headunitrevived.utils.AppLog
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.concurrent.thread
import com.evtavan.headunitrevived.utils.ServiceNotification

/**
 * Returns true exactly when the attempt has an automatic request id. Manual starts pass null and
 * so are never marked retryable when MFi discovery fails or a session ends.
 */
fun isAutomaticP2pTeardownRetryable(automaticRequestId: String?): Boolean = automaticRequestId != null

/**
 * Runs one wireless CarPlay attempt in the foreground, started by hand from the lab screen or by the
 * automatic standby. The preflight and the licence come first; then the MFi chip and the session on a
 * worker. Each step is broadcast (package-local) with the request id, and shown in the notification.
 */
class WirelessCarPlayLabService : Service() {
    companion object {
        const val ACTION_START = "com.example.tmauto.carplay.debug.START_WIRELESS_LAB_144"
        const val ACTION_START_AUTOMATIC = "com.example.tmauto.carplay.debug.START_WIRELESS_LAB_144_AUTO"
        const val ACTION_STOP = "com.example.tmauto.carplay.debug.STOP_WIRELESS_LAB_144"
        const val ACTION_STATUS = "com.example.tmauto.carplay.debug.WIRELESS_LAB_STATUS"
        const val EXTRA_REQUEST_ID = "automatic_request_id"
        const val EXTRA_BLUETOOTH_ADDRESS = "bluetooth_address"
        const val EXTRA_STATUS = "status"
        /** The status in words, as the notification shows it. */
        const val EXTRA_DETAIL = "detail"
        const val EXTRA_RETRYABLE = "automatic_retryable"
        private const val NOTIFICATION_ID = 176
        /**
         * This owner tag is passed to ProjectionRadioCoordinator; acquire and release in
         * runSession must use the same value.
         */
        private const val RADIO_OWNER = "wireless-carplay"

        /**
         * Holds the request id of the current or last finished attempt, which is null for manual
         * starts. stop publishes STOPPING under this id.
         */
        @Volatile
        var activeAutomaticRequestId: String? = null
            private set

        /**
         * Holds the status of the last publish. onState reuses it for every non-projecting state,
         * so those updates change the notification text but not the status.
         */
        @Volatile
        var lastStatus: String = "STOPPED"
            private set

        /**
         * Holds the retryable flag from the last finishAttempt; every later status broadcast
         * carries it, including non-final ones.
         */
        @Volatile
        var lastAutomaticRetryable = false
            private set

        /**
         * Set once a start passes both checks and cleared by stop or finishAttempt. It is passed
         * to the policy as duplicateStart, and runSession reads it to tell whether a stop has come
         * in.
         */
        private val attempt = AtomicBoolean(false)

        fun isAttemptActive(): Boolean = attempt.get()
    }

    /**
     * Set only while runSession owns a session, so that stop and onDestroy can close it from
     * another thread.
     */
    @Volatile
    private var session: WirelessCarPlaySession? = null

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // The service enters the foreground on every start command, even a stop, before any action
        // is handled.
        ServiceNotification.startForeground(this, NOTIFICATION_ID, notification(getString(R.string.tm_wireless_lab_service_idle)))
        when (intent?.action) {
            // The request id is kept only for the automatic action, so a manual start has a null
            // id. A blank Bluetooth address becomes null.
            ACTION_START, ACTION_START_AUTOMATIC -> start(
                intent.getStringExtra(EXTRA_REQUEST_ID).takeIf { intent.action == ACTION_START_AUTOMATIC },
                intent.getStringExtra(EXTRA_BLUETOOTH_ADDRESS)?.takeIf { it.isNotBlank() }
            )
            else -> stop()
        }
        return START_NOT_STICKY
    }

    override fun onDestroy() {
        session?.close()
        super.onDestroy()
    }

    private fun start(requestId: String?, bluetoothAddress: String?) {
        val commState = App.provide(this).commManager.connectionState.value
        // manualRequest is always true here, even for automatic starts. Android Auto counts as
        // active in any connection state except Disconnected and Error.
        val decision = WirelessCarPlayLabStartPolicy.evaluate(
            WirelessCarPlayLabStartPolicy.Snapshot(
                featureEnabled = BuildConfig.CARPLAY_WIRELESS_CUSTOMER_ENABLED,
                manualRequest = true,
                wiredCarPlayActive = CarPlayMediaBus.sessionActive || ProjectionRadioCoordinator.isCarPlayActive(),
                androidAutoActive = commState !is CommManager.ConnectionState.Disconnected && commState !is CommManager.ConnectionState.Error,
                carlinkitActive = CarlinkitMediaBus.isAdapterSessionActive,
                wifiP2pActive = WirelessCarPlayLabRadioProbe.hasActiveP2pInterface(),
                duplicateStart = attempt.get()
            )
        )
        if (decision is WirelessCarPlayLabStartPolicy.Decision.Deny) {
            AppLog.w("Wireless CarPlay Lab denied: ${decision.reason}")
            // A denial while an attempt is running, such as a duplicate start, leaves that attempt
            // and its status alone. Only an idle service reports DENIED and stops.
            if (!attempt.get()) finishAttempt(requestId, "DENIED", retryable = false)
            return
        }
        if (!ActivationManager(this).isProjectionAllowed()) {
            // Connectivity only picks the status: online gives DENIED and offline gives
            // WAITING_FOR_INTERNET. Neither is retryable.
            val online = AuthorizationTransport.hasValidatedPhysicalInternet(this)
            AppLog.w("Wireless CarPlay Lab: licence not active (online=$online)")
            finishAttempt(requestId, if (online) "DENIED" else "WAITING_FOR_INTERNET", retryable = false)
            return
        }
        // The flag is set only after both checks pass and before the worker starts, so any start
        // that arrives from now on is a duplicate.
        attempt.set(true)
        activeAutomaticRequestId = requestId
        publish(requestId, "PREFLIGHT_OK", getString(R.string.tm_wireless_lab_service_preflight_ready))
        thread(isDaemon = true, name = "tm-carplay-wireless-lab") { runSession(requestId, bluetoothAddress) }
    }

    private fun runSession(requestId: String?, bluetoothAddress: String?) {
        publish(requestId, "PREFLIGHT_OK", getString(R.string.tm_wireless_lab_service_mfi_preparing))
        val discovery = UsbI2cMfiSigner.discover(getSystemService(UsbManager::class.java))
        // When no signer is found, the attempt fails with the discovery detail as its text. This
        // happens before the radio is acquired, so nothing has to be released.
        val mfi = discovery.signer ?: return finishAttempt(requestId, "FAILED", isAutomaticP2pTeardownRetryable(requestId), discovery.detail)
        ProjectionRadioCoordinator.acquire(RADIO_OWNER, "wireless CarPlay")
        val created = WirelessCarPlaySession(this, mfi, bluetoothAddress) { state -> onState(requestId, state) }
        session = created
        var outcome = "STOPPED"
        try {
            // If stop cleared the flag while the MFi chip was being found, run is skipped and the
            // outcome stays STOPPED.
            if (attempt.get()) created.run()
        } catch (error: Exception) {
            AppLog.e("Wireless CarPlay Lab session failed", error)
            // An exception after a stop is reported as STOPPED rather than FAILED.
            outcome = if (attempt.get()) "FAILED" else "STOPPED"
        } finally {
            // Cleanup runs on success, failure and skipped runs alike. It closes the session,
            // drops the reference, releases the radio, then publishes the outcome and stops the
            // service.
            created.close()
            session = null
            ProjectionRadioCoordinator.release(RADIO_OWNER, "wireless CarPlay ended")
            finishAttempt(requestId, outcome, isAutomaticP2pTeardownRetryable(requestId))
        }
    }

    private fun onState(requestId: String?, state: CarPlayState) {
        val text = when (state) {
            CarPlayState.StartingIap2 -> getString(R.string.tm_wireless_lab_service_bluetooth_ready)
            CarPlayState.Authenticating -> getString(R.string.tm_wireless_lab_service_authenticating)
            CarPlayState.StartingProjection -> getString(R.string.tm_wireless_lab_service_bonjour_starting)
            is CarPlayState.Projecting -> getString(R.string.tm_wireless_lab_service_connected)
            is CarPlayState.Failed -> getString(R.string.tm_wireless_lab_service_failed)
            else -> return
        }
        // Only Projecting sets a new status. Any other mapped state keeps lastStatus, so
        // authentication, for example, still reports PREFLIGHT_OK with new text.
        publish(requestId, if (state is CarPlayState.Projecting) "PROJECTING" else lastStatus, text)
    }

    private fun stop() {
        // getAndSet lets only the first stop of a running attempt publish STOPPING and close the
        // session; the worker's finally block then reports the outcome. With no attempt running,
        // the service finishes at once as STOPPED.
        if (attempt.getAndSet(false)) {
            publish(activeAutomaticRequestId, "STOPPING", getString(R.string.tm_wireless_lab_service_stopping))
            session?.close()
        } else {
            finishAttempt(null, "STOPPED", retryable = false)
        }
    }

    private fun finishAttempt(requestId: String?, status: String, retryable: Boolean, detail: String? = null) {
        // The flag, retryable value and request id are recorded before publish, so the final
        // broadcast carries them.
        attempt.set(false)
        lastAutomaticRetryable = retryable
        activeAutomaticRequestId = requestId
        // DENIED and WAITING_FOR_INTERNET both show the manual-start text. FAILED prefers the
        // detail it was given, and any other status shows the stopped text.
        val text = when (status) {
            "DENIED", "WAITING_FOR_INTERNET" -> getString(R.string.tm_wireless_lab_service_manual_required)
            "FAILED" -> detail ?: getString(R.string.tm_wireless_lab_service_failed)
            else -> getString(R.string.tm_wireless_lab_service_stopped)
        }
        publish(requestId, status, text)
        stopSelf()
    }

    private fun publish(requestId: String?, status: String, text: String) {
        // lastStatus is updated before the notification and the broadcast. The broadcast carries
        // lastAutomaticRetryable as the last finishAttempt set it.
        lastStatus = status
        getSystemService(NotificationManager::class.java).notify(NOTIFICATION_ID, notification(text))
        // setPackage limits this broadcast to receivers in this app.
        sendBroadcast(
            Intent(ACTION_STATUS).setPackage(packageName)
                .putExtra(EXTRA_REQUEST_ID, requestId)
                .putExtra(EXTRA_STATUS, status)
                .putExtra(EXTRA_DETAIL, text)
                .putExtra(EXTRA_RETRYABLE, lastAutomaticRetryable)
        )
        AppLog.i("Wireless CarPlay Lab status=$status")
    }

    private fun notification(text: String) = ServiceNotification.build(this, text, getString(R.string.tm_wireless_lab_service_title))
}
