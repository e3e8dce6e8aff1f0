package com.evtavan.headunitrevived.main

import android.annotation.SuppressLint
import android.app.Activity
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.content.res.ColorStateList
import android.graphics.Color
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.ListView
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AlertDialog
import androidx.core.content.ContextCompat
import androidx.core.view.isVisible
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import com.evtavan.headunitrevived.App
import com.evtavan.headunitrevived.BuildConfig
import com.evtavan.headunitrevived.R
import com.evtavan.headunitrevived.aap.AapService
import com.evtavan.headunitrevived.carplay.adapter.NetworkBridgeActivity
import com.evtavan.headunitrevived.connection.NearbyManager
import com.evtavan.headunitrevived.security.ActivationApiClient
import com.evtavan.headunitrevived.security.ActivationManager
import com.evtavan.headunitrevived.security.CustomerContactStore
import com.evtavan.headunitrevived.security.CustomerNoticeStore
import com.evtavan.headunitrevived.security.CustomerPhonePolicy
import com.evtavan.headunitrevived.utils.AppLog
import com.evtavan.headunitrevived.utils.BluetoothHelper
import com.evtavan.headunitrevived.utils.QrCodeGenerator
import com.evtavan.headunitrevived.utils.TmFonts
import com.google.android.material.button.MaterialButton
import com.google.android.material.textfield.TextInputLayout
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * The home screen: the licence and its activation, the two projection engines (each opens its guide,
 * whose chosen start runs here behind the licence), the customer notice and the entries to the other
 * screens.
 */
class HomeFragment : Fragment(R.layout.fragment_home) {
    internal var activeDialog: AlertDialog? = null
    internal var agencyClaimJob: Job? = null
    internal var agencyClaimExpiryJob: Job? = null
    internal var activationSyncJob: Job? = null
    internal var hasSyncedActivation = false
    private var activationRetryJob: Job? = null
    private var activationRetryDelayMs = FIRST_RETRY_MS
    private val manager by lazy { ActivationManager(requireContext()) }
    private val settings by lazy { App.provide(requireContext()).settings }

    private val engineGuide = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
        if (result.resultCode == Activity.RESULT_OK) {
            result.data?.getStringExtra(EngineGuideActivity.EXTRA_REQUESTED_ACTION)?.let(::startRequested)
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        val (regular, medium) = TmFonts.family(requireContext())
        listOf(R.id.tm_home_title, R.id.tm_license_label, R.id.tm_carplay_home_label, R.id.tm_android_home_label)
            .forEach { view.findViewById<TextView>(it).typeface = medium }
        listOf(R.id.tm_home_subtitle, R.id.tm_license_number_value, R.id.tm_license_status_value, R.id.tm_home_version_value)
            .forEach { view.findViewById<TextView>(it).typeface = regular }
        view.findViewById<TextView>(R.id.tm_home_version_value).text = BuildConfig.VERSION_NAME
        view.findViewById<View>(R.id.tm_license_block).setOnClickListener { showActivationDialog() }
        view.findViewById<View>(R.id.tm_activate_now).setOnClickListener { showActivationDialog() }
        view.findViewById<View>(R.id.tm_carplay_home_label).setOnClickListener { openGuide(EngineGuideActivity.ENGINE_CARPLAY) }
        view.findViewById<View>(R.id.tm_android_home_label).setOnClickListener { openGuide(EngineGuideActivity.ENGINE_ANDROID_AUTO) }
        view.findViewById<View>(R.id.settings_button).setOnClickListener { startActivity(Intent(requireContext(), SettingsActivity::class.java)) }
        view.findViewById<View>(R.id.tm_diagnostics_button).setOnClickListener {
            startActivity(Intent(requireContext(), DiagnosticsActivity::class.java))
        }
        view.findViewById<View>(R.id.tm_background_startup_button).setOnClickListener {
            BackgroundStartupSettings.show(requireActivity())
        }
        if (BuildConfig.CARLINKIT_CUSTOMER_ENABLED) {
            // The adapter's network bridge has no place of its own on this screen; it joins the footer.
            view.findViewById<ViewGroup>(R.id.tm_home_footer).addView(
                MaterialButton(requireContext(), null, com.google.android.material.R.attr.borderlessButtonStyle).apply {
                    setText(R.string.network_bridge_title)
                    setOnClickListener { startActivity(Intent(requireContext(), NetworkBridgeActivity::class.java)) }
                },
                1
            )
        }
        val wifiDirect = view.findViewById<TextView>(R.id.wifi_direct_info)
        viewLifecycleOwner.lifecycleScope.launch { observeWifiDirectInfo(settings, wifiDirect) }

        refreshLicenseUi()
        refreshCustomerNotice()
        if (!hasSyncedActivation) startActivationSync(userInitiated = false)
    }

    override fun onDestroyView() {
        activeDialog?.dismiss()
        activeDialog = null
        super.onDestroyView()
    }

    internal fun refreshLicenseUi() {
        val root = view ?: return
        val snapshot = manager.snapshot()
        root.findViewById<TextView>(R.id.tm_license_number_value).text = snapshot.licenseNumber
        val trial = snapshot.metadata?.isTrial == true
        val (label, color) = when {
            snapshot.isActivated && trial -> R.string.tm_license_trial_status to "#FFF0A32F"
            snapshot.isActivated -> R.string.tm_license_activated to "#FF1FA36A"
            else -> R.string.tm_license_not_activated to "#FFD95C5C"
        }
        root.findViewById<TextView>(R.id.tm_license_status_value).setText(label)
        root.findViewById<View>(R.id.tm_license_status_dot).backgroundTintList = ColorStateList.valueOf(Color.parseColor(color))
        root.findViewById<View>(R.id.tm_activate_now).isVisible = !snapshot.isActivated
        root.findViewById<View>(R.id.tm_ready_badge).isVisible = snapshot.isActivated || !snapshot.enforcementEnabled
    }

    internal fun refreshCustomerNotice() {
        val root = view ?: return
        val notice = CustomerNoticeStore(requireContext()).readActive()
        root.findViewById<View>(R.id.tm_customer_notice).isVisible = notice != null
        notice ?: return
        val (label, color) = when (notice.kind) {
            CustomerNoticeStore.Kind.IMPORTANT -> R.string.tm_notice_important to "#FFD95C5C"
            CustomerNoticeStore.Kind.NEWS -> R.string.tm_notice_news to "#FF2E78D1"
            else -> R.string.tm_notice_normal to "#FF1FA36A"
        }
        root.findViewById<TextView>(R.id.tm_customer_notice_label).setText(label)
        root.findViewById<TextView>(R.id.tm_customer_notice_message).text = notice.message
        root.findViewById<View>(R.id.tm_customer_notice_dot).backgroundTintList = ColorStateList.valueOf(Color.parseColor(color))
    }

    private fun startActivationSync(userInitiated: Boolean) {
        if (activationSyncJob?.isActive == true) return
        hasSyncedActivation = true
        setActivationSyncInProgress(true)
        activationSyncJob = viewLifecycleOwner.lifecycleScope.launch { syncActivation(manager, userInitiated) }
    }

    /** Retries a sync that failed for want of a connection, waiting longer each time up to five minutes. */
    internal fun scheduleActivationRetry() {
        activationRetryJob?.cancel()
        val wait = activationRetryDelayMs
        activationRetryDelayMs = (activationRetryDelayMs * 2).coerceAtMost(LAST_RETRY_MS)
        activationRetryJob = lifecycleScope.launch {
            delay(wait)
            if (view != null) startActivationSync(userInitiated = false)
        }
    }

    internal fun resetActivationRetry() {
        activationRetryJob?.cancel()
        activationRetryJob = null
        activationRetryDelayMs = FIRST_RETRY_MS
    }

    internal fun setActivationSyncInProgress(inProgress: Boolean) {
        val dialog = activeDialog ?: return
        dialog.findViewById<View>(R.id.tm_activation_refresh)?.isEnabled = !inProgress
        if (inProgress) dialog.findViewById<TextView>(R.id.tm_activation_subtitle)?.setText(R.string.tm_activation_checking)
    }

    internal fun showActivationRefreshResult(result: ActivationApiClient.SyncResult) {
        val message = when (result) {
            is ActivationApiClient.SyncResult.Activated -> R.string.tm_activation_refresh_success
            is ActivationApiClient.SyncResult.Inactive -> R.string.tm_activation_refresh_inactive
            ActivationApiClient.SyncResult.NotConfigured -> R.string.tm_activation_refresh_unavailable
            ActivationApiClient.SyncResult.ContactRequired -> R.string.tm_contact_phone_note
            is ActivationApiClient.SyncResult.Failed -> when {
                result.connectionFailure -> R.string.tm_activation_refresh_retry
                result.reason == "rate_limited" -> R.string.tm_activation_refresh_rate_limited
                result.reason == "rebind_required" -> R.string.tm_activation_refresh_rebind_required
                result.reason.startsWith("http_5") || result.reason == "service_unavailable" ->
                    R.string.tm_activation_refresh_service_unavailable
                result.reason in setOf("invalid_entitlement", "invalid_server_challenge", "tls_error") ->
                    R.string.tm_activation_refresh_verification_failed
                else -> R.string.tm_activation_refresh_failed
            }
        }
        activeDialog?.findViewById<TextView>(R.id.tm_activation_subtitle)?.setText(message)
        Toast.makeText(requireContext(), message, Toast.LENGTH_LONG).show()
    }

    internal fun showActivationDialog() {
        val snapshot = manager.snapshot()
        val content = layoutInflater.inflate(R.layout.dialog_tm_activation, null)
        val dialog = newDialog(content)
        content.findViewById<TextView>(R.id.tm_activation_license_value).text = snapshot.licenseNumber
        content.findViewById<ImageView>(R.id.tm_activation_qr_primary).setImageBitmap(QrCodeGenerator.generateQrCode(snapshot.licenseNumber, 320))
        content.findViewById<View>(R.id.tm_activation_qr_secondary).setOnClickListener { showAgencyClaimDialog() }
        content.findViewById<View>(R.id.tm_activation_copy).setOnClickListener { copy(snapshot.licenseNumber) }
        content.findViewById<View>(R.id.tm_activation_refresh).setOnClickListener { startActivationSync(userInitiated = true) }
        content.findViewById<View>(R.id.tm_activation_close).setOnClickListener { dialog.dismiss() }
        dialog.show()
        setActivationSyncInProgress(activationSyncJob?.isActive == true)
    }

    internal fun showCustomerPhoneDialog() {
        val content = layoutInflater.inflate(R.layout.dialog_tm_contact_phone, null)
        val dialog = newDialog(content)
        val container = content.findViewById<TextInputLayout>(R.id.tm_contact_phone_container)
        val input = content.findViewById<TextView>(R.id.tm_contact_phone_input)
        content.findViewById<View>(R.id.tm_contact_continue).setOnClickListener {
            val phone = CustomerPhonePolicy.normalize(input.text.toString())
            if (phone == null) {
                container.error = getString(R.string.tm_contact_phone_invalid)
                return@setOnClickListener
            }
            CustomerContactStore(requireContext()).savePhone(phone)
            dialog.dismiss()
            startActivationSync(userInitiated = true)
        }
        dialog.show()
    }

    private fun showAgencyClaimDialog() {
        val content = layoutInflater.inflate(R.layout.dialog_tm_agency_claim, null)
        val dialog = newDialog(content)
        val licenseNumber = manager.snapshot().licenseNumber
        content.findViewById<TextView>(R.id.tm_agency_claim_license).text = licenseNumber
        content.findViewById<View>(R.id.tm_agency_claim_copy).setOnClickListener { copy(licenseNumber) }
        content.findViewById<View>(R.id.tm_agency_claim_close).setOnClickListener { dialog.dismiss() }
        val progress = content.findViewById<ProgressBar>(R.id.tm_agency_claim_progress)
        val qr = content.findViewById<ImageView>(R.id.tm_agency_claim_qr)
        val message = content.findViewById<TextView>(R.id.tm_agency_claim_message)
        val expiry = content.findViewById<TextView>(R.id.tm_agency_claim_expiry)
        val retry = content.findViewById<TextView>(R.id.tm_agency_claim_retry)
        val load = {
            agencyClaimJob?.cancel()
            agencyClaimExpiryJob?.cancel()
            progress.isVisible = true
            qr.isVisible = false
            retry.isVisible = false
            expiry.isVisible = false
            message.setText(R.string.tm_agency_claim_loading)
            agencyClaimJob = viewLifecycleOwner.lifecycleScope.launch { loadAgencyClaim(dialog, progress, qr, message, expiry, retry) }
        }
        retry.setOnClickListener { load() }
        dialog.setOnDismissListener {
            agencyClaimJob?.cancel()
            agencyClaimExpiryJob?.cancel()
        }
        dialog.show()
        load()
    }

    private fun openGuide(engine: String) {
        engineGuide.launch(Intent(requireContext(), EngineGuideActivity::class.java).putExtra(EngineGuideActivity.EXTRA_ENGINE, engine))
    }

    /** Runs the start chosen in the engine guide, when the licence allows projection. */
    private fun startRequested(action: String) {
        if (!manager.isProjectionAllowed()) {
            AppLog.w("Home: $action refused, licence not active")
            showActivationDialog()
            return
        }
        val context = requireContext()
        when (action) {
            EngineGuideActivity.ACTION_START_CARPLAY ->
                startActivity(Intent().setClassName(context, CARPLAY_PROJECTION_ACTIVITY))
            EngineGuideActivity.ACTION_START_ANDROID_USB ->
                ContextCompat.startForegroundService(context, Intent(context, AapService::class.java).setAction(AapService.ACTION_CONNECT_USB))
            EngineGuideActivity.ACTION_START_ANDROID_WIRELESS ->
                if (settings.wifiConnectionMode == 2 && settings.helperConnectionStrategy == 2) showNearbyDialog() else showPhonePicker()
        }
    }

    /** The paired phones, by name; the chosen one is poked to start wireless Android Auto. */
    @SuppressLint("MissingPermission")
    private fun showPhonePicker() {
        val phones = runCatching { BluetoothHelper.getBluetoothAdapter(requireContext())?.bondedDevices }.getOrNull().orEmpty()
            .sortedWith(DeviceNameComparator())
        val content = layoutInflater.inflate(R.layout.dialog_tm_bluetooth_selection, null)
        val dialog = newDialog(content)
        val (regular, medium) = TmFonts.family(requireContext())
        content.findViewById<TextView>(R.id.tm_bt_count).text = getString(R.string.tm_bt_paired_count, phones.size)
        content.findViewById<ListView>(R.id.tm_bt_device_list).apply {
            adapter = DeviceNameAdapter(requireContext(), R.layout.list_item_nearby, phones.map { it.name ?: it.address }, this@HomeFragment, regular, medium)
            setOnItemClickListener { _, _, position, _ ->
                dialog.dismiss()
                startWireless(phones[position].address)
            }
        }
        content.findViewById<View>(R.id.tm_bt_close).setOnClickListener { dialog.dismiss() }
        dialog.show()
    }

    /** Phones found through Nearby, for the helper app's Nearby strategy. */
    private fun showNearbyDialog() {
        val content = layoutInflater.inflate(R.layout.dialog_nearby_selection, null)
        val dialog = newDialog(content)
        val adapter = NearbyEndpointAdapter(requireContext(), R.layout.list_item_nearby)
        content.findViewById<ListView>(R.id.deviceList).apply {
            this.adapter = adapter
            setOnItemClickListener { _, _, position, _ ->
                dialog.dismiss()
                NearbyManager.connect(requireContext(), adapter.getItem(position) ?: return@setOnItemClickListener)
                startWireless(null)
            }
        }
        content.findViewById<View>(R.id.btn_cancel).setOnClickListener { dialog.dismiss() }
        NearbyManager.startDiscovery(requireContext())
        val job = viewLifecycleOwner.lifecycleScope.launch {
            collectDiscoveredEndpoints(adapter, content.findViewById(R.id.tm_connection_heading), content.findViewById(R.id.connectionProgress))
        }
        dialog.setOnDismissListener {
            job.cancel()
            NearbyManager.stopDiscovery()
        }
        dialog.show()
    }

    private fun startWireless(phoneAddress: String?) {
        val context = requireContext()
        ContextCompat.startForegroundService(
            context,
            Intent(context, AapService::class.java).setAction(AapService.ACTION_CONNECT_WIRELESS)
                .putExtra(AapService.EXTRA_PHONE_ADDRESS, phoneAddress)
        )
    }

    private fun newDialog(content: View): AlertDialog {
        activeDialog?.dismiss()
        return AlertDialog.Builder(requireContext(), R.style.TmLightDialog).setView(content).create().also { activeDialog = it }
    }

    private fun copy(text: String) {
        val clipboard = requireContext().getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        clipboard.setPrimaryClip(ClipData.newPlainText(getString(R.string.tm_license_number), text))
        Toast.makeText(requireContext(), R.string.tm_license_copied, Toast.LENGTH_SHORT).show()
    }

    private companion object {
        const val FIRST_RETRY_MS = 15_000L
        const val LAST_RETRY_MS = 300_000L
        const val CARPLAY_PROJECTION_ACTIVITY = "com.evtavan.headunitrevived.carplay.CarPlayProjectionActivity"
    }
}
