/*
 * Drives the settings screen: it loads fonts and system UI mode, wires every row and switch so
 * that a choice is written straight into Settings, and shows device, app and license details.
 * Selector dialogs store the picked value and then call refreshValues, which redraws the labels
 * and hides rows that apply only to wireless Android Auto; a language change recreates the
 * activity instead. Update work runs on lifecycleScope through the single updateJob: a check can
 * lead to a download and verification, then an installer launch. That launch may pause for the
 * unknown-sources permission, and onResume resumes it using pendingVerifiedUpdate and
 * awaitingUnknownSourcesPermission.
 */
package com.evtavan.headunitrevived.main

import android.annotation.SuppressLint
import android.content.Intent
import android.graphics.Color
import android.graphics.Typeface
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.text.format.Formatter
import android.view.View
import android.view.ViewGroup
import android.widget.ProgressBar
import android.widget.TextView
import androidx.core.view.isVisible
import androidx.lifecycle.lifecycleScope
import com.evtavan.headunitrevived.R
import com.evtavan.headunitrevived.app.BaseActivity
import com.evtavan.headunitrevived.carplay.WiredBluetoothPanUplink
import com.evtavan.headunitrevived.connection.ProjectionRadioCoordinator
import com.evtavan.headunitrevived.connection.WirelessProjectionModeController
import com.evtavan.headunitrevived.security.ActivationManager
import com.evtavan.headunitrevived.update.SecureUpdateClient
import com.evtavan.headunitrevived.update.UpdateCheckResult
import com.evtavan.headunitrevived.update.UpdateError
import com.evtavan.headunitrevived.update.UpdateException
import com.evtavan.headunitrevived.update.UpdateInstaller
import com.evtavan.headunitrevived.update.UpdateManifest
import com.evtavan.headunitrevived.update.VerifiedUpdate
import com.evtavan.headunitrevived.utils.AppLog
import com.evtavan.headunitrevived.utils.Settings
import com.evtavan.headunitrevived.utils.SystemUI
import com.evtavan.headunitrevived.utils.TmFonts
import com.google.android.material.button.MaterialButton
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.google.android.material.materialswitch.MaterialSwitch
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

class SettingsActivity : BaseActivity() {
    /**
     * Created on first access, which happens in onCreate, after the activity has its context.
     */
    private val settings by lazy { Settings(this) }
    /**
     * Holds a downloaded and verified update until the installer actually opens, so onResume can
     * retry after the unknown-sources permission is granted.
     */
    private var pendingVerifiedUpdate: VerifiedUpdate? = null
    /**
     * The one coroutine shared by the check and the download; both entry points return early while
     * it is active, so only one runs at a time, and onDestroy cancels it.
     */
    private var updateJob: Job? = null
    /**
     * True only while the system settings screen for unknown sources has been opened on our
     * behalf; onResume retries the install only when this is set.
     */
    private var awaitingUnknownSourcesPermission = false

    /**
     * Assigned in onCreate before the view tree is walked; onResume tests whether it is
     * initialized as its sign that onCreate has already run.
     */
    private lateinit var regular: Typeface
    private lateinit var medium: Typeface

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_tm_settings)
        // Applied once here and again each time the window regains focus in onWindowFocusChanged.
        SystemUI.apply(window, findViewById(R.id.tm_settings_root), settings.fullscreenMode)

        val fonts = TmFonts.family(this)
        regular = fonts.regular
        medium = fonts.medium
        // Needs regular and medium set just above, because applyTypeface reads both while walking
        // the tree.
        applyTypeface(findViewById(R.id.tm_settings_root))

        findViewById<View>(R.id.tm_settings_back).setOnClickListener { finish() }
        bindSelectors()
        bindSwitches()
        bindInformation()
        bindUpdater()
        // Runs after the binders so the rows show stored values from the first frame.
        refreshValues()
        refreshInformation()
        animateContent()
        // Only on first creation: after recreate or a configuration change savedInstanceState is
        // non-null, so the extra does not reopen the dialog. Posting through the row shows the
        // dialog after onCreate has finished rather than during it.
        if (savedInstanceState == null && intent.getBooleanExtra(EXTRA_OPEN_WIRELESS_PROJECTION, false)) {
            findViewById<View>(R.id.tm_wireless_projection_row).post {
                showWirelessProjectionModeDialog()
            }
        }
    }

    /**
     * Each row opens a single-choice dialog whose labels and values arrays are parallel. The
     * stored value's index is preselected; coerceAtLeast(0) turns a missing value (index -1) into
     * the first item, e.g. a resolutionId of 1 preselects Automatic.
     */
    private fun bindSelectors() {
        findViewById<View>(R.id.tm_language_row).setOnClickListener {
            val labels = arrayOf(
                getString(R.string.tm_language_arabic),
                getString(R.string.tm_language_kurdish),
                getString(R.string.tm_language_english)
            )
            val values = arrayOf("ar", "ckb", "en")
            // A stored "ku" is treated as "ckb"; any other unknown code gives index -1, which
            // preselects the first label.
            val current = settings.appLanguage.takeIf { it != "ku" } ?: "ckb"
            MaterialAlertDialogBuilder(this, R.style.TmLightDialog)
                .setTitle(R.string.tm_setting_language)
                .setSingleChoiceItems(labels, values.indexOf(current).coerceAtLeast(0)) { dialog, which ->
                    settings.appLanguage = values[which]
                    dialog.dismiss()
                    // Recreates the activity instead of calling refreshValues, so every string on
                    // the screen is loaded again after the language change.
                    recreate()
                }
                .setNegativeButton(R.string.cancel, null)
                .show()
        }

        findViewById<View>(R.id.tm_wireless_projection_row).setOnClickListener {
            showWirelessProjectionModeDialog()
        }

        findViewById<View>(R.id.tm_wireless_mode_row).setOnClickListener {
            val labels = arrayOf(
                getString(R.string.tm_wireless_helper),
                getString(R.string.tm_wireless_native),
                getString(R.string.tm_wireless_scan),
                getString(R.string.tm_wireless_manual)
            )
            // Codes follow label order, not numeric order: the first label (helper) stores 2,
            // native 3, scan 1, manual 0. An unknown stored code preselects the helper entry.
            val values = intArrayOf(2, 3, 1, 0)
            MaterialAlertDialogBuilder(this, R.style.TmLightDialog)
                .setTitle(R.string.tm_setting_wireless_mode)
                .setSingleChoiceItems(labels, values.indexOf(settings.wifiConnectionMode).coerceAtLeast(0)) { dialog, which ->
                    settings.wifiConnectionMode = values[which]
                    // Helper mode (2) makes refreshValues show the strategy row, so a strategy
                    // outside 0..2 is reset to 0 to match one of its three options, e.g. a stored
                    // 5 becomes 0.
                    if (settings.wifiConnectionMode == 2 && settings.helperConnectionStrategy !in 0..2) {
                        settings.helperConnectionStrategy = 0
                    }
                    dialog.dismiss()
                    refreshValues()
                }
                .setNegativeButton(R.string.cancel, null)
                .show()
        }

        findViewById<View>(R.id.tm_wireless_strategy_row).setOnClickListener {
            val labels = arrayOf(
                getString(R.string.tm_helper_common_wifi),
                getString(R.string.tm_helper_wifi_direct),
                getString(R.string.tm_helper_nearby)
            )
            val values = intArrayOf(0, 1, 2)
            MaterialAlertDialogBuilder(this, R.style.TmLightDialog)
                .setTitle(R.string.tm_setting_wireless_strategy)
                .setSingleChoiceItems(labels, values.indexOf(settings.helperConnectionStrategy).coerceAtLeast(0)) { dialog, which ->
                    settings.helperConnectionStrategy = values[which]
                    dialog.dismiss()
                    refreshValues()
                }
                .setNegativeButton(R.string.cancel, null)
                .show()
        }

        findViewById<View>(R.id.tm_resolution_row).setOnClickListener {
            val labels = arrayOf(getString(R.string.tm_value_automatic), "720p", "1080p")
            // Code 1 has no entry here; 720p stores 2 and 1080p stores 3, the same codes
            // refreshValues maps back to labels.
            val values = intArrayOf(0, 2, 3)
            MaterialAlertDialogBuilder(this, R.style.TmLightDialog)
                .setTitle(R.string.tm_setting_resolution)
                .setSingleChoiceItems(labels, values.indexOf(settings.resolutionId).coerceAtLeast(0)) { dialog, which ->
                    settings.resolutionId = values[which]
                    dialog.dismiss()
                    refreshValues()
                }
                .setNegativeButton(R.string.cancel, null)
                .show()
        }

        findViewById<View>(R.id.tm_fps_row).setOnClickListener {
            val labels = arrayOf("30 FPS", "60 FPS")
            val values = intArrayOf(30, 60)
            MaterialAlertDialogBuilder(this, R.style.TmLightDialog)
                .setTitle(R.string.tm_setting_fps)
                .setSingleChoiceItems(labels, values.indexOf(settings.fpsLimit).let { if (it >= 0) it else 1 }) { dialog, which ->
                    settings.fpsLimit = values[which]
                    dialog.dismiss()
                    refreshValues()
                }
                .setNegativeButton(R.string.cancel, null)
                .show()
        }
    }

    /**
     * Shared by the row click and the EXTRA_OPEN_WIRELESS_PROJECTION path in onCreate. The new
     * mode is stored first, then handed to WirelessProjectionModeController.reconcile with a
     * reason text, and refreshValues then shows or hides the Android Auto rows.
     */
    private fun showWirelessProjectionModeDialog() {
        val labels = arrayOf(
            getString(R.string.tm_wireless_projection_carplay),
            getString(R.string.tm_wireless_projection_android_auto),
            getString(R.string.tm_wireless_projection_off)
        )
        val values = arrayOf(
            Settings.WirelessProjectionMode.CARPLAY,
            Settings.WirelessProjectionMode.ANDROID_AUTO,
            Settings.WirelessProjectionMode.OFF
        )
        MaterialAlertDialogBuilder(this, R.style.TmLightDialog)
            .setTitle(R.string.tm_setting_wireless_projection_mode)
            .setSingleChoiceItems(labels, values.indexOf(settings.wirelessProjectionMode).coerceAtLeast(0)) { dialog, which ->
                settings.wirelessProjectionMode = values[which]
                dialog.dismiss()
                WirelessProjectionModeController.reconcile(
                    this,
                    "changed from TM Auto settings"
                )
                refreshValues()
            }
            .setNegativeButton(R.string.cancel, null)
            .show()
    }

    /**
     * Each switch starts from the stored value and writes back to Settings on every toggle.
     */
    private fun bindSwitches() {
        bindSwitch(R.id.tm_auto_usb_switch, settings.autoConnectSingleUsbDevice) { settings.autoConnectSingleUsbDevice = it }
        bindSwitch(R.id.tm_wired_pan_switch, settings.wiredBluetoothPanAutoUplink) {
            settings.wiredBluetoothPanAutoUplink = it
            // Wireless Android Auto owns Bluetooth preparation, so PAN standby
            // only runs outside that mode.
            if (it && settings.wirelessProjectionMode != Settings.WirelessProjectionMode.ANDROID_AUTO) {
                WiredBluetoothPanUplink.startStandby(this, "enabled from TM Auto settings")
            } else {
                // Also reached when the switch is turned on while the mode is ANDROID_AUTO; the
                // reason text tells that case apart from a plain disable.
                WiredBluetoothPanUplink.stopStandby(
                    this,
                    if (it) "wireless Android Auto owns Bluetooth setup" else "disabled from TM Auto settings"
                )
            }
        }
        bindSwitch(R.id.tm_reconnect_switch, settings.reopenOnReconnection) { settings.reopenOnReconnection = it }
        // The switch reads as on for any mode other than NONE, but turning it on always stores
        // IMMERSIVE.
        bindSwitch(R.id.tm_fullscreen_switch, settings.fullscreenMode != Settings.FullscreenMode.NONE) {
            settings.fullscreenMode = if (it) Settings.FullscreenMode.IMMERSIVE else Settings.FullscreenMode.NONE
        }
        bindSwitch(R.id.tm_fill_screen_switch, settings.stretchToFill) { settings.stretchToFill = it }
        bindSwitch(R.id.tm_audio_switch, settings.enableAudioSink) { settings.enableAudioSink = it }
        bindSwitch(R.id.tm_echo_switch, settings.micEchoCanceler) { settings.micEchoCanceler = it }
        bindSwitch(R.id.tm_noise_switch, settings.micNoiseSuppressor) { settings.micNoiseSuppressor = it }
    }

    /**
     * isChecked is set before the listener is attached, so loading the stored value does not call
     * onChange.
     */
    private fun bindSwitch(id: Int, checked: Boolean, onChange: (Boolean) -> Unit) {
        findViewById<MaterialSwitch>(id).apply {
            isChecked = checked
            setOnCheckedChangeListener { _, value -> onChange(value) }
        }
    }

    @SuppressLint("SetTextI18n")
    private fun refreshValues() {
        // Uses the same "ku" to "ckb" mapping as the language selector, so the shown label matches
        // the preselected item; any other unknown code shows English.
        val language = when (settings.appLanguage.takeIf { it != "ku" } ?: "ckb") {
            "ar" -> getString(R.string.tm_language_arabic)
            "ckb" -> getString(R.string.tm_language_kurdish)
            else -> getString(R.string.tm_language_english)
        }
        findViewById<TextView>(R.id.tm_language_value).text = language
        findViewById<TextView>(R.id.tm_wireless_projection_value).text = when (settings.wirelessProjectionMode) {
            Settings.WirelessProjectionMode.CARPLAY -> getString(R.string.tm_wireless_projection_carplay)
            Settings.WirelessProjectionMode.ANDROID_AUTO -> getString(R.string.tm_wireless_projection_android_auto)
            Settings.WirelessProjectionMode.OFF -> getString(R.string.tm_wireless_projection_off)
        }

        val androidAutoWirelessMode =
            settings.wirelessProjectionMode == Settings.WirelessProjectionMode.ANDROID_AUTO
        // The wireless mode row and its divider appear only in ANDROID_AUTO projection mode; the
        // strategy container further below also needs wifiConnectionMode 2.
        findViewById<View>(R.id.tm_wireless_mode_row).isVisible = androidAutoWirelessMode
        findViewById<View>(R.id.tm_wireless_mode_divider).isVisible = androidAutoWirelessMode

        // Codes 3 and anything unrecognised both show the native label.
        findViewById<TextView>(R.id.tm_wireless_mode_value).text = when (settings.wifiConnectionMode) {
            0 -> getString(R.string.tm_wireless_manual)
            1 -> getString(R.string.tm_wireless_scan)
            2 -> getString(R.string.tm_wireless_helper)
            3 -> getString(R.string.tm_wireless_native)
            else -> getString(R.string.tm_wireless_native)
        }
        findViewById<View>(R.id.tm_wireless_strategy_container).isVisible =
            androidAutoWirelessMode && settings.wifiConnectionMode == 2
        // An unrecognised strategy shows the same label as code 0.
        findViewById<TextView>(R.id.tm_wireless_strategy_value).text = when (settings.helperConnectionStrategy) {
            0 -> getString(R.string.tm_helper_common_wifi)
            1 -> getString(R.string.tm_helper_wifi_direct)
            2 -> getString(R.string.tm_helper_nearby)
            else -> getString(R.string.tm_helper_common_wifi)
        }
        findViewById<TextView>(R.id.tm_resolution_value).text = when (settings.resolutionId) {
            0 -> getString(R.string.tm_value_automatic)
            2 -> "720p"
            3 -> "1080p"
            else -> getString(R.string.tm_value_automatic)
        }
        // Prints the raw stored number, so a value other than 30 or 60 still appears as, say, "45
        // FPS".
        findViewById<TextView>(R.id.tm_fps_value).text = "${settings.fpsLimit} FPS"
    }

    /**
     * The QR image and the phone text of each pair open the same link; runCatching swallows
     * failures such as no app being able to handle ACTION_VIEW.
     */
    private fun bindInformation() {
        val whatsappClick = View.OnClickListener {
            runCatching { startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(WHATSAPP_PRIMARY_URL))) }
        }
        val androidAutoClick = View.OnClickListener {
            runCatching { startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(WHATSAPP_SECONDARY_URL))) }
        }
        findViewById<View>(R.id.tm_settings_whatsapp_qr_primary).setOnClickListener(whatsappClick)
        findViewById<View>(R.id.tm_settings_phone_primary).setOnClickListener(whatsappClick)
        findViewById<View>(R.id.tm_settings_whatsapp_qr_secondary).setOnClickListener(androidAutoClick)
        findViewById<View>(R.id.tm_settings_phone_secondary).setOnClickListener(androidAutoClick)
    }

    private fun bindUpdater() {
        // Fills the status line with the check description and the same fixed version text that
        // refreshInformation shows.
        findViewById<TextView>(R.id.tm_update_status_value).text =
            getString(R.string.tm_update_check_desc, "4.0.0")
        val check = View.OnClickListener { checkForUpdate() }
        findViewById<View>(R.id.tm_check_update_row).setOnClickListener(check)
        findViewById<View>(R.id.tm_check_update_button).setOnClickListener(check)
    }

    private fun checkForUpdate() {
        // Ignores taps while a check or download is still running.
        if (updateJob?.isActive == true) return
        // Disabled before the launch; the finally block re-enables the controls on every outcome,
        // success, cancel or error.
        setUpdateBusy(true)
        findViewById<TextView>(R.id.tm_update_status_value).setText(R.string.tm_update_checking)
        updateJob = lifecycleScope.launch {
            try {
                when (val result = SecureUpdateClient(this@SettingsActivity).check()) {
                    is UpdateCheckResult.UpToDate -> {
                        findViewById<TextView>(R.id.tm_update_status_value).setText(R.string.tm_update_up_to_date)
                        showMessage(R.string.tm_update_section, R.string.tm_update_up_to_date)
                    }
                    is UpdateCheckResult.Available -> {
                        findViewById<TextView>(R.id.tm_update_status_value).text =
                            getString(R.string.tm_update_available, result.manifest.versionName)
                        showAvailableUpdate(result)
                    }
                }
            } catch (_: CancellationException) {
                findViewById<TextView>(R.id.tm_update_status_value).setText(R.string.tm_update_cancelled)
            } catch (error: Exception) {
                showUpdateError(error)
            } finally {
                setUpdateBusy(false)
            }
        }
    }

    /**
     * The positive button passes the same manifest on to downloadUpdate; cancel only closes the
     * dialog.
     */
    private fun showAvailableUpdate(result: UpdateCheckResult.Available) {
        val manifest = result.manifest
        val message = formatUpdateNotes(manifest, result.requiredForInstalledVersion)
        MaterialAlertDialogBuilder(this, R.style.TmLightDialog)
            .setTitle(getString(R.string.tm_update_available, manifest.versionName))
            .setMessage(message)
            .setNegativeButton(R.string.cancel, null)
            .setPositiveButton(R.string.tm_update_download_install) { _, _ ->
                downloadUpdate(manifest)
            }
            .show()
    }

    /**
     * Section headers start with "\n", and joining with "\n" puts a blank line before each.
     * Example: title T, summary S, one feature A and no fixes give "T\n\nS\n\n<features header>\n•
     * A\n\n<size line>".
     */
    private fun formatUpdateNotes(manifest: UpdateManifest, required: Boolean): String =
        buildList {
            add(manifest.title)
            if (manifest.summary.isNotBlank()) add("\n${manifest.summary}")
            if (required) add("\n${getString(R.string.tm_update_required)}")
            if (manifest.features.isNotEmpty()) {
                add("\n${getString(R.string.tm_update_features)}")
                addAll(manifest.features.map { "• $it" })
            }
            if (manifest.fixes.isNotEmpty()) {
                add("\n${getString(R.string.tm_update_fixes)}")
                addAll(manifest.fixes.map { "• $it" })
            }
            add("\n${getString(R.string.tm_update_size, Formatter.formatFileSize(this@SettingsActivity, manifest.sizeBytes))}")
        }.joinToString("\n")

    /**
     * Refuses to start while another update job runs or while isCarPlayActive reports true. The
     * dialog cannot be dismissed by touching outside; its cancel button cancels updateJob, which
     * lands in the CancellationException branch below.
     */
    private fun downloadUpdate(manifest: UpdateManifest) {
        if (updateJob?.isActive == true) return
        if (ProjectionRadioCoordinator.isCarPlayActive()) {
            showMessage(R.string.tm_update_section, R.string.tm_update_projection_active)
            return
        }
        val content = layoutInflater.inflate(R.layout.dialog_tm_update_progress, null, false)
        val progress = content.findViewById<ProgressBar>(R.id.tm_update_progress_bar)
        val value = content.findViewById<TextView>(R.id.tm_update_progress_value)
        val dialog = MaterialAlertDialogBuilder(this, R.style.TmLightDialog)
            .setTitle(R.string.tm_update_downloading)
            .setView(content)
            .setNegativeButton(R.string.cancel) { _, _ -> updateJob?.cancel() }
            .create()
        dialog.setCanceledOnTouchOutside(false)
        dialog.show()
        setUpdateBusy(true)
        updateJob = lifecycleScope.launch {
            try {
                val verified = SecureUpdateClient(this@SettingsActivity).downloadAndVerify(manifest) { downloaded, total ->
                    runOnUiThread {
                        if (dialog.isShowing) {
                            // Multiplying by 100L keeps the product in Long before dividing;
                            // 5,242,880 of 10,485,760 bytes gives 50, and coerceIn clamps anything
                            // outside 0..100.
                            val percent = ((downloaded * 100L) / total).toInt().coerceIn(0, 100)
                            progress.progress = percent
                            value.text = getString(
                                R.string.tm_update_progress,
                                percent,
                                Formatter.formatFileSize(this@SettingsActivity, downloaded),
                                Formatter.formatFileSize(this@SettingsActivity, total)
                            )
                        }
                    }
                }
                progress.progress = 100
                value.setText(R.string.tm_update_verifying)
                dialog.dismiss()
                // Kept before launching so onResume can retry if the installer first needs the
                // unknown-sources permission.
                pendingVerifiedUpdate = verified
                startVerifiedInstall(verified)
            } catch (_: CancellationException) {
                findViewById<TextView>(R.id.tm_update_status_value).setText(R.string.tm_update_cancelled)
            } catch (error: Exception) {
                showUpdateError(error)
            } finally {
                // Closes the dialog on the cancel and error paths, where the try block did not
                // reach its own dismiss.
                if (dialog.isShowing) dialog.dismiss()
                setUpdateBusy(false)
            }
        }
    }

    /**
     * Called right after a download and again from onResume, so the projection check is repeated
     * here rather than relying on the one done before downloading.
     */
    private fun startVerifiedInstall(update: VerifiedUpdate) {
        if (ProjectionRadioCoordinator.isCarPlayActive()) {
            showMessage(R.string.tm_update_section, R.string.tm_update_projection_active)
            return
        }
        try {
            when (UpdateInstaller.launch(this, update)) {
                UpdateInstaller.LaunchResult.InstallerOpened -> {
                    // The update is handed off, so both retry fields are cleared and onResume will
                    // not launch it again.
                    awaitingUnknownSourcesPermission = false
                    pendingVerifiedUpdate = null
                }
                UpdateInstaller.LaunchResult.UnknownSourcesPermissionRequired -> {
                    awaitingUnknownSourcesPermission = true
                    pendingVerifiedUpdate = update
                    findViewById<TextView>(R.id.tm_update_status_value).setText(R.string.tm_update_install_permission)
                    // When the user returns, onResume retries the install if the permission has
                    // been granted.
                    UpdateInstaller.openUnknownSourcesSettings(this)
                }
            }
        } catch (error: Exception) {
            showUpdateError(error)
        }
    }

    /**
     * Dims the row to 0.62 alpha and disables both the row and its button; every update job resets
     * this in its finally block.
     */
    private fun setUpdateBusy(busy: Boolean) {
        findViewById<View>(R.id.tm_check_update_row).apply {
            isEnabled = !busy
            alpha = if (busy) 0.62f else 1f
        }
        findViewById<MaterialButton>(R.id.tm_check_update_button).isEnabled = !busy
    }

    private fun showUpdateError(error: Exception) {
        // Any exception that is not an UpdateException, and any unlisted UpdateError, maps to the
        // server error text below. The log line keeps at most 96 characters of the detail.
        val updateError = error as? UpdateException
        AppLog.w("Update failed error=${updateError?.error ?: error.javaClass.simpleName} detail=${updateError?.detail?.take(96).orEmpty()}")
        val message = when (updateError?.error) {
            UpdateError.PROJECTION_ACTIVE -> R.string.tm_update_projection_active
            UpdateError.NO_PHYSICAL_INTERNET,
            UpdateError.NETWORK -> R.string.tm_update_no_internet
            UpdateError.UNSUPPORTED_ANDROID,
            UpdateError.INCOMPATIBLE_ANDROID -> R.string.tm_update_incompatible
            UpdateError.DOWNLOAD_DIGEST,
            UpdateError.DOWNLOAD_SIZE,
            UpdateError.INVALID_PACKAGE,
            UpdateError.INVALID_CHANNEL,
            UpdateError.INVALID_VERSION,
            UpdateError.INVALID_SIGNER -> R.string.tm_update_security_error
            UpdateError.STORAGE -> R.string.tm_update_storage_error
            UpdateError.INSTALLER_UNAVAILABLE -> R.string.tm_update_installer_error
            else -> R.string.tm_update_server_error
        }
        findViewById<TextView>(R.id.tm_update_status_value).setText(message)
        showMessage(R.string.tm_update_section, message)
    }

    private fun showMessage(title: Int, message: Int) {
        // Skips the dialog when the activity is finishing or destroyed; isDestroyed exists only
        // from API 17, so older versions check only isFinishing.
        if (!isFinishing && (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1 || !isDestroyed)) {
            MaterialAlertDialogBuilder(this, R.style.TmLightDialog)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, null)
                .show()
        }
    }

    /**
     * Runs in onCreate and again on each onResume, so the license status reflects any activation
     * done on another screen.
     */
    @SuppressLint("SetTextI18n")
    private fun refreshInformation() {
        // trim removes the edge space when the manufacturer or the model is empty.
        findViewById<TextView>(R.id.tm_device_model_value).text = "${Build.MANUFACTURER} ${Build.MODEL}".trim()
        findViewById<TextView>(R.id.tm_android_version_value).text = "Android ${Build.VERSION.RELEASE} (API ${Build.VERSION.SDK_INT})"
        findViewById<TextView>(R.id.tm_app_version_value).text = "4.0.0"
        val license = ActivationManager(this).snapshot()
        findViewById<TextView>(R.id.tm_license_number_value).text = license.licenseNumber
        findViewById<TextView>(R.id.tm_license_status_value).apply {
            if (license.isActivated) {
                // A null metadata counts as not a trial, so an activated license without metadata
                // shows the activated text and colour.
                val isTrialLicense = license.metadata?.isTrial == true
                setText(if (isTrialLicense) R.string.tm_license_trial_status else R.string.tm_license_activated)
                setTextColor(Color.parseColor(if (isTrialLicense) "#A86400" else "#239A69"))
            } else {
                setText(R.string.tm_license_not_activated)
                setTextColor(Color.parseColor("#D74D4D"))
            }
        }
    }

    /**
     * Walks the tree recursively; a TextView tagged "medium" gets the medium face and every other
     * TextView gets the regular face.
     */
    private fun applyTypeface(view: View) {
        if (view is TextView) view.typeface = if (view.tag == "medium") medium else regular
        if (view is ViewGroup) {
            for (index in 0 until view.childCount) {
                applyTypeface(view.getChildAt(index))
            }
        }
    }

    private fun animateContent() {
        val content = findViewById<View>(R.id.tm_settings_content)
        // Starts transparent and 18 pixels lower, then animates to full opacity and its resting
        // place over 420 ms.
        content.alpha = 0f
        content.translationY = 18f
        content.animate().alpha(1f).translationY(0f).setDuration(420L).start()
    }

    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)
        // Reapplied each time the window regains focus, for example after one of the dialogs
        // closes.
        if (hasFocus) SystemUI.apply(window, findViewById(R.id.tm_settings_root), settings.fullscreenMode)
    }

    override fun onResume() {
        super.onResume()
        // Skipped if onCreate has not set the fonts, using that as the sign that the views are
        // ready.
        if (::regular.isInitialized) refreshInformation()
        if (awaitingUnknownSourcesPermission &&
            Build.VERSION.SDK_INT >= Build.VERSION_CODES.O &&
            packageManager.canRequestPackageInstalls()
        ) {
            // Cleared before the retry so it runs once per return; startVerifiedInstall sets it
            // again if permission is still missing. Below API 26 this condition never holds, so
            // the flag stays set.
            awaitingUnknownSourcesPermission = false
            pendingVerifiedUpdate?.let { startVerifiedInstall(it) }
        }
    }

    override fun onDestroy() {
        // Cancels any running check or download before the activity is torn down.
        updateJob?.cancel()
        super.onDestroy()
    }

    companion object {
        /**
         * Read in onCreate to open the wireless projection dialog on first creation.
         */
        const val EXTRA_OPEN_WIRELESS_PROJECTION = "extra_open_wireless_projection"
        const val EXTRA_DESTINATION = "extra_destination"

        /**
         * Opened by the click listeners set up in bindInformation.
         */
        private const val WHATSAPP_PRIMARY_URL = "https://chat.example/message/PRIMARY?src=qr"
        private const val WHATSAPP_SECONDARY_URL = "https://chat.example/message/SECONDARY?src=qr"
    }
}
