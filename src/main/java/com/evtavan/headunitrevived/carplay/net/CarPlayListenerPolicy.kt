/*
 * Chooses the address bytes a CarPlay TCP listener binds to, and filters accepted peers by exact
 * address.
 */
package com.evtavan.headunitrevived.carplay.net

import java.net.InetAddress

internal object CarPlayListenerPolicy {
    fun listenerAddress(localAddress: InetAddress, wildcard: Boolean): ByteArray {
        val address = localAddress.address
        // Wildcard mode gives a zero-filled array of the same length, 4 or 16 bytes.
        return if (wildcard) ByteArray(address.size) else address.copyOf()
    }

    /**
     * A null expected peer accepts anyone. Raw bytes are compared, so any IPv6 scope id is
     * ignored.
     */
    fun acceptsPeer(expectedPeer: InetAddress?, actualPeer: InetAddress): Boolean =
        expectedPeer == null || expectedPeer.address.contentEquals(actualPeer.address)
}
