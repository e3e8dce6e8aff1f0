/*
 * Chooses a recovery reason for a session from its link rates and media counters, or returns null
 * when neither rule fires. A link collapse wins over the media check.
 */
package com.evtavan.headunitrevived.diagnostics

internal object CarPlayRecoveryPolicy {
    fun reason(
        videoReceived: Long,
        videoRendered: Long,
        audioReceived: Long,
        linkMbps: Int,
        rxLinkMbps: Int,
        txLinkMbps: Int,
        wifiLinkRecoveryEnabled: Boolean
    ): String? {
        // Lowest positive reported link rate; anything below 48 Mbps counts as a collapse.
        val effectiveLinkMbps = listOf(linkMbps, rxLinkMbps, txLinkMbps)
            .filter { it > 0 }
            .minOrNull() ?: -1
        // For example, link 0, rx 36 and tx 72 give 36, which returns wifi-link-collapse-36Mbps.
        // If no rate is positive, the value is -1 and this rule is skipped.
        if (wifiLinkRecoveryEnabled && effectiveLinkMbps in 1..47) {
            return "wifi-link-collapse-${effectiveLinkMbps}Mbps"
        }

        // Requires at least five received video frames, with nothing rendered and no audio.
        if (videoReceived >= 5L && videoRendered == 0L && audioReceived == 0L) {
            return "media-arriving-without-render-or-audio"
        }
        return null
    }
}
