/*
 * Keeps the auto-launch enable flag with its consent version, a pause flag, and a normalised
 * preferred phone address in private preferences.
 */
package com.evtavan.headunitrevived.carplay.debug

import android.content.Context
import android.content.SharedPreferences
import java.util.Locale

class WirelessCarPlayAutoSettings(context: Context) {
    companion object {
        private const val CONSENT_VERSION = 1
    }

    private val prefs = context.applicationContext
        .getSharedPreferences("tm_wireless_carplay_auto_144", Context.MODE_PRIVATE)

    var enabled: Boolean
        get() = prefs.getBoolean("enabled", false) && prefs.getInt("consent", 0) == CONSENT_VERSION
        set(value) {
            // Uses commit so that a failed write can throw; any change here also clears paused.
            val saved = prefs.edit()
                .putBoolean("enabled", value)
                .putInt("consent", if (value) CONSENT_VERSION else 0)
                .putBoolean("paused", false)
                .commit()
            if (!saved) throw IllegalStateException("Could not save wireless auto consent")
        }

    var paused: Boolean
        get() = prefs.getBoolean("paused", false)
        set(value) = prefs.edit().putBoolean("paused", value).apply()

    var preferredPhoneAddress: String
        get() = prefs.getString("preferred_phone_address", "").orEmpty()
        set(value) = prefs.edit()
            .putString("preferred_phone_address", value.trim().uppercase(Locale.US))
            .apply()
}
