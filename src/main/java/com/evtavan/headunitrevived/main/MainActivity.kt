package com.evtavan.headunitrevived.main

import android.content.Intent
import android.hardware.usb.UsbManager
import android.os.Bundle
import android.os.SystemClock
import android.view.View
import android.widget.Toast
import androidx.activity.OnBackPressedCallback
import androidx.appcompat.app.AlertDialog
import androidx.core.content.ContextCompat
import androidx.core.view.isVisible
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.repeatOnLifecycle
import com.evtavan.headunitrevived.App
import com.evtavan.headunitrevived.R
import com.evtavan.headunitrevived.aap.AapService
import com.evtavan.headunitrevived.app.BaseActivity
import com.evtavan.headunitrevived.carplay.CarPlayProjectionActivity
import com.evtavan.headunitrevived.carplay.adapter.CarlinkitProtocol
import com.evtavan.headunitrevived.carplay.adapter.CarlinkitService
import com.evtavan.headunitrevived.carplay.usb.AppleUsbTransport
import com.evtavan.headunitrevived.connection.UsbDeviceCompat
import com.evtavan.headunitrevived.security.ActivationManager
import com.evtavan.headunitrevived.utils.AppLog
import com.evtavan.headunitrevived.utils.DeviceIntent
import kotlinx.coroutines.launch

/**
 * The launcher. A unit that has not been set up goes to the welcome screen first; otherwise this shows
 * the home screen under a splash, the Android Auto auto-connect overlay, and the offer of help to get
 * online when the licence server can't be reached.
 */
class MainActivity : BaseActivity() {
    companion object {
        @Volatile
        var hasAdvancedToActiveState = false

        @Volatile
        var autoConnectInProgress = false
        private const val SPLASH_MS = 600L
        private const val BACK_EXIT_WINDOW_MS = 2_000L
    }

    internal var projectionLaunchRequested = false
    internal var authorizationHelpShown = false
    internal var authorizationHelpDialog: AlertDialog? = null
    private var lastBackMs = 0L

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if (!isSetupDone()) {
            startActivity(Intent(this, TmWelcomeActivity::class.java))
            finish()
            return
        }
        setContentView(R.layout.activity_main)
        if (savedInstanceState == null) {
            supportFragmentManager.beginTransaction().replace(R.id.main_content, HomeFragment()).commit()
            lifecycleScope.launch { showSplashWithDelay(findViewById(R.id.splash_overlay), SPLASH_MS) }
        } else {
            findViewById<View>(R.id.splash_overlay).visibility = View.GONE
        }
        findViewById<View>(R.id.auto_connect_loading_cancel).setOnClickListener { endAutoConnect(success = false) }
        lifecycleScope.launch { repeatOnLifecycle(Lifecycle.State.STARTED) { observeConnectionStateForOverlay() } }
        lifecycleScope.launch { repeatOnLifecycle(Lifecycle.State.STARTED) { observeAuthorizationConnectionHelp() } }
        onBackPressedDispatcher.addCallback(this, object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() {
                val now = SystemClock.elapsedRealtime()
                if (now - lastBackMs < BACK_EXIT_WINDOW_MS) {
                    finish()
                } else {
                    lastBackMs = now
                    Toast.makeText(this@MainActivity, R.string.press_back_again_to_exit, Toast.LENGTH_SHORT).show()
                }
            }
        })
        if (savedInstanceState == null) handleUsbAttach(intent)
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        handleUsbAttach(intent)
    }

    override fun onDestroy() {
        authorizationHelpDialog?.dismiss()
        super.onDestroy()
    }

    /** Shows the overlay of an automatic connection; showing it again changes nothing. */
    internal fun showAutoConnectUi() {
        findViewById<View>(R.id.auto_connect_loading_overlay)?.isVisible = true
    }

    internal fun endAutoConnect(success: Boolean) {
        autoConnectInProgress = false
        hasAdvancedToActiveState = false
        findViewById<View>(R.id.auto_connect_loading_overlay)?.isVisible = false
        AppLog.i("Auto-connect ended: ${if (success) "connected" else "stopped"}")
    }

    internal fun showAuthorizationConnectionHelp() {
        authorizationHelpShown = true
        authorizationHelpDialog = AuthorizationConnectionHelp.show(this)
    }

    /** Welcome done, by its own flag or by the settings of the current onboarding. */
    private fun isSetupDone(): Boolean =
        getSharedPreferences("tm_auto", MODE_PRIVATE).getBoolean("welcome_done", false) ||
            App.provide(this).settings.onboardingVersion >= 2

    /**
     * When the licence allows projection, an iPhone plugged in opens CarPlay, a Carlinkit adapter starts
     * its session, and an Android phone
     * plugged in while single-device auto-connect is on starts Android Auto over USB. When it does not,
     * the activation dialog says so.
     */
    private fun handleUsbAttach(intent: Intent?) {
        if (intent?.action != UsbManager.ACTION_USB_DEVICE_ATTACHED) return
        val device = DeviceIntent(intent).getDevice() ?: return
        if (!ActivationManager(this).isProjectionAllowed()) {
            AppLog.w("USB attach: licence not active")
            // The home screen's activation dialog, once the home screen is up.
            findViewById<View>(R.id.main_content).post {
                (supportFragmentManager.findFragmentById(R.id.main_content) as? HomeFragment)?.showActivationDialog()
            }
            return
        }
        if (AppleUsbTransport.isAppleDevice(device)) {
            startActivity(Intent(this, CarPlayProjectionActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP))
            return
        }
        if (CarlinkitProtocol.isSupported(device.vendorId, device.productId)) {
            ContextCompat.startForegroundService(
                this,
                Intent(this, CarlinkitService::class.java).setAction(CarlinkitService.ACTION_CONNECT_USB).putExtra(UsbManager.EXTRA_DEVICE, device)
            )
            return
        }
        if (!UsbDeviceCompat.isAndroidDevice(device) || !App.provide(this).settings.autoConnectSingleUsbDevice) return
        autoConnectInProgress = true
        showAutoConnectUi()
        ContextCompat.startForegroundService(
            this,
            Intent(this, AapService::class.java).setAction(AapService.ACTION_CONNECT_USB).putExtra(UsbManager.EXTRA_DEVICE, device)
        )
    }
}
