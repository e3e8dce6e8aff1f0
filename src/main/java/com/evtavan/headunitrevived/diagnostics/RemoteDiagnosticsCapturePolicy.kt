/*
 * Decides which log lines go to remote diagnostics, which outcome strings count as success, and
 * builds fingerprints that stay the same when only ids, hex values or numbers differ.
 */
package com.evtavan.headunitrevived.diagnostics

import android.util.Log
import java.util.Locale

internal object RemoteDiagnosticsCapturePolicy {
    private val faultSignals = arrayOf(
        "error",
        "failed",
        "failure",
        "denied",
        "rejected",
        "timeout",
        "unreachable",
        "no route",
        "no network",
        "disconnect",
        "stalled",
        "drop",
        "packet loss",
        "underrun",
        "jitter",
        "invalid",
        "closed",
        "unavailable",
        "exception",
        "blocked",
        "refused",
        "corrupt"
    )

    /**
     * For example, a WARN message saying "Socket Closed" matches "closed". Matching is by
     * substring, so words that merely contain a signal also match.
     */
    fun shouldCapture(priority: Int, message: String): Boolean {
        if (priority >= Log.ERROR) return true
        if (priority < Log.WARN) return false
        return faultSignals.any { message.contains(it, ignoreCase = true) }
    }

    /**
     * The first outcome must match exactly, ignoring case; `after_projection` may appear anywhere
     * in the string.
     */
    fun isSuccessfulOutcome(outcome: String): Boolean =
        outcome.equals("completed_then_stopped", ignoreCase = true) ||
            outcome.contains("after_projection", ignoreCase = true)

    /**
     * UUIDs are replaced before bare numbers, because digit-only UUID groups sit between hyphens
     * and would otherwise become <n>. For example, tag Net with message "Timeout 0x1F after 250
     * ms" gives net|timeout <hex> after <n> ms.
     */
    fun fingerprint(tag: String, message: String): String {
        val stable = message
            .lowercase(Locale.ROOT)
            .replace(Regex("[0-9a-f]{8}-[0-9a-f-]{27,}", RegexOption.IGNORE_CASE), "<uuid>")
            .replace(Regex("0x[0-9a-f]+", RegexOption.IGNORE_CASE), "<hex>")
            .replace(Regex("\\b\\d+\\b"), "<n>")
            .replace(Regex("\\s+"), " ")
            .trim()
        return "${tag.lowercase(Locale.ROOT)}|$stable"
    }
}
