/*
 * Hands out consecutive nonces, treating Long as unsigned. Values run from Long.MAX_VALUE on into
 * negative numbers, and after -1 is returned, next throws.
 */
package com.evtavan.headunitrevived.carplay.wireless.audio

internal class WirelessVoiceNonceSequence(initialNonce: Long = 0L) {
    private var nonce = initialNonce
    private var exhausted = false

    @Synchronized
    fun next(): Long {
        check(!exhausted) { "Wireless audio nonce is exhausted" }
        val reserved = nonce
        if (nonce == -1L) exhausted = true else nonce++
        return reserved
    }

    companion object {
        val processWide = WirelessVoiceNonceSequence()
    }
}
