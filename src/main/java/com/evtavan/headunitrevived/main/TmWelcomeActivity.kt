/*
 * Runs the first-run welcome screen, where the user picks Arabic, Kurdish (ckb) or English, sees
 * live internet status, and continues only once validated internet is detected. Language buttons
 * set selectedLanguage and re-render every label through localizedString, which reads strings in
 * that locale regardless of the device locale. A network callback, registered in onStart and
 * removed in onStop, pushes connectivity changes onto the main thread, where updateInternetUi
 * toggles the status card and the continue button. Continuing stores the language, asks for
 * microphone permission, and whatever the answer, finishSetup records completion and opens
 * MainActivity.
 */
package com.evtavan.headunitrevived.main

import android.Manifest
import android.content.Intent
import android.content.res.ColorStateList
import android.content.res.Configuration
import android.graphics.Color
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.net.NetworkRequest
import android.os.Build
import android.os.Bundle
import android.provider.Settings
import android.view.View
import android.widget.TextView
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import com.evtavan.headunitrevived.App
import com.evtavan.headunitrevived.R
import com.evtavan.headunitrevived.app.BaseActivity
import com.evtavan.headunitrevived.security.AuthorizationTransport
import com.evtavan.headunitrevived.utils.TmFonts
import com.google.android.material.button.MaterialButton
import java.util.Locale

class TmWelcomeActivity : BaseActivity() {

    private val settings by lazy { App.provide(this).settings }

    private var selectedLanguage: String = "ar"

    private lateinit var internetCard: View
    private lateinit var internetDot: View
    private lateinit var internetTitle: TextView
    private lateinit var internetSubtitle: TextView
    private lateinit var internetButton: MaterialButton
    private lateinit var continueButton: MaterialButton
    private var networkCallback: ConnectivityManager.NetworkCallback? = null

    /**
     * Registered as a field initializer because androidx needs launchers created before the
     * activity starts; the grant result is ignored, so setup finishes even when permission is
     * denied.
     */
    private val permissions: ActivityResultLauncher<Array<String>> = registerForActivityResult(
        ActivityResultContracts.RequestMultiplePermissions()
    ) {
        finishSetup()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Restores the choice after recreation such as rotation; a first launch defaults to
        // Arabic.
        selectedLanguage = savedInstanceState?.getString(KEY_SELECTED_LANGUAGE) ?: "ar"
        setContentView(R.layout.activity_tm_welcome)
        internetCard = findViewById(R.id.tm_internet_card)
        internetDot = findViewById(R.id.tm_internet_dot)
        internetTitle = findViewById(R.id.tm_internet_title)
        internetSubtitle = findViewById(R.id.tm_internet_subtitle)
        internetButton = findViewById(R.id.tm_internet_button)
        continueButton = findViewById(R.id.tm_continue)
        // Fonts are set before the first render so the initial labels already use the selected
        // language's family.
        applyTypefaceForLanguage(selectedLanguage)

        // Brand block starts 24 px lower and invisible, then slides up and fades in over 500 ms.
        findViewById<View>(R.id.tm_brand).apply {
            alpha = 0f
            translationY = 24f
            animate()
                .alpha(1f)
                .translationY(0f)
                .setDuration(500L)
                .start()
        }

        bindLanguage(R.id.tm_lang_ar, "ar")
        bindLanguage(R.id.tm_lang_ku, "ckb")
        bindLanguage(R.id.tm_lang_en, "en")
        internetButton.setOnClickListener { openInternetSettings() }

        continueButton.setOnClickListener {
            // The button is disabled while offline, but connectivity can drop between the last
            // refresh and the click, so it is checked again here.
            if (!hasValidatedInternet()) {
                openInternetSettings()
                return@setOnClickListener
            }
            settings.appLanguage = selectedLanguage
            permissions.launch(arrayOf(Manifest.permission.RECORD_AUDIO))
        }

        updateSelection()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        outState.putString(KEY_SELECTED_LANGUAGE, selectedLanguage)
        super.onSaveInstanceState(outState)
    }

    override fun onStart() {
        super.onStart()
        // Paired with onStop, so the callback is only active while the screen is visible; the
        // immediate refresh covers changes made while stopped.
        registerNetworkWatcher()
        updateInternetUi()
    }

    override fun onResume() {
        super.onResume()
        // Refreshing again catches a return from the settings panel opened by
        // openInternetSettings.
        updateInternetUi()
    }

    override fun onStop() {
        // Unregister failures are swallowed; clearing the field afterwards lets
        // registerNetworkWatcher register a fresh callback on the next onStart.
        networkCallback?.let { callback ->
            runCatching {
                (getSystemService(CONNECTIVITY_SERVICE) as ConnectivityManager)
                    .unregisterNetworkCallback(callback)
            }
        }
        networkCallback = null
        super.onStop()
    }

    private fun bindLanguage(id: Int, code: String) {
        findViewById<MaterialButton>(id).setOnClickListener {
            selectedLanguage = code
            updateSelection()
        }
    }

    private fun updateSelection() {
        applyTypefaceForLanguage(selectedLanguage)
        // Exactly one language button ends up checked when selectedLanguage is one of the three
        // codes.
        listOf(
            R.id.tm_lang_ar to "ar",
            R.id.tm_lang_ku to "ckb",
            R.id.tm_lang_en to "en"
        ).forEach { (id, code) ->
            findViewById<MaterialButton>(id).isChecked = code == selectedLanguage
        }
        // Labels go through localizedString so they switch language immediately without recreating
        // the activity.
        findViewById<TextView>(R.id.tm_subtitle).text = localizedString(R.string.tm_welcome_choose_language)
        findViewById<TextView>(R.id.tm_bluetooth_internet_note).text =
            localizedString(R.string.tm_welcome_bluetooth_internet_note)
        continueButton.text = localizedString(R.string.tm_welcome_continue)
        updateInternetUi()
    }

    /**
     * TmFonts.family yields a regular and a medium typeface; body text gets regular, buttons and
     * the card title get medium.
     */
    private fun applyTypefaceForLanguage(language: String) {
        val (regular, medium) = TmFonts.family(this, language)
        listOf(
            R.id.tm_subtitle,
            R.id.tm_lang_ar,
            R.id.tm_lang_ku,
            R.id.tm_lang_en,
            R.id.tm_bluetooth_internet_note,
            R.id.tm_internet_subtitle
        ).forEach { findViewById<TextView>(it).typeface = regular }
        listOf(
            R.id.tm_continue,
            R.id.tm_internet_title,
            R.id.tm_internet_button
        ).forEach { findViewById<TextView>(it).typeface = medium }
    }

    private fun updateInternetUi() {
        // Network callbacks may arrive before the views are bound.
        if (!::internetCard.isInitialized) return
        val hasInternet = hasValidatedInternet()
        internetCard.setBackgroundResource(
            if (hasInternet) R.drawable.bg_tm_welcome_internet_online
            else R.drawable.bg_tm_welcome_internet_offline
        )
        // Dot tint switches between an online colour and an offline colour.
        internetDot.backgroundTintList = ColorStateList.valueOf(
            Color.parseColor(if (hasInternet) "#49BF91" else "#E45454")
        )
        internetTitle.text = localizedString(
            if (hasInternet) R.string.tm_welcome_internet_connected
            else R.string.tm_welcome_internet_required
        )
        internetSubtitle.text = localizedString(
            if (hasInternet) R.string.tm_welcome_internet_connected_desc
            else R.string.tm_welcome_internet_required_desc
        )
        internetButton.text = localizedString(R.string.tm_welcome_open_internet)
        internetButton.visibility = if (hasInternet) View.GONE else View.VISIBLE
        continueButton.isEnabled = hasInternet
        // A disabled continue button is dimmed to 45% opacity.
        continueButton.alpha = if (continueButton.isEnabled) 1f else 0.45f
    }

    private fun hasValidatedInternet(): Boolean {
        return AuthorizationTransport.availability(this).physicalValidated
    }

    private fun registerNetworkWatcher() {
        // The guard prevents a second registration while one callback is already held.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP || networkCallback != null) return

        val manager = getSystemService(CONNECTIVITY_SERVICE) as ConnectivityManager
        val callback = object : ConnectivityManager.NetworkCallback() {
            // These callbacks run on a ConnectivityManager thread, not the main thread, so each
            // one posts the UI refresh.
            override fun onAvailable(network: Network) = refreshInternetUiOnMainThread()
            override fun onLost(network: Network) = refreshInternetUiOnMainThread()
            override fun onCapabilitiesChanged(
                network: Network,
                capabilities: NetworkCapabilities
            ) = refreshInternetUiOnMainThread()
        }
        val request = NetworkRequest.Builder()
            .addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
            .build()
        // If registration throws, no callback is stored; the screen then relies only on the
        // onStart and onResume refreshes.
        val registered = runCatching {
            manager.registerNetworkCallback(request, callback)
        }.isSuccess
        if (registered) networkCallback = callback
    }

    private fun refreshInternetUiOnMainThread() {
        runOnUiThread { updateInternetUi() }
    }

    private fun openInternetSettings() {
        // API 29+ opens the connectivity panel and older versions open Wi-Fi settings; if starting
        // that fails, it falls back to the general settings screen.
        val intent = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            Intent(Settings.Panel.ACTION_INTERNET_CONNECTIVITY)
        } else {
            Intent(Settings.ACTION_WIFI_SETTINGS)
        }
        runCatching { startActivity(intent) }.onFailure {
            startActivity(Intent(Settings.ACTION_SETTINGS))
        }
    }

    private fun localizedString(id: Int): String {
        // createConfigurationContext needs API 17, so older devices get strings in the device
        // locale.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1) {
            return getString(id)
        }
        // Any code other than "ckb" or "en" resolves to Arabic; for example "ckb" builds
        // Locale("ckb"), selecting ckb-qualified resources when present.
        val locale = when (selectedLanguage) {
            "ckb" -> Locale("ckb")
            "en" -> Locale.ENGLISH
            else -> Locale("ar")
        }
        // A copy is changed so the activity's own configuration keeps its locale.
        val config = Configuration(resources.configuration)
        config.setLocale(locale)
        return createConfigurationContext(config).getString(id)
    }

    private fun finishSetup() {
        // Completion is recorded both in app settings and in the "tm_auto" preferences under
        // "welcome_done".
        settings.hasAcceptedDisclaimer = true
        settings.onboardingVersion = 2
        getSharedPreferences("tm_auto", MODE_PRIVATE).edit()
            .putBoolean("welcome_done", true)
            .apply()
        // CLEAR_TOP reuses an existing MainActivity in the task, and finish removes the welcome
        // screen from the back stack.
        startActivity(Intent(this, MainActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP))
        finish()
    }

    private companion object {
        /**
         * Used only as the instance-state bundle key for the in-progress choice.
         */
        @Deprecated("Use Settings.appLanguage.")
        const val KEY_SELECTED_LANGUAGE = "tm_selected_language"
    }
}
