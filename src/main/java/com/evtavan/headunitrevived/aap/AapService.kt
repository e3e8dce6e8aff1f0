package com.evtavan.headunitrevived.aap

import android.app.NotificationManager
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbManager
import android.media.MediaMetadata
import android.media.session.MediaSession
import android.net.ConnectivityManager
import android.net.Network
import android.os.IBinder
import androidx.core.app.NotificationCompat
import com.evtavan.headunitrevived.App
import com.evtavan.headunitrevived.R
import com.evtavan.headunitrevived.aap.protocol.proto.MediaPlayback
import com.evtavan.headunitrevived.connection.AndroidAutoHotspotNetwork
import com.evtavan.headunitrevived.connection.AndroidAutoWirelessSafetyPolicy
import com.evtavan.headunitrevived.connection.CommManager
import com.evtavan.headunitrevived.connection.NativeAaHandshakeManager
import com.evtavan.headunitrevived.connection.NetworkDiscovery
import com.evtavan.headunitrevived.connection.ProjectionRadioCoordinator
import com.evtavan.headunitrevived.connection.UsbAccessoryMode
import com.evtavan.headunitrevived.connection.UsbDeviceCompat
import com.evtavan.headunitrevived.connection.WifiDirectManager
import com.evtavan.headunitrevived.security.ActivationManager
import com.evtavan.headunitrevived.utils.AppLog
import com.evtavan.headunitrevived.utils.BluetoothHelper
import com.evtavan.headunitrevived.utils.DeviceIntent
import com.evtavan.headunitrevived.utils.Settings
import java.net.ServerSocket
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.concurrent.thread
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import com.evtavan.headunitrevived.utils.ServiceNotification

/**
 * The Android Auto service: keeps the wireless listeners that the selected Wi-Fi mode needs, switches a
 * USB phone into accessory mode, mirrors the phone's song on a media session, and steps aside while
 * CarPlay holds the radios. It runs in the foreground from its first command.
 */
class AapService : Service() {
    companion object {
        const val ACTION_RECONCILE = "com.evtavan.headunitrevived.ACTION_RECONCILE_WIRELESS_PROJECTION"
        const val ACTION_PREPARE_RADIO = "com.example.tmauto.carplay.debug.AUTO_144_PREPARE_RADIO"
        const val ACTION_CONNECT_USB = "com.evtavan.headunitrevived.ACTION_CONNECT_USB"
        const val ACTION_CONNECT_WIRELESS = "com.evtavan.headunitrevived.ACTION_CONNECT_WIRELESS"
        /** The phone to poke, with [ACTION_CONNECT_WIRELESS]. */
        const val EXTRA_PHONE_ADDRESS = "phone_address"
        private const val NOTIFICATION_ID = 1
        private const val MEDIA_NOTIFICATION_ID = 2
        private const val WIRELESS_PORT = 5288

        private val wifiDirectNameState = MutableStateFlow<String?>(null)
        val wifiDirectName: StateFlow<String?> = wifiDirectNameState
    }

    lateinit var settings: Settings
    lateinit var commManager: CommManager
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main)

    @Volatile
    var isDestroying = false
    var userExitedAA = false
    val isSwitchingToAccessory = AtomicBoolean(false)
    var lastAaMediaMetadata: MediaPlayback.MediaMetaData? = null
    var cachedAaAlbumArtBitmap: Bitmap? = null
    var androidAutoHotspotGeneration = 0
    internal var androidAutoHotspotNetwork: AndroidAutoHotspotNetwork? = null
    internal var nativeAaHandshakeManager: NativeAaHandshakeManager? = null
    internal var networkDiscovery: NetworkDiscovery? = null
    var wirelessServer: ServerSocket? = null
    internal var wifiDirectManager: WifiDirectManager? = null
    private var mediaSession: MediaSession? = null
    private var metadataJob: Job? = null

    private var carPlayHeldRadios = false
    private val radioListener = ProjectionRadioCoordinator.Listener { active ->
        scope.launch {
            val released = carPlayHeldRadios && !active
            carPlayHeldRadios = active
            if (active) {
                stopWireless("CarPlay took the radios")
            } else if (released) {
                // Android Auto stays blocked for the coordinator's settle window after the release.
                delay(ProjectionRadioCoordinator.ANDROID_AUTO_RELEASE_SETTLE_MS)
                reconcileWireless()
            }
        }
    }
    private val networkCallback = object : ConnectivityManager.NetworkCallback() {
        override fun onAvailable(network: Network) {
            if (settings.wifiConnectionMode == 1 && networkDiscovery != null) scope.launch { rescanNetworkAfterAvailable() }
        }
    }
    private val prefsListener = SharedPreferences.OnSharedPreferenceChangeListener { _, key ->
        if (key == "wifi_connection_mode" || key == "helper_connection_strategy") {
            // What the old Wi-Fi mode started goes; the new mode starts what it needs. The wireless port,
            // which every mode listens on, stays open.
            stopWireless("Wi-Fi mode changed", keepServer = true)
            reconcileWireless()
        }
        updateAudioGainsOnPrefsChange()
        onPrefsChangeRefreshMediaSession()
        syncLogBackendStateSafely()
    }

    override fun onCreate() {
        super.onCreate()
        settings = App.provide(this).settings
        commManager = App.provide(this).commManager
        mediaSession = MediaSession(this, "TMAutoAndroidAuto")
        settings.prefs.registerOnSharedPreferenceChangeListener(prefsListener)
        ProjectionRadioCoordinator.addListener(radioListener)
        runCatching { getSystemService(ConnectivityManager::class.java).registerDefaultNetworkCallback(networkCallback) }
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        ServiceNotification.startForeground(this, NOTIFICATION_ID, ServiceNotification.build(this, getString(R.string.notification_service_running)))
        when (intent?.action) {
            ACTION_CONNECT_USB -> connectUsb(DeviceIntent(intent).getDevice())
            ACTION_CONNECT_WIRELESS -> {
                userExitedAA = false
                intent.getStringExtra(EXTRA_PHONE_ADDRESS)?.let { selectPhone(it) }
                reconcileWireless()
                nativeAaHandshakeManager?.triggerPoke()
            }
            // PREPARE_RADIO only needs the service in the foreground, listening to the coordinator.
            else -> reconcileWireless()
        }
        return START_STICKY
    }

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onDestroy() {
        isDestroying = true
        ProjectionRadioCoordinator.removeListener(radioListener)
        runCatching { getSystemService(ConnectivityManager::class.java).unregisterNetworkCallback(networkCallback) }
        settings.prefs.unregisterOnSharedPreferenceChangeListener(prefsListener)
        stopWireless("service destroyed")
        mediaSession?.release()
        scope.cancel()
        super.onDestroy()
    }

    fun isAndroidAutoSuspendedForCarPlay(reason: String): Boolean =
        ProjectionRadioCoordinator.isAndroidAutoBlocked().also { if (it) AppLog.i("AapService: suspended for CarPlay ($reason)") }

    fun isWirelessAndroidAutoSelected(): Boolean =
        settings.wirelessProjectionMode == Settings.WirelessProjectionMode.ANDROID_AUTO

    internal fun ensureWifiDirectManager(): WifiDirectManager =
        wifiDirectManager ?: WifiDirectManager(this) { wifiDirectNameState.value = it }.also { wifiDirectManager = it }

    /** Mode 1: scans the local network for phones, and scans again while none has connected. */
    fun startDiscovery() {
        val discovery = networkDiscovery ?: NetworkDiscovery(
            onPhoneFound = { AppLog.i("NetworkDiscovery: phone at ${it.hostAddress}") },
            onScanFinished = { scope.launch { retryDiscoveryAfterScanFinished() } }
        ).also { networkDiscovery = it }
        discovery.startScan()
    }

    fun decodeAlbumArt(bytes: ByteArray): Bitmap? = BitmapFactory.decodeByteArray(bytes, 0, bytes.size)

    /** Takes a song from the phone: the media session and notification follow it. */
    fun onAaMediaMetadata(meta: MediaPlayback.MediaMetaData) {
        lastAaMediaMetadata = meta
        metadataJob?.cancel()
        metadataJob = scope.launch(Dispatchers.Default) { applyAaMediaMetadata(this@AapService, meta) }
    }

    fun applyAaMediaMetadataToSession(meta: MediaPlayback.MediaMetaData, albumArt: Bitmap?) {
        mediaSession?.setMetadata(
            MediaMetadata.Builder()
                .putString(MediaMetadata.METADATA_KEY_TITLE, meta.song)
                .putString(MediaMetadata.METADATA_KEY_ARTIST, meta.artist)
                .putString(MediaMetadata.METADATA_KEY_ALBUM, meta.album)
                .putLong(MediaMetadata.METADATA_KEY_DURATION, meta.durationSeconds * 1000L)
                .putBitmap(MediaMetadata.METADATA_KEY_ALBUM_ART, albumArt)
                .build()
        )
    }

    fun updateMediaNotification(meta: MediaPlayback.MediaMetaData) {
        getSystemService(NotificationManager::class.java).notify(
            MEDIA_NOTIFICATION_ID,
            NotificationCompat.Builder(this, ServiceNotification.CHANNEL_ID)
                .setSmallIcon(R.mipmap.ic_launcher)
                .setContentTitle(meta.song)
                .setContentText(meta.artist)
                .setLargeIcon(cachedAaAlbumArtBitmap)
                .setOnlyAlertOnce(true)
                .build()
        )
    }

    /** Shows the phone's song again when syncing is turned on, and clears it when turned off. */
    fun refreshMediaSessionMetadataForPrefsChange() {
        val meta = lastAaMediaMetadata ?: return
        if (settings.syncMediaSessionWithAaMetadata) {
            applyAaMediaMetadataToSession(meta, cachedAaAlbumArtBitmap)
        } else {
            mediaSession?.setMetadata(null)
        }
    }

    /** The only log backend is logcat, which keeps no state to sync. */
    fun syncLogBackendState() {
        AppLog.d("LogExporter: logcat backend")
    }

    private fun selectPhone(address: String) {
        settings.androidAutoPhoneAddresses =
            AndroidAutoWirelessSafetyPolicy.normalizedSelectedAddresses(settings.androidAutoPhoneAddresses + address).toSet()
    }

    /** Switches the given (or the one attached) Android phone to accessory mode, behind the licence. */
    private fun connectUsb(requested: UsbDevice?) {
        val usbManager = getSystemService(Context.USB_SERVICE) as UsbManager
        val device = requested ?: usbManager.deviceList.values.firstOrNull { UsbDeviceCompat.isAndroidDevice(it) }
            ?: return AppLog.i("Android Auto USB: no Android phone attached")
        if (!ActivationManager(this).isProjectionAllowed()) return AppLog.w("Android Auto USB: licence not active")
        if (!usbManager.hasPermission(device)) return AppLog.w("Android Auto USB: no permission for ${device.deviceName}")
        if (!isSwitchingToAccessory.compareAndSet(false, true)) return
        thread(isDaemon = true, name = "AapService-usb") { performSingleUsbConnect(UsbAccessoryMode(usbManager), device, device.deviceName) }
    }

    /** Starts what the selected wireless mode needs, or stops it all when Android Auto is not selected. */
    private fun reconcileWireless() {
        if (!isWirelessAndroidAutoSelected() || isAndroidAutoSuspendedForCarPlay("reconcile")) {
            stopWireless("Android Auto wireless not selected")
            return
        }
        if (!ActivationManager(this).isProjectionAllowed()) {
            stopWireless("licence not active")
            return
        }
        if (wirelessServer == null) {
            wirelessServer = runCatching { ServerSocket(WIRELESS_PORT) }.onFailure { AppLog.w("AapService: port $WIRELESS_PORT: ${it.message}") }.getOrNull()
            wirelessServer?.let { server -> thread(isDaemon = true, name = "AapService-wireless") { acceptPhones(server) } }
        }
        val handshake = nativeAaHandshakeManager ?: NativeAaHandshakeManager(
            BluetoothHelper.getBluetoothAdapter(this), commManager, scope,
            selectedPhones = { settings.androidAutoPhoneAddresses },
            mayUseBluetooth = {
                AndroidAutoWirelessSafetyPolicy.mayUseBluetooth(isWirelessAndroidAutoSelected(), ProjectionRadioCoordinator.isAndroidAutoBlocked())
            }
        ).also { nativeAaHandshakeManager = it }
        if (!handshake.isRunning) handshake.start()
        when (settings.wifiConnectionMode) {
            1 -> startDiscovery()
            // Helper mode: a Wi-Fi Direct group for strategy 1; with 0 the phone comes over the common
            // Wi-Fi to the wireless port, with 2 over Nearby, which the home screen drives.
            2 -> if (settings.helperConnectionStrategy == 1) ensureWifiDirectManager().startNativeAaQuietHost()
            3 -> if (androidAutoHotspotNetwork == null) {
                val generation = ++androidAutoHotspotGeneration
                scope.launch {
                    val result = withContext(Dispatchers.IO) { runCatching { AndroidAutoHotspotNetwork.start(this@AapService) } }
                    handleAndroidAutoHotspotResult(generation, result)
                }
            }
        }
    }

    /**
     * A phone that joins over Wi-Fi connects here; the Android Auto session itself is not part of this
     * app, so the connection is reported and closed.
     */
    private fun acceptPhones(server: ServerSocket) {
        while (!server.isClosed) {
            val phone = runCatching { server.accept() }.getOrNull() ?: break
            commManager.updateState(CommManager.ConnectionState.Connecting)
            runCatching { phone.close() }
            commManager.updateState(CommManager.ConnectionState.Error("Android Auto session is not available"))
        }
    }

    private fun stopWireless(reason: String, keepServer: Boolean = false) {
        AppLog.i("AapService: wireless stopped ($reason)")
        androidAutoHotspotGeneration++
        androidAutoHotspotNetwork?.close()
        androidAutoHotspotNetwork = null
        nativeAaHandshakeManager?.stop()
        networkDiscovery?.stop()
        wifiDirectManager?.stop()
        if (keepServer) return
        runCatching { wirelessServer?.close() }
        wirelessServer = null
    }
}
