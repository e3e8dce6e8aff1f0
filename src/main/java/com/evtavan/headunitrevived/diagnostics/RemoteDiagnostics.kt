package com.evtavan.headunitrevived.diagnostics

import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.os.Build
import android.os.Handler
import android.os.Looper
import androidx.core.app.NotificationCompat
import com.evtavan.headunitrevived.BuildConfig
import com.evtavan.headunitrevived.R
import com.evtavan.headunitrevived.security.ActivationManager
import com.evtavan.headunitrevived.security.AuthorizationTransport
import com.evtavan.headunitrevived.utils.AppLog
import com.evtavan.headunitrevived.utils.Settings
import java.net.URL
import java.util.concurrent.CopyOnWriteArraySet
import javax.net.ssl.HttpsURLConnection
import kotlin.concurrent.thread
import org.json.JSONArray
import org.json.JSONObject

/**
 * Fault reports for the developers. While the licence server turns it on, the warnings and errors
 * that [RemoteDiagnosticsCapturePolicy] admits are queued, one entry per fingerprint; the status
 * tells the diagnostics screen how far the upload has come. An upload sends them all in one HTTPS POST
 * to the diagnostics server at [Settings.diagnosticsOrigin]; a refused one is tried again later.
 */
object RemoteDiagnostics {
    enum class UploadPhase { READY, WAITING_FOR_NETWORK, QUEUED, STARTING, UPLOADING, UPLOADED, RETRY_SCHEDULED }

    data class UploadStatus(val phase: UploadPhase, val pendingEvents: Int)

    fun interface StatusListener {
        fun onStatus(status: UploadStatus)
    }

    private const val MAX_EVENTS = 200
    private const val RETRY_DELAY_MS = 5 * 60_000L
    private const val CHANNEL_ID = "tm_diagnostics"
    private const val NOTIFICATION_ID = 31

    private class Event(val message: String, var count: Int)

    private val listeners = CopyOnWriteArraySet<StatusListener>()
    private val queue = LinkedHashMap<String, Event>()
    private val retryHandler by lazy { Handler(Looper.getMainLooper()) }
    private val scheduledRetry = Runnable { retryNow() }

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
     * Sends the queued reports, each message with its count, with the unit's licence number and the
     * app version. A 2xx answer clears what was sent and says so in a notification; anything else
     * keeps the queue and schedules the next attempt.
     */
    @Synchronized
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
        publish(UploadPhase.UPLOADING)
        val sent = LinkedHashMap<String, Int>()
        val events = JSONArray()
        synchronized(queue) {
            queue.forEach { (key, event) ->
                sent[key] = event.count
                events.put(JSONObject().put("message", event.message).put("count", event.count))
            }
        }
        val body = JSONObject()
            .put("license_number", ActivationManager(context).snapshot().licenseNumber)
            .put("app_version", BuildConfig.VERSION_NAME)
            .put("version_code", BuildConfig.VERSION_CODE)
            .put("events", events)
        val status = runCatching { post("${Settings(context).diagnosticsOrigin.trimEnd('/')}/api/v1/diagnostics", body) }
            .onFailure { AppLog.i("Remote diagnostics: upload not taken (${it.javaClass.simpleName})") }
            .getOrDefault(0)
        if (status !in 200..299) {
            AppLog.i("Remote diagnostics: server answered $status; next attempt in ${RETRY_DELAY_MS / 1000} s")
            retryHandler.removeCallbacks(scheduledRetry)
            retryHandler.postDelayed(scheduledRetry, RETRY_DELAY_MS)
            publish(UploadPhase.RETRY_SCHEDULED)
            return
        }
        synchronized(queue) {
            sent.forEach { (key, count) ->
                val event = queue[key] ?: return@forEach
                event.count -= count
                if (event.count <= 0) queue.remove(key)
            }
        }
        notifyUploaded(context, sent.size)
        publish(UploadPhase.UPLOADED)
    }

    /** One POST that follows no redirect; its HTTP status. */
    private fun post(url: String, body: JSONObject): Int {
        val connection = URL(url).openConnection() as HttpsURLConnection
        try {
            connection.connectTimeout = 10_000
            connection.readTimeout = 20_000
            connection.instanceFollowRedirects = false
            connection.requestMethod = "POST"
            connection.doOutput = true
            connection.setRequestProperty("Content-Type", "application/json")
            connection.setRequestProperty("User-Agent", "TM-Auto-Android/${BuildConfig.VERSION_NAME}")
            connection.outputStream.use { it.write(body.toString().toByteArray()) }
            return connection.responseCode
        } finally {
            connection.disconnect()
        }
    }

    private fun notifyUploaded(context: Context, reports: Int) {
        val manager = context.getSystemService(NotificationManager::class.java)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            manager.createNotificationChannel(
                NotificationChannel(CHANNEL_ID, context.getString(R.string.tm_diagnostics_channel), NotificationManager.IMPORTANCE_LOW)
                    .apply { description = context.getString(R.string.tm_diagnostics_channel_desc) }
            )
        }
        manager.notify(
            NOTIFICATION_ID,
            NotificationCompat.Builder(context, CHANNEL_ID)
                .setSmallIcon(R.mipmap.ic_launcher)
                .setContentTitle(context.getString(R.string.tm_diagnostics_upload_complete_title))
                .setContentText(context.getString(R.string.tm_diagnostics_upload_complete, reports))
                .setAutoCancel(true)
                .build()
        )
    }

    private fun pending(): Int = synchronized(queue) { queue.size }

    private fun publish(phase: UploadPhase) {
        val next = UploadStatus(phase, pending())
        status = next
        listeners.forEach { it.onStatus(next) }
    }
}
