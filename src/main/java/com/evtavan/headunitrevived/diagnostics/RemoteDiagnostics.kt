package com.evtavan.headunitrevived.diagnostics

import android.content.Context
import com.evtavan.headunitrevived.BuildConfig
import com.evtavan.headunitrevived.security.AuthorizationTransport
import com.evtavan.headunitrevived.utils.AppLog
import java.util.concurrent.CopyOnWriteArraySet
import kotlin.concurrent.thread

/**
 * Fault reports for the developers. While the licence server turns it on, the warnings and errors
 * that [RemoteDiagnosticsCapturePolicy] admits are queued, one entry per fingerprint; the status
 * tells the diagnostics screen how far the upload has come.
 */
object RemoteDiagnostics {
    enum class UploadPhase { READY, WAITING_FOR_NETWORK, QUEUED, STARTING, UPLOADING, UPLOADED, RETRY_SCHEDULED }

    data class UploadStatus(val phase: UploadPhase, val pendingEvents: Int)

    fun interface StatusListener {
        fun onStatus(status: UploadStatus)
    }

    private const val MAX_EVENTS = 200

    private class Event(val message: String, var count: Int)

    private val listeners = CopyOnWriteArraySet<StatusListener>()
    private val queue = LinkedHashMap<String, Event>()

    @Volatile
    private var enabled = false

    @Volatile
    private var appContext: Context? = null

    @Volatile
    private var status = UploadStatus(UploadPhase.READY, 0)

    /** The server's word on whether this unit reports; a build that disables reporting never does. */
    fun applyServerPolicy(context: Context, enabled: Boolean) {
        appContext = context.applicationContext
        this.enabled = enabled && !BuildConfig.TM_DISABLE_REMOTE_DIAGNOSTICS
        if (!this.enabled) synchronized(queue) { queue.clear() }
        publish(if (pending() > 0) UploadPhase.QUEUED else UploadPhase.READY)
    }

    /** Takes one log line; repeats of a fault raise its count instead of queueing it again. */
    fun capture(priority: Int, message: String) {
        if (!enabled || !RemoteDiagnosticsCapturePolicy.shouldCapture(priority, message)) return
        val key = RemoteDiagnosticsCapturePolicy.fingerprint(AppLog.TAG, message)
        synchronized(queue) {
            val known = queue[key]
            if (known != null) {
                known.count++
            } else {
                if (queue.size >= MAX_EVENTS) queue.remove(queue.keys.first())
                queue[key] = Event(message, 1)
            }
        }
        publish(UploadPhase.QUEUED)
    }

    /** Starts an upload attempt now, on a worker thread. */
    fun retryNow() {
        thread(isDaemon = true, name = "tm-remote-diagnostics") { upload() }
    }

    fun addStatusListener(listener: StatusListener) {
        listeners += listener
        listener.onStatus(status)
    }

    fun removeStatusListener(listener: StatusListener) {
        listeners -= listener
    }

    /**
     * No diagnostics server is named in this build, so an attempt that finds the unit online keeps
     * the events queued for a later retry.
     */
    private fun upload() {
        if (!enabled || pending() == 0) {
            publish(UploadPhase.READY)
            return
        }
        publish(UploadPhase.STARTING)
        val context = appContext
        if (context == null || !AuthorizationTransport.hasValidatedPhysicalInternet(context)) {
            publish(UploadPhase.WAITING_FOR_NETWORK)
            return
        }
        publish(UploadPhase.RETRY_SCHEDULED)
    }

    private fun pending(): Int = synchronized(queue) { queue.size }

    private fun publish(phase: UploadPhase) {
        val next = UploadStatus(phase, pending())
        status = next
        listeners.forEach { it.onStatus(next) }
    }
}
