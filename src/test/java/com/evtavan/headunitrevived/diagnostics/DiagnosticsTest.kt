package com.evtavan.headunitrevived.diagnostics

import android.view.View
import android.widget.TextView
import com.evtavan.headunitrevived.R
import com.evtavan.headunitrevived.main.DiagnosticsActivity
import com.evtavan.headunitrevived.testing.Host
import com.evtavan.headunitrevived.utils.AppLog
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLooper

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
}
