/*
 * Asks AgencyClaimApiClient for a claim and fills an open claim dialog with the outcome. On
 * success, the claim URL is drawn as a 512-pixel QR code, the dialog shows it, and
 * ClaimExpiryCountdown runs on the fragment's view lifecycle scope. On failure, the reason is
 * mapped to a message and shown by showAgencyClaimFailure. After each suspension the fragment must
 * still be added and the dialog still showing and still HomeFragment's activeDialog, or the
 * function returns early. agencyClaimJob is set to null only when no early return happens.
 */
package com.evtavan.headunitrevived.main

import android.view.View
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.lifecycle.lifecycleScope
import com.evtavan.headunitrevived.R
import com.evtavan.headunitrevived.security.AgencyClaimApiClient
import com.evtavan.headunitrevived.utils.QrCodeGenerator
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

internal suspend fun HomeFragment.loadAgencyClaim(
    dialog: AlertDialog,
    progress: ProgressBar,
    qr: ImageView,
    message: TextView,
    expiry: TextView,
    retry: TextView
) {
    val result = AgencyClaimApiClient(requireContext()).createClaim()
    // The network call can outlast the dialog, so views of a dismissed or replaced dialog are
    // never touched.
    if (!isAdded || !dialog.isShowing || activeDialog !== dialog) return
    when (result) {
        is AgencyClaimApiClient.Result.Created -> {
            // Bitmap encoding runs on the Default dispatcher, which keeps the main thread free.
            val bitmap = withContext(Dispatchers.Default) {
                QrCodeGenerator.generateQrCode(result.claimUrl, 512)
            }
            // The check is repeated because withContext is a second suspension point.
            if (!isAdded || !dialog.isShowing || activeDialog !== dialog) return
            // A QR code that could not be generated shows the same generic message as an
            // unavailable claim.
            if (bitmap == null) {
                showAgencyClaimFailure(
                    qr,
                    progress,
                    message,
                    expiry,
                    retry,
                    R.string.tm_agency_claim_unavailable
                )
                return
            }

            progress.visibility = View.GONE
            qr.setImageBitmap(bitmap)
            qr.visibility = View.VISIBLE
            message.setText(R.string.tm_agency_claim_ready)
            expiry.setText(R.string.tm_agency_claim_short_lived)
            expiry.visibility = View.VISIBLE
            retry.visibility = View.VISIBLE

            // Fall back to two minutes when the server expiry is missing or implausible
            val remainingMs = (result.expiresAtEpochMs - System.currentTimeMillis())
                .takeIf { it in 1_000..600_000 }
                ?: 120_000L
            // The countdown is cancelled along with the view lifecycle. For example, an expiry 90
            // s away gives 90,000 ms, while one already past or 15 minutes away gives 120,000 ms.
            agencyClaimExpiryJob = viewLifecycleOwner.lifecycleScope.launch {
                ClaimExpiryCountdown(this@loadAgencyClaim, dialog, qr, message, expiry, retry).run(remainingMs)
            }
        }

        is AgencyClaimApiClient.Result.Failed -> {
            // A connection failure, or the authorization-connection reason, takes priority. The
            // three device reasons share one message, and any other reason falls through to the
            // generic text.
            val errorRes = when {
                result.connectionFailure || result.reason == "authorization_connection_required" ->
                    R.string.tm_agency_claim_connection_error
                result.reason in setOf(
                    "device_not_found",
                    "device_not_registered",
                    "device_key_missing"
                ) -> R.string.tm_agency_claim_device_missing
                else -> R.string.tm_agency_claim_unavailable
            }
            showAgencyClaimFailure(qr, progress, message, expiry, retry, errorRes)
        }
    }

    // This is skipped by every early return above.
    agencyClaimJob = null
}

/**
 * All failures share this layout: the spinner and QR code are hidden, and the expiry line is
 * reused to show the retry prompt next to the retry control.
 */
private fun showAgencyClaimFailure(
    qr: ImageView,
    progress: ProgressBar,
    message: TextView,
    expiry: TextView,
    retry: TextView,
    messageRes: Int
) {
    progress.visibility = View.GONE
    qr.visibility = View.GONE
    message.setText(messageRes)
    expiry.setText(R.string.tm_agency_claim_retry)
    expiry.visibility = View.VISIBLE
    retry.visibility = View.VISIBLE
}
