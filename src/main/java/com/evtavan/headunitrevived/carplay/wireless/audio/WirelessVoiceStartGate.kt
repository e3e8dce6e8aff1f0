package com.evtavan.headunitrevived.carplay.wireless.audio

/**
 * Allows wireless voice capture to start exactly once: after setup is
 * acknowledged and either the record request is acknowledged or an
 * authenticated downlink frame has arrived.
 */
internal class WirelessVoiceStartGate {
    private var setupAcknowledged = false
    private var recordAcknowledged = false
    private var authenticatedDownlink = false
    private var startClaimed = false
    private var closed = false

    @Synchronized
    fun onSetupAcknowledged(): Boolean {
        setupAcknowledged = true
        return claimStart()
    }

    @Synchronized
    fun onRecordAcknowledged(): Boolean {
        recordAcknowledged = true
        return claimStart()
    }

    @Synchronized
    fun onAuthenticatedDownlink(): Boolean {
        authenticatedDownlink = true
        return claimStart()
    }

    @Synchronized
    fun close() {
        // Closing is permanent: no later event can claim the start.
        closed = true
    }

    /**
     * Only the first call that sees setup plus either record or downlink, in any order, returns
     * true. Every later call returns false.
     */
    private fun claimStart(): Boolean {
        if (closed || startClaimed || !setupAcknowledged ||
            (!recordAcknowledged && !authenticatedDownlink)
        ) {
            return false
        }
        startClaimed = true
        return true
    }
}
