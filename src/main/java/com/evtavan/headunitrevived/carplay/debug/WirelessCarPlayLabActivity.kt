package com.evtavan.headunitrevived.carplay.debug

import android.annotation.SuppressLint
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.res.ColorStateList
import android.graphics.Color
import android.net.wifi.p2p.WifiP2pManager
import android.os.Build
import android.os.Bundle
import android.provider.Settings
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.core.content.ContextCompat
import androidx.core.view.isVisible
import com.evtavan.headunitrevived.R
import com.evtavan.headunitrevived.app.BaseActivity
import com.evtavan.headunitrevived.carplay.CarPlayMediaBus
import com.evtavan.headunitrevived.carplay.wirelesslab.WirelessCarPlayAutoLaunchPolicy
import com.evtavan.headunitrevived.carplay.wirelesslab.WirelessCarPlaySimpleUiPolicy
import com.evtavan.headunitrevived.main.BackgroundStartupSettings
import com.evtavan.headunitrevived.main.MainActivity
import com.evtavan.headunitrevived.security.ActivationManager
import com.evtavan.headunitrevived.utils.BluetoothHelper
import com.evtavan.headunitrevived.utils.Settings as AppSettings
import com.google.android.material.materialswitch.MaterialSwitch
import com.google.android.material.textfield.TextInputLayout

/**
 * Wireless CarPlay's own screen. Its simple mode (from the engine guide and the standby notification)
 * shows what the automatic start waits for and turns it on or off; the full mode adds the preflight,
 * a manual start and stop with an optional Bluetooth address, and the release of an idle Wi-Fi Direct
 * group.
 */
@SuppressLint("MissingPermission")
class WirelessCarPlayLabActivity : BaseActivity() {
    internal lateinit var resultStatus: TextView
    private lateinit var autoToggle: MaterialSwitch
    private var backgroundGuidanceVisited = false
    private var p2pChannel: WifiP2pManager.Channel? = null
    private val statusReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            if (intent.action == WirelessCarPlayLabService.ACTION_STATUS) showResult(intent)
            refreshPreflight()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_wireless_carplay_lab)
        val simple = intent.getBooleanExtra(EXTRA_SIMPLE_MODE, false) || intent.action == ACTION_OPEN_SIMPLE_SETTINGS
        resultStatus = findViewById(R.id.tm_wireless_lab_result)
        autoToggle = findViewById(R.id.tm_wireless_auto_toggle)
        findViewById<View>(R.id.tm_wireless_lab_back).setOnClickListener { finish() }
        findViewById<View>(R.id.tm_wireless_lab_preflight_card).isVisible = !simple
        findViewById<View>(R.id.tm_wireless_lab_controls_card).isVisible = !simple
        findViewById<View>(R.id.tm_wireless_lab_refresh).setOnClickListener { refreshPreflight() }
        findViewById<View>(R.id.tm_wireless_lab_start).setOnClickListener { startManually() }
        findViewById<View>(R.id.tm_wireless_lab_stop).setOnClickListener {
            startService(Intent(this, WirelessCarPlayLabService::class.java).setAction(WirelessCarPlayLabService.ACTION_STOP))
            resultStatus.setText(R.string.tm_wireless_lab_stopped)
        }
        findViewById<View>(R.id.tm_wireless_lab_release_p2p).setOnClickListener { releaseIdleP2pGroup() }
        findViewById<View>(R.id.tm_wireless_simple_switch_phone).setOnClickListener {
            startActivity(Intent(this, WirelessPhonePickerActivity::class.java))
        }
        findViewById<View>(R.id.tm_wireless_simple_background_settings).setOnClickListener {
            backgroundGuidanceVisited = true
            BackgroundStartupSettings.show(this)
        }
        autoToggle.setOnClickListener { setAutomatic(autoToggle.isChecked) }
        findViewById<TextView>(R.id.tm_wireless_lab_mac).text = AppSettings(this).wirelessCarPlayBluetoothAddress
    }

    override fun onStart() {
        super.onStart()
        val filter = IntentFilter(WirelessCarPlayLabService.ACTION_STATUS).apply { addAction(WirelessCarPlayAutoService.ACTION_STATUS_CHANGED) }
        ContextCompat.registerReceiver(this, statusReceiver, filter, ContextCompat.RECEIVER_NOT_EXPORTED)
        refreshPreflight()
    }

    override fun onStop() {
        unregisterReceiver(statusReceiver)
        super.onStop()
    }

    override fun onDestroy() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) p2pChannel?.close()
        p2pChannel = null
        super.onDestroy()
    }

    /** The preflight rows and the simple state, from the unit's current state. */
    internal fun refreshPreflight() {
        val adapter = BluetoothHelper.getBluetoothAdapter(this)
        val activated = ActivationManager(this).isProjectionAllowed()
        val bluetoothOn = runCatching { adapter?.isEnabled == true }.getOrDefault(false)
        val bonded = runCatching { adapter?.bondedDevices.orEmpty().any(WirelessCarPlayAutoService::isBondedPhone) }.getOrDefault(false)
        val radioFree = !WirelessCarPlayLabRadioProbe.hasActiveP2pInterface()
        val projectionFree = !CarPlayMediaBus.sessionActive
        row(R.id.tm_wireless_lab_activation, activated, R.string.tm_wireless_lab_activation_ok, R.string.tm_wireless_lab_activation_blocked)
        row(R.id.tm_wireless_lab_bluetooth, bluetoothOn, R.string.tm_wireless_lab_bluetooth_ok, R.string.tm_wireless_lab_bluetooth_off)
        row(R.id.tm_wireless_lab_pairing, bonded, R.string.tm_wireless_lab_pairing_ok, R.string.tm_wireless_lab_pairing_blocked)
        row(R.id.tm_wireless_lab_radio, radioFree, R.string.tm_wireless_lab_radio_ok, R.string.tm_wireless_lab_radio_blocked)
        row(R.id.tm_wireless_lab_projection, projectionFree, R.string.tm_wireless_lab_projection_ok, R.string.tm_wireless_lab_projection_blocked)

        val settings = WirelessCarPlayAutoSettings(this)
        autoToggle.isChecked = settings.enabled
        val decision = WirelessCarPlaySimpleUiPolicy.evaluate(
            WirelessCarPlaySimpleUiPolicy.Snapshot(
                carPlayConnected = WirelessCarPlayLabService.lastStatus == "PROJECTING",
                connectionStarting = WirelessCarPlayLabService.isAttemptActive(),
                automaticEnabled = settings.enabled,
                automaticPaused = settings.paused,
                activationReady = activated,
                permissionsReady = WirelessCarPlayAutoService.hasPermissions(this),
                bluetoothEnabled = bluetoothOn,
                bondedPhone = bonded,
                backgroundGuidanceVisitedThisSession = backgroundGuidanceVisited
            )
        )
        val (title, text, good) = when (decision.state) {
            WirelessCarPlaySimpleUiPolicy.ViewState.CONNECTED ->
                Triple(R.string.tm_wireless_simple_state_connected_title, R.string.tm_wireless_simple_state_connected_text, true)
            WirelessCarPlaySimpleUiPolicy.ViewState.STARTING ->
                Triple(R.string.tm_wireless_simple_state_connecting_title, R.string.tm_wireless_simple_state_connecting_text, true)
            WirelessCarPlaySimpleUiPolicy.ViewState.AUTOMATIC_ENABLED, WirelessCarPlaySimpleUiPolicy.ViewState.READY_TO_ENABLE ->
                Triple(R.string.tm_wireless_simple_state_enabled_title, R.string.tm_wireless_simple_state_enabled_text, true)
            WirelessCarPlaySimpleUiPolicy.ViewState.PAUSED ->
                Triple(R.string.tm_wireless_simple_state_paused_title, R.string.tm_wireless_simple_state_paused_text, false)
            WirelessCarPlaySimpleUiPolicy.ViewState.WAITING_WAKE ->
                Triple(R.string.tm_wireless_simple_state_wake_title, R.string.tm_wireless_simple_state_wake_text, false)
            WirelessCarPlaySimpleUiPolicy.ViewState.PHONE_DISCONNECTED ->
                Triple(R.string.tm_wireless_simple_state_phone_title, R.string.tm_wireless_simple_state_phone_text, false)
            WirelessCarPlaySimpleUiPolicy.ViewState.BUSY ->
                Triple(R.string.tm_wireless_simple_state_busy_title, R.string.tm_wireless_simple_state_busy_text, false)
            WirelessCarPlaySimpleUiPolicy.ViewState.ATTENTION ->
                Triple(R.string.tm_wireless_simple_state_attention_title, R.string.tm_wireless_simple_state_attention_text, false)
            else -> Triple(R.string.tm_wireless_simple_state_setup_title, R.string.tm_wireless_simple_state_setup_text, false)
        }
        findViewById<TextView>(R.id.tm_wireless_simple_state_title).setText(title)
        findViewById<TextView>(R.id.tm_wireless_simple_state_text).setText(text)
        findViewById<View>(R.id.tm_wireless_simple_state_dot).backgroundTintList =
            ColorStateList.valueOf(Color.parseColor(if (good) "#FF1FA36A" else "#FFF0A32F"))
        val primary = findViewById<TextView>(R.id.tm_wireless_simple_primary)
        primary.isVisible = decision.action != WirelessCarPlaySimpleUiPolicy.Action.NONE
        primary.setText(
            when (decision.action) {
                WirelessCarPlaySimpleUiPolicy.Action.ENABLE -> R.string.tm_wireless_auto_enable
                WirelessCarPlaySimpleUiPolicy.Action.OPEN_ACTIVATION -> R.string.tm_wireless_simple_action_complete_setup
                WirelessCarPlaySimpleUiPolicy.Action.OPEN_BLUETOOTH -> R.string.tm_wireless_simple_action_open_bluetooth
                WirelessCarPlaySimpleUiPolicy.Action.OPEN_BACKGROUND -> R.string.tm_wireless_simple_action_open_background
                else -> R.string.tm_wireless_simple_action_retry
            }
        )
        primary.setOnClickListener { act(decision.action) }
        findViewById<TextView>(R.id.tm_wireless_auto_status).text = WirelessCarPlayAutoService.lastDetail
    }

    /** The result line: the lab service's answer, and for a refused start, what refused it. */
    private fun showResult(status: Intent) {
        resultStatus.text = when (status.getStringExtra(WirelessCarPlayLabService.EXTRA_STATUS)) {
            "WAITING_FOR_INTERNET" -> getString(R.string.tm_update_no_internet)
            "DENIED" -> getString(
                when {
                    !ActivationManager(this).isProjectionAllowed() -> R.string.tm_wireless_lab_activation_blocked
                    WirelessCarPlayLabRadioProbe.hasActiveP2pInterface() -> R.string.tm_wireless_lab_radio_blocked
                    else -> R.string.tm_wireless_lab_projection_blocked
                }
            )
            else -> status.getStringExtra(WirelessCarPlayLabService.EXTRA_DETAIL) ?: return
        }
    }

    internal fun finishP2pRelease(success: Boolean) {
        resultStatus.setText(if (success) R.string.tm_wireless_lab_release_p2p_done else R.string.tm_wireless_lab_release_p2p_failed)
        refreshPreflight()
    }

    private fun act(action: WirelessCarPlaySimpleUiPolicy.Action) {
        when (action) {
            WirelessCarPlaySimpleUiPolicy.Action.ENABLE -> setAutomatic(true)
            WirelessCarPlaySimpleUiPolicy.Action.OPEN_ACTIVATION -> startActivity(Intent(this, MainActivity::class.java))
            WirelessCarPlaySimpleUiPolicy.Action.OPEN_BLUETOOTH -> runCatching { startActivity(Intent(Settings.ACTION_BLUETOOTH_SETTINGS)) }
            WirelessCarPlaySimpleUiPolicy.Action.OPEN_BACKGROUND -> BackgroundStartupSettings.show(this)
            WirelessCarPlaySimpleUiPolicy.Action.RETRY -> {
                WirelessCarPlayAutoSettings(this).paused = false
                WirelessCarPlayAutoService.wake(this, WirelessCarPlayAutoLaunchPolicy.Wake.USER_RETRY)
            }
            WirelessCarPlaySimpleUiPolicy.Action.NONE -> Unit
        }
        refreshPreflight()
    }

    /** Turning the automatic start on asks for consent first; turning it off stops the standby. */
    private fun setAutomatic(enabled: Boolean) {
        if (!enabled) {
            WirelessCarPlayAutoSettings(this).enabled = false
            WirelessCarPlayAutoService.stopStandby(this)
            refreshPreflight()
            return
        }
        AlertDialog.Builder(this, R.style.TmLightDialog)
            .setTitle(R.string.tm_wireless_auto_confirm_title)
            .setMessage(R.string.tm_wireless_auto_confirm_text)
            .setNegativeButton(R.string.cancel) { _, _ -> refreshPreflight() }
            .setPositiveButton(R.string.tm_wireless_auto_confirm_enable) { _, _ ->
                WirelessCarPlayAutoSettings(this).enabled = true
                WirelessCarPlayAutoService.wake(this, WirelessCarPlayAutoLaunchPolicy.Wake.USER_ENABLE)
                refreshPreflight()
            }
            .setOnCancelListener { refreshPreflight() }
            .show()
    }

    private fun startManually() {
        val mac = findViewById<TextView>(R.id.tm_wireless_lab_mac).text.toString().trim().uppercase()
        val container = findViewById<TextInputLayout>(R.id.tm_wireless_lab_mac_container)
        if (mac.isNotEmpty() && !MAC.matches(mac)) {
            container.error = getString(R.string.tm_wireless_lab_invalid_mac)
            return
        }
        container.error = null
        AppSettings(this).wirelessCarPlayBluetoothAddress = mac
        ContextCompat.startForegroundService(
            this,
            Intent(this, WirelessCarPlayLabService::class.java).setAction(WirelessCarPlayLabService.ACTION_START)
                .putExtra(WirelessCarPlayLabService.EXTRA_BLUETOOTH_ADDRESS, mac)
        )
        resultStatus.setText(R.string.tm_wireless_lab_starting)
    }

    private fun releaseIdleP2pGroup() {
        val manager = getSystemService(Context.WIFI_P2P_SERVICE) as? WifiP2pManager ?: return finishP2pRelease(false)
        resultStatus.setText(R.string.tm_wireless_lab_release_p2p_working)
        val channel = p2pChannel ?: manager.initialize(this, mainLooper, null).also { p2pChannel = it }
        manager.removeGroup(channel, ReleaseIdleP2pGroupListener(this))
    }

    private fun row(id: Int, ok: Boolean, okText: Int, blockedText: Int) {
        findViewById<TextView>(id).apply {
            setText(if (ok) okText else blockedText)
            setTextColor(Color.parseColor(if (ok) "#FF239A69" else "#FFA33A32"))
        }
    }

    private companion object {
        const val EXTRA_SIMPLE_MODE = "tm_wireless_carplay_simple_mode"
        const val ACTION_OPEN_SIMPLE_SETTINGS = "com.example.tmauto.carplay.debug.OPEN_WIRELESS_AUTO_SIMPLE_SETTINGS"
        val MAC = Regex("^(?:[0-9A-F]{2}:){5}[0-9A-F]{2}$")
    }
}
