package com.evtavan.headunitrevived.utils

import android.util.Log
import com.evtavan.headunitrevived.diagnostics.RemoteDiagnostics
import java.util.concurrent.CopyOnWriteArraySet

/**
 * The app's log: every line goes to logcat and to [RemoteDiagnostics], and the CarPlay connection lines that
 * [CarPlayLiveLogPolicy] admits also go to a bounded live buffer that the diagnostics screen shows.
 */
object AppLog {
    const val TAG = "TMAuto"
    private const val LIVE_LINES = 500

    /** Called after a line enters the live buffer, on the logging thread. */
    fun interface LiveListener {
        fun onLiveLog()
    }

    private val live = ArrayDeque<String>()
    private val listeners = CopyOnWriteArraySet<LiveListener>()

    fun d(message: String) = log(Log.DEBUG, message, null)
    fun i(message: String) = log(Log.INFO, message, null)
    fun w(message: String) = log(Log.WARN, message, null)
    fun e(message: String, error: Throwable? = null) = log(Log.ERROR, message, error)

    fun addLiveListener(listener: LiveListener) {
        listeners += listener
    }

    fun removeLiveListener(listener: LiveListener) {
        listeners -= listener
    }

    /** The live buffer, oldest line first, one line each. */
    fun liveSnapshot(): String = synchronized(live) { live.joinToString("\n") }

    private fun log(priority: Int, message: String, error: Throwable?) {
        Log.println(priority, TAG, if (error == null) message else message + "\n" + Log.getStackTraceString(error))
        RemoteDiagnostics.capture(priority, message)
        if (!CarPlayLiveLogPolicy.shouldInclude(message)) return
        val level = "VDIWE".getOrElse(priority - Log.VERBOSE) { '?' }
        val stamp = java.text.SimpleDateFormat("HH:mm:ss.SSS", java.util.Locale.US).format(java.util.Date())
        synchronized(live) {
            live.addLast("$stamp $level $message")
            while (live.size > LIVE_LINES) live.removeFirst()
        }
        listeners.forEach { it.onLiveLog() }
    }
}
