package com.evtavan.headunitrevived.diagnostics

import android.app.NotificationManager
import android.view.View
import android.widget.TextView
import com.evtavan.headunitrevived.R
import com.evtavan.headunitrevived.main.DiagnosticsActivity
import com.evtavan.headunitrevived.testing.Host
import com.evtavan.headunitrevived.utils.AppLog
import com.evtavan.headunitrevived.utils.Settings
import java.time.Duration
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import stubs.DiagnosticsServerStandIn

@RunWith(RobolectricTestRunner::class)
class DiagnosticsTest {
    @Test
    fun faultsQueueWhileTheServerAsksAndTheScreenShowsThemAndTheLog() {
        // The Bluetooth work that the app start hands to a worker ends first, with reporting off.
        Thread.sleep(500)
        RemoteDiagnostics.applyServerPolicy(Host.app, false)
        AppLog.e("CarPlay screen receiver failed before the policy")
        RemoteDiagnostics.applyServerPolicy(Host.app, true)
        AppLog.w("CarPlay audio stream dropped 12 packets")
        AppLog.w("CarPlay audio stream dropped 40 packets")
        AppLog.w("CarPlay RTSP SETUP finished")
        AppLog.i("CarPlay session failed quietly")

        val screen = Robolectric.buildActivity(DiagnosticsActivity::class.java).setup().get()
        ShadowLooper.idleMainLooper()
        assertEquals(screen.getString(R.string.tm_diagnostics_status_queued), screen.findViewById<TextView>(R.id.tm_diagnostics_status).text)
        assertEquals(screen.getString(R.string.tm_diagnostics_pending_count, 1), screen.findViewById<TextView>(R.id.tm_diagnostics_pending).text)
        assertTrue(screen.findViewById<TextView>(R.id.tm_diagnostics_log).text.contains("CarPlay RTSP SETUP finished"))

        // Without validated internet the upload waits for the network.
        val phases = LinkedBlockingQueue<RemoteDiagnostics.UploadPhase>()
        val listener = RemoteDiagnostics.StatusListener { phases += it.phase }
        RemoteDiagnostics.addStatusListener(listener)
        screen.findViewById<View>(R.id.tm_diagnostics_retry_now).performClick()
        assertEquals(RemoteDiagnostics.UploadPhase.QUEUED, phases.poll(1, TimeUnit.SECONDS))
        assertEquals(RemoteDiagnostics.UploadPhase.STARTING, phases.poll(1, TimeUnit.SECONDS))
        assertEquals(RemoteDiagnostics.UploadPhase.WAITING_FOR_NETWORK, phases.poll(1, TimeUnit.SECONDS))
        RemoteDiagnostics.removeStatusListener(listener)

        RemoteDiagnostics.applyServerPolicy(Host.app, false)
        ShadowLooper.idleMainLooper()
        assertEquals(screen.getString(R.string.tm_diagnostics_status_ready), screen.findViewById<TextView>(R.id.tm_diagnostics_status).text)
    }

    @Test
    fun retryUploadsTheQueuedFaultsAndARefusedUploadIsTriedAgainLater() {
        Thread.sleep(500)
        RemoteDiagnostics.applyServerPolicy(Host.app, false)
        DiagnosticsServerStandIn(port = 0).use { server ->
            Host.install()
            Host.validatedWifi()
            server.trustInThisProcess()
            Settings(Host.app).diagnosticsOrigin = "https://diagnostics.example:${server.port}"
            RemoteDiagnostics.applyServerPolicy(Host.app, true)
            AppLog.w("CarPlay audio stream dropped 12 packets")
            AppLog.w("CarPlay audio stream dropped 40 packets")
            AppLog.e("CarPlay screen receiver failed")
            val screen = Robolectric.buildActivity(DiagnosticsActivity::class.java).setup().get()
            val status = screen.findViewById<TextView>(R.id.tm_diagnostics_status)
            fun awaitStatus(label: Int) {
                repeat(100) {
                    ShadowLooper.idleMainLooper()
                    if (status.text == screen.getString(label)) return
                    Thread.sleep(50)
                }
                throw AssertionError("status stayed '${status.text}'")
            }

            screen.findViewById<View>(R.id.tm_diagnostics_retry_now).performClick()
            awaitStatus(R.string.tm_diagnostics_status_uploaded)
            val upload = server.uploads.single()
            val counts = (0 until upload.getJSONArray("events").length()).map { upload.getJSONArray("events").getJSONObject(it) }
                .associate { it.getString("message") to it.getInt("count") }
            assertEquals(2, counts["CarPlay audio stream dropped 12 packets"])
            assertEquals(1, counts["CarPlay screen receiver failed"])
            assertEquals("4.0.0", upload.getString("app_version"))
            assertTrue(upload.getString("license_number").isNotBlank())
            assertEquals(screen.getString(R.string.tm_diagnostics_pending_count, 0), screen.findViewById<TextView>(R.id.tm_diagnostics_pending).text)
            assertTrue(shadowOf(Host.app.getSystemService(NotificationManager::class.java)).allNotifications
                .any { it.extras.getString("android.title") == Host.app.getString(R.string.tm_diagnostics_upload_complete_title) })

            // The server refuses: the fault stays queued and the upload is tried again later.
            server.answer.set(503)
            AppLog.e("CarPlay screen receiver failed")
            screen.findViewById<View>(R.id.tm_diagnostics_retry_now).performClick()
            awaitStatus(R.string.tm_diagnostics_status_retry)
            assertEquals(screen.getString(R.string.tm_diagnostics_pending_count, 1), screen.findViewById<TextView>(R.id.tm_diagnostics_pending).text)
            server.answer.set(204)
            shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofMinutes(5))
            awaitStatus(R.string.tm_diagnostics_status_uploaded)
            assertEquals(2, server.uploads.size)
        }
        RemoteDiagnostics.applyServerPolicy(Host.app, false)
    }
}
