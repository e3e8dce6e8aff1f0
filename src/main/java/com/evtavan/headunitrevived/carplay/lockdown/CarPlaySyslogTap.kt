/*
 * Reads a byte stream on a daemon thread and splits it into lines at newline or NUL bytes. It logs
 * as warnings the lines that mention both a CarPlay-related token and a connection-related token.
 * A StartSessionHost line opens a window in which continuation-looking lines are also kept. While
 * a media session is active, only lines with failure-like tokens pass. Published text has IPs,
 * MACs, long hex ids and secret-like values masked, and the number of logged lines is capped.
 */
package com.evtavan.headunitrevived.carplay.lockdown

import com.evtavan.headunitrevived.carplay.CarPlayMediaBus
import com.evtavan.headunitrevived.carplay.usbmux.UsbMuxTcpConnection
import com.evtavan.headunitrevived.utils.AppLog
import java.io.ByteArrayOutputStream
import java.io.Closeable
import java.io.InputStream
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger
import kotlin.concurrent.thread

internal class CarPlaySyslogTap(
    private val connection: UsbMuxTcpConnection,
    private val input: InputStream,
) : Closeable {
    private val running = AtomicBoolean(true)
    /**
     * Counts lines that passed filtering; past MAX_DECISION_LINES nothing more is logged for this
     * tap.
     */
    private val decisionLines = AtomicInteger(0)
    /**
     * Lines left in the continuation window; decremented once per non-empty line, never below
     * zero.
     */
    private val continuationLines = AtomicInteger(0)

    private val worker = thread(isDaemon = true, name = "tm-carplay-iphone-log") {
        val line = ByteArrayOutputStream()
        val buffer = ByteArray(4096)
        try {
            while (running.get()) {
                val read = input.read(buffer)
                if (read < 0) break
                for (i in 0 until read) {
                    val byte = buffer[i]
                    if (byte == '\n'.code.toByte() || byte == 0.toByte()) {
                        publish(line.toByteArray())
                        line.reset()
                    } else if (line.size() < MAX_LINE_BYTES) {
                        line.write(byte.toInt())
                    }
                }
            }
        } catch (_: Throwable) {
            // Reading fails once close() shuts the connection.
        }
    }

    private fun publish(bytes: ByteArray) {
        if (bytes.isEmpty()) return
        val text = String(bytes, Charsets.UTF_8).trim()
        // getAndUpdate yields the value before decrementing, so with a window of 1 this line still
        // counts as continuing and the window then closes.
        val continuing = continuationLines.getAndUpdate { if (it > 0) it - 1 else 0 } > 0
        val relevantContinuation = continuing && (
            text.startsWith("\"") ||
                text.startsWith("(") ||
                text.startsWith(")") ||
                text.contains("wireless IPs:", ignoreCase = true) ||
                text.contains("supportsMutualAuth:", ignoreCase = true)
            )
        // Both lists contain CarPlay, AirPlay and CarKit, and iap2 matches iAP2
        // case-insensitively, so a line with any of those passes on its own.
        val relevant = CARPLAY_TOKENS.any { text.contains(it, ignoreCase = true) } &&
            CONNECTION_TOKENS.any { text.contains(it, ignoreCase = true) }
        if (!relevant && !relevantContinuation) return
        if (CarPlayMediaBus.sessionActive &&
            POST_PROJECTION_TOKENS.none { text.contains(it, ignoreCase = true) }
        ) return
        // Runs after the session filter, so a StartSessionHost line dropped there opens no window.
        if (text.contains("StartSessionHost", ignoreCase = true)) {
            continuationLines.set(START_SESSION_CONTINUATION_LINES)
        }
        // Incremented before the check, so exactly 300 lines are logged, while later lines can
        // still reset the window above.
        if (decisionLines.incrementAndGet() > MAX_DECISION_LINES) return
        // SECRET keeps the key from group 1, so "password: abc" becomes "password=<redacted>"; the
        // result is cut to 1,200 characters.
        val safe = text
            .replace(IPV4, "<ip>")
            .replace(MAC, "<mac>")
            .replace(LONG_HEX, "<id>")
            .replace(SECRET, "$1=<redacted>")
            .replace('\u0000', ' ')
            .take(MAX_PUBLISHED_CHARS)
        if (safe.isNotBlank()) AppLog.w("iPhone CarPlay trace: $safe")
    }

    /**
     * Closing the connection makes a blocked read throw, which ends the worker.
     */
    override fun close() {
        running.set(false)
        connection.close()
        worker.interrupt()
    }

    private companion object {
        private const val MAX_LINE_BYTES = 64 * 1024
        private const val MAX_PUBLISHED_CHARS = 1_200
        private const val MAX_DECISION_LINES = 300
        private const val START_SESSION_CONTINUATION_LINES = 80
        private val CARPLAY_TOKENS = listOf("CarPlay", "AirPlay", "CarKit", "MediaRemote", "iap2", "AirTunes")
        private val CONNECTION_TOKENS = listOf(
            "StartSession", "start session", "RTSP", "7000", "/info", " eligible:",
            "No Network", "Connection Event", "successfully handled", "isIPv4=", "could not",
            "not reachable", "unreachable", "no route", "connection refused", "timed out", "timeout",
            "denied", "rejected", "object (null) is not of class",
            "network", "interface", "USB", "WiFi", "Bonjour", "mDNS", "AirPlay", "CarKit",
            "CarPlay", "iAP2", "session", "transport", "route", "socket", "connect",
            "disconnect", "error", "failed",
        )
        private val POST_PROJECTION_TOKENS = listOf(
            "error", "failed", "failure", "disconnect", "timeout", "timed out", "stalled",
            "late", "drop", "packet loss", "underrun", "jitter", "unreachable",
            "no route", "connection refused", "reset",
        )
        private val IPV4 = Regex("""\b(?:\d{1,3}\.){3}\d{1,3}\b""")
        private val MAC = Regex("""(?i)\b(?:[0-9a-f]{2}:){5}[0-9a-f]{2}\b""")
        private val LONG_HEX = Regex("""(?i)\b[0-9a-f]{20,}\b""")
        private val SECRET = Regex("""(?i)(authorization|bearer|password|passphrase|token|secret|psk)\s*[:=]\s*(?:bearer\s+)?[^\s,;]+""")
    }
}
