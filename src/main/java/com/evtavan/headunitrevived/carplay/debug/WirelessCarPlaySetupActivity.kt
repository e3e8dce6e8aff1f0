/*
 * Shows a setup screen with light system bars and a font pass that picks a weight by text size.
 * Its buttons open the background-startup settings, SettingsActivity with the wireless projection
 * extra, or the system Bluetooth settings, and back or done closes it.
 */
package com.evtavan.headunitrevived.carplay.debug

import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.provider.Settings
import android.view.View
import android.widget.TextView
import android.widget.Toast
import androidx.core.view.WindowCompat
import com.evtavan.headunitrevived.R
import com.evtavan.headunitrevived.app.BaseActivity
import com.evtavan.headunitrevived.main.BackgroundStartupSettings
import com.evtavan.headunitrevived.main.SettingsActivity
import com.evtavan.headunitrevived.utils.TmFonts

class WirelessCarPlaySetupActivity : BaseActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_wireless_carplay_setup)
        // The status and navigation bars take the screen colour. The light appearance below keeps
        // their icons dark against it.
        window.statusBarColor = Color.parseColor("#FFF3F4F4")
        window.navigationBarColor = Color.parseColor("#FFF3F4F4")
        WindowCompat.getInsetsController(window, window.decorView).apply {
            isAppearanceLightStatusBars = true
            isAppearanceLightNavigationBars = true
        }
        val root = findViewById<android.view.View>(R.id.tm_wireless_setup_root)
        applyTypography(root)

        findViewById<android.view.View>(R.id.tm_wireless_setup_back).setOnClickListener { finish() }
        findViewById<android.view.View>(R.id.tm_wireless_setup_open_startup).setOnClickListener {
            BackgroundStartupSettings.openDirect(this)
        }
        findViewById<android.view.View>(R.id.tm_wireless_setup_open_mode).setOnClickListener {
            startActivity(
                Intent(this, SettingsActivity::class.java)
                    .putExtra("extra_open_wireless_projection", true)
            )
        }
        findViewById<android.view.View>(R.id.tm_wireless_setup_open_bluetooth).setOnClickListener {
            openBluetoothSettings(showInternetHint = false)
        }
        // The internet button also opens the Bluetooth settings, after first showing a long hint
        // toast.
        findViewById<android.view.View>(R.id.tm_wireless_setup_open_internet).setOnClickListener {
            openBluetoothSettings(showInternetHint = true)
        }
        findViewById<android.view.View>(R.id.tm_wireless_setup_done).setOnClickListener { finish() }
    }

    private fun openBluetoothSettings(showInternetHint: Boolean) {
        if (showInternetHint) {
            Toast.makeText(this, R.string.tm_wireless_setup_internet_toast, Toast.LENGTH_LONG).show()
        }
        // If the Bluetooth settings screen cannot be started, the general settings open instead. A
        // failure there is swallowed as well.
        if (runCatching { startActivity(Intent(Settings.ACTION_BLUETOOTH_SETTINGS)) }.isFailure) {
            runCatching { startActivity(Intent(Settings.ACTION_SETTINGS)) }
        }
    }

    private fun applyTypography(view: View) {
        val fonts = TmFonts.family(this)
        if (view is TextView) {
            // textSize is in pixels, so dividing by scaledDensity gives sp. A 16sp label gets the
            // medium face and a 14sp label gets the regular one.
            val designPixels = view.textSize / resources.displayMetrics.scaledDensity
            view.typeface = if (designPixels >= 15f) fonts.medium else fonts.regular
        }
        if (view is android.view.ViewGroup) {
            // Recurses into every child, so text views nested at any depth follow the same rule.
            for (i in 0 until view.childCount) applyTypography(view.getChildAt(i))
        }
    }
}
