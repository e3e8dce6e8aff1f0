package com.evtavan.headunitrevived.carplay.ncm

import android.net.Network
import java.io.Closeable
import java.net.Inet6Address

/**
 * Network path that CarPlay control traffic runs over. Members with defaults need no override
 * unless a link needs wildcard binding or a readiness wait.
 */
internal interface CarPlayNcmLink : Closeable {
    /**
     * True for links whose control listener must bind to the wildcard address.
     * Defaults to false, so the listener binds to the precise local address.
     */
    val wildcardControlListener: Boolean get() = false

    /** Android framework Network for control sockets, or null for USB. */
    val androidNetwork: Network?
    val localAddress: Inet6Address
    val interfaceName: String?

    /**
     * Waits until the link is ready for the projection control data path.
     * The default implementation reports ready immediately.
     */
    fun awaitProjectionReady(timeoutMs: Long, stableWindowMs: Long): Boolean = true
}
