/*
 * Decides whether a control request may proceed: once pair-verified everything passes; before that
 * only POST to pair-setup, pair-verify or auth-setup, GET or POST to info, or OPTIONS elsewhere,
 * matching path suffixes case-insensitively.
 */
package com.evtavan.headunitrevived.carplay.wireless.audio

object WirelessControlAuthorizationPolicy {
    fun allows(method: String, path: String, pairVerified: Boolean): Boolean =
        when {
            pairVerified -> true
            path.lowercase().let {
                it.endsWith("/pair-setup") || it.endsWith("/pair-verify") ||
                    it.endsWith("/auth-setup")
            } ->
                method == "POST"
            path.lowercase().endsWith("/info") -> method == "GET" || method == "POST"
            else -> method == "OPTIONS"
        }
}
