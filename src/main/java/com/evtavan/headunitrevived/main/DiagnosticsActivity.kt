/*
 * Shows the remote diagnostics upload status and the live app log. onCreate binds the views and
 * fonts and wires the back, retry and copy buttons. onStart registers listeners with AppLog and
 * RemoteDiagnostics, and onStop removes them, so updates reach the views only while the screen is
 * started. Each callback does its view work through View.post, which runs it on the UI thread
 * whatever thread the callback arrives on. The status label and the dot color both follow the
 * upload phase.
 */
package com.evtavan.headunitrevived.main

import android.content.ClipData
import android.content.ClipboardManager
import android.content.res.ColorStateList
import android.os.Bundle
import android.view.View
import android.widget.ScrollView
import android.widget.TextView
import android.widget.Toast

import androidx.core.view.WindowCompat

import com.evtavan.headunitrevived.R
import com.evtavan.headunitrevived.app.BaseActivity
import com.evtavan.headunitrevived.diagnostics.RemoteDiagnostics
import com.evtavan.headunitrevived.utils.AppLog
import com.evtavan.headunitrevived.utils.TmFonts

class DiagnosticsActivity : BaseActivity() {

    private lateinit var statusText: TextView
    private lateinit var pendingText: TextView
    private lateinit var statusDot: View
    private lateinit var logText: TextView
    private lateinit var logScroll: ScrollView

    /**
     * Any live-log change redraws the whole log from a fresh snapshot rather than appending to it.
     */
    private val logListener = AppLog.LiveListener { refreshLog() }

    private val statusListener = RemoteDiagnostics.StatusListener { status ->
        refreshStatus(status)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_diagnostics)

        // Both system bars take one fixed color. The light-appearance flags below make their icons
        // dark.
        window.statusBarColor = android.graphics.Color.parseColor("#FFF3F4F4")
        window.navigationBarColor = android.graphics.Color.parseColor("#FFF3F4F4")
        val controller = WindowCompat.getInsetsController(window, window.decorView)
        controller.isAppearanceLightStatusBars = true
        controller.isAppearanceLightNavigationBars = true

        statusText = findViewById(R.id.tm_diagnostics_status)
        pendingText = findViewById(R.id.tm_diagnostics_pending)
        statusDot = findViewById(R.id.tm_diagnostics_status_dot)
        logText = findViewById(R.id.tm_diagnostics_log)
        logScroll = findViewById(R.id.tm_diagnostics_log_scroll)

        // The first font of the pair is used as the regular face and the second as the medium
        // face.
        val (tmRegular, tmMedium) = TmFonts.family(this)
        findViewById<TextView>(R.id.tm_diagnostics_title).typeface = tmMedium
        findViewById<TextView>(R.id.tm_diagnostics_subtitle).typeface = tmRegular
        statusText.typeface = tmMedium
        pendingText.typeface = tmRegular

        findViewById<View>(R.id.tm_diagnostics_back).setOnClickListener { finish() }
        // Calls retryNow and shows the toast at once, without waiting for any outcome.
        findViewById<View>(R.id.tm_diagnostics_retry_now).setOnClickListener {
            RemoteDiagnostics.retryNow()
            Toast.makeText(this, R.string.tm_diagnostics_retry_started, Toast.LENGTH_SHORT).show()
        }
        findViewById<View>(R.id.tm_diagnostics_copy).setOnClickListener {
            // Copies the same snapshot text the log view shows, with the screen title string as
            // the clip label.
            val text = AppLog.liveSnapshot()
            val clipboard = getSystemService(CLIPBOARD_SERVICE) as ClipboardManager
            clipboard.setPrimaryClip(ClipData.newPlainText(getString(R.string.tm_diagnostics_view_title), text))
            Toast.makeText(this, R.string.tm_diagnostics_log_copied, Toast.LENGTH_SHORT).show()
        }
    }

    override fun onStart() {
        super.onStart()
        AppLog.addLiveListener(logListener)
        RemoteDiagnostics.addStatusListener(statusListener)
        // Redraws the log once at start, so it includes anything logged while the screen was
        // stopped.
        refreshLog()
    }

    override fun onStop() {
        // Both listeners are removed before super.onStop, so no callbacks reach the views of a
        // stopped screen.
        AppLog.removeLiveListener(logListener)
        RemoteDiagnostics.removeStatusListener(statusListener)
        super.onStop()
    }

    private fun refreshLog() {
        // Returns early if a callback arrives before onCreate has bound the views.
        if (!::logText.isInitialized) return
        logText.post {
            val snapshot = AppLog.liveSnapshot()
            // An empty or whitespace-only snapshot shows the empty-log string instead.
            logText.text = snapshot.ifBlank { getString(R.string.tm_diagnostics_log_empty) }
            // The scroll is posted separately so it runs after the new text is laid out, keeping
            // the newest lines in view.
            logScroll.post { logScroll.fullScroll(ScrollView.FOCUS_DOWN) }
        }
    }

    private fun refreshStatus(status: RemoteDiagnostics.UploadStatus) {
        // Same early return as refreshLog, used before the status views are bound.
        if (!::statusText.isInitialized) return
        statusText.post {
            statusText.setText(statusLabel(status.phase))
            pendingText.text = getString(R.string.tm_diagnostics_pending_count, status.pendingEvents)
            // This when has no else branch, so adding an UploadPhase value forces a new color here
            // and a label in statusLabel. READY and UPLOADED share one color, QUEUED and STARTING
            // share another, and WAITING_FOR_NETWORK and RETRY_SCHEDULED share a third.
            val color = when (status.phase) {
                RemoteDiagnostics.UploadPhase.READY,
                RemoteDiagnostics.UploadPhase.UPLOADED -> android.graphics.Color.parseColor("#FF1FA36A")
                RemoteDiagnostics.UploadPhase.UPLOADING -> android.graphics.Color.parseColor("#FF2E78D1")
                RemoteDiagnostics.UploadPhase.QUEUED,
                RemoteDiagnostics.UploadPhase.STARTING -> android.graphics.Color.parseColor("#FFF0A32F")
                RemoteDiagnostics.UploadPhase.WAITING_FOR_NETWORK,
                RemoteDiagnostics.UploadPhase.RETRY_SCHEDULED -> android.graphics.Color.parseColor("#FFD95C5C")
            }
            // Tints the dot's existing background instead of replacing its drawable.
            androidx.core.view.ViewCompat.setBackgroundTintList(statusDot, ColorStateList.valueOf(color))
        }
    }

    /**
     * Maps each phase to its label string resource id. Like the color when, it must cover every
     * phase.
     */
    private fun statusLabel(phase: RemoteDiagnostics.UploadPhase): Int = when (phase) {
        RemoteDiagnostics.UploadPhase.READY -> R.string.tm_diagnostics_status_ready
        RemoteDiagnostics.UploadPhase.WAITING_FOR_NETWORK -> R.string.tm_diagnostics_status_waiting_network
        RemoteDiagnostics.UploadPhase.QUEUED -> R.string.tm_diagnostics_status_queued
        RemoteDiagnostics.UploadPhase.STARTING -> R.string.tm_diagnostics_status_starting
        RemoteDiagnostics.UploadPhase.UPLOADING -> R.string.tm_diagnostics_status_uploading
        RemoteDiagnostics.UploadPhase.UPLOADED -> R.string.tm_diagnostics_status_uploaded
        RemoteDiagnostics.UploadPhase.RETRY_SCHEDULED -> R.string.tm_diagnostics_status_retry
    }
}
