package com.evtavan.headunitrevived.main

import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.evtavan.headunitrevived.R
import kotlinx.coroutines.delay

/** Counts a claim QR code down to its expiry, then offers a new one. */
internal class ClaimExpiryCountdown(
    private val fragment: HomeFragment,
    private val dialog: AlertDialog,
    private val qr: ImageView,
    private val message: TextView,
    private val expiry: TextView,
    private val retry: TextView
) {
    /** Ticks once a second while this dialog is the fragment's current one. */
    suspend fun run(remainingMs: Long) {
        var left = remainingMs
        while (left > 0) {
            if (!current()) return
            val seconds = (left + 999) / 1000
            expiry.text = fragment.getString(R.string.tm_agency_claim_short_lived) + " " + "%d:%02d".format(seconds / 60, seconds % 60)
            delay(minOf(1_000L, left))
            left -= 1_000L
        }
        if (!current()) return
        qr.visibility = View.GONE
        message.setText(R.string.tm_agency_claim_expired)
        expiry.setText(R.string.tm_agency_claim_retry)
        expiry.visibility = View.VISIBLE
        retry.visibility = View.VISIBLE
        fragment.agencyClaimExpiryJob = null
    }

    private fun current() = fragment.isAdded && dialog.isShowing && fragment.activeDialog === dialog
}
