package com.evtavan.headunitrevived.utils

import android.content.Context
import android.content.SharedPreferences

/** The user's settings, kept in the SharedPreferences file [PREFS_NAME]. */
class Settings(context: Context) {

    enum class WirelessProjectionMode { CARPLAY, ANDROID_AUTO, OFF }

    /** NONE shows the system bars; the others hide them. */
    enum class FullscreenMode { NONE, IMMERSIVE, STATUS_ONLY }

    val prefs: SharedPreferences = context.applicationContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)

    /** "ar", "ckb" or "en"; unset reads as Arabic, the welcome screen's default. */
    var appLanguage: String
        get() = prefs.getString("app_language", "ar").orEmpty()
        set(value) = prefs.edit().putString("app_language", value).apply()

    var wirelessProjectionMode: WirelessProjectionMode
        get() = prefs.getString("wireless_projection_mode", null)
            ?.let { name -> WirelessProjectionMode.values().firstOrNull { it.name == name } }
            ?: WirelessProjectionMode.CARPLAY
        set(value) = prefs.edit().putString("wireless_projection_mode", value.name).apply()

    /** 0 manual, 1 scan, 2 helper, 3 native SoftAP. */
    var wifiConnectionMode: Int
        get() = prefs.getInt("wifi_connection_mode", 3)
        set(value) = prefs.edit().putInt("wifi_connection_mode", value).apply()

    /** 0 common Wi-Fi, 1 Wi-Fi Direct, 2 Nearby. */
    var helperConnectionStrategy: Int
        get() = prefs.getInt("helper_connection_strategy", 0)
        set(value) = prefs.edit().putInt("helper_connection_strategy", value).apply()

    /** 0 automatic, 1 800x480, 2 1280x720, 3 1920x1080. */
    var resolutionId: Int
        get() = prefs.getInt("resolution_id", 0)
        set(value) = prefs.edit().putInt("resolution_id", value).apply()

    var fpsLimit: Int
        get() = prefs.getInt("fps_limit", 60)
        set(value) = prefs.edit().putInt("fps_limit", value).apply()

    var autoConnectSingleUsbDevice: Boolean
        get() = prefs.getBoolean("auto_connect_single_usb_device", true)
        set(value) = prefs.edit().putBoolean("auto_connect_single_usb_device", value).apply()

    var reopenOnReconnection: Boolean
        get() = prefs.getBoolean("reopen_on_reconnection", true)
        set(value) = prefs.edit().putBoolean("reopen_on_reconnection", value).apply()

    var stretchToFill: Boolean
        get() = prefs.getBoolean("stretch_to_fill", false)
        set(value) = prefs.edit().putBoolean("stretch_to_fill", value).apply()

    var enableAudioSink: Boolean
        get() = prefs.getBoolean("enable_audio_sink", true)
        set(value) = prefs.edit().putBoolean("enable_audio_sink", value).apply()

    var wiredBluetoothPanAutoUplink: Boolean
        get() = prefs.getBoolean("wired_bluetooth_pan_auto_uplink", false)
        set(value) = prefs.edit().putBoolean("wired_bluetooth_pan_auto_uplink", value).apply()

    var fullscreenMode: FullscreenMode
        get() = prefs.getString("fullscreen_mode", null)
            ?.let { name -> FullscreenMode.values().firstOrNull { it.name == name } }
            ?: FullscreenMode.NONE
        set(value) = prefs.edit().putString("fullscreen_mode", value.name).apply()

    var micEchoCanceler: Boolean
        get() = prefs.getBoolean("mic_echo_canceler", true)
        set(value) = prefs.edit().putBoolean("mic_echo_canceler", value).apply()

    var micNoiseSuppressor: Boolean
        get() = prefs.getBoolean("mic_noise_suppressor", true)
        set(value) = prefs.edit().putBoolean("mic_noise_suppressor", value).apply()

    val micAutoGainControl: Boolean
        get() = prefs.getBoolean("mic_auto_gain_control", false)

    /** 0 default, 1 mic, 2 voice recognition, 3 voice communication, 4 or 100 Bluetooth SCO. */
    val micInputSource: Int
        get() = prefs.getInt("mic_input_source", 0)

    var carlinkitBridgeHost: String
        get() = prefs.getString("carlinkit_bridge_host", "").orEmpty()
        set(value) = prefs.edit().putString("carlinkit_bridge_host", value).apply()

    var carlinkitBridgePort: Int
        get() = prefs.getInt("carlinkit_bridge_port", 5290)
        set(value) = prefs.edit().putInt("carlinkit_bridge_port", value).apply()

    var carlinkitBridgeToken: String
        get() = prefs.getString("carlinkit_bridge_token", "").orEmpty()
        set(value) = prefs.edit().putString("carlinkit_bridge_token", value).apply()

    /** The Bluetooth address wireless CarPlay advertises, when the adapter's own can't be read. */
    var wirelessCarPlayBluetoothAddress: String
        get() = prefs.getString("wireless_carplay_bluetooth_address", "").orEmpty()
        set(value) = prefs.edit().putString("wireless_carplay_bluetooth_address", value).apply()

    val syncMediaSessionWithAaMetadata: Boolean
        get() = prefs.getBoolean("sync_media_session_aa_metadata", true)

    val useLibusb: Boolean
        get() = prefs.getBoolean("use_libusb", false)

    /** The paired phones that wireless Android Auto pokes. */
    var androidAutoPhoneAddresses: Set<String>
        get() = prefs.getStringSet("android_auto_phone_addresses", null).orEmpty()
        set(value) = prefs.edit().putStringSet("android_auto_phone_addresses", value).apply()

    /** Where updates come from: the origin of the manifest and of every APK it names. */
    var updateOrigin: String
        get() = prefs.getString("update_origin", "https://updates.example").orEmpty()
        set(value) = prefs.edit().putString("update_origin", value).apply()

    /** Where fault reports go: the origin of the diagnostics server. */
    var diagnosticsOrigin: String
        get() = prefs.getString("diagnostics_origin", "https://diagnostics.example").orEmpty()
        set(value) = prefs.edit().putString("diagnostics_origin", value).apply()

    var hasAcceptedDisclaimer: Boolean
        get() = prefs.getBoolean("has_accepted_disclaimer", false)
        set(value) = prefs.edit().putBoolean("has_accepted_disclaimer", value).apply()

    var onboardingVersion: Int
        get() = prefs.getInt("onboarding_version", 0)
        set(value) = prefs.edit().putInt("onboarding_version", value).apply()

    companion object {
        const val PREFS_NAME = "settings"
    }
}
