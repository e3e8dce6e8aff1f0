/*
 * Wraps an already configured kernel network interface as a CarPlayNcmLink; closing it only
 * invokes the supplied releaseNetwork callback, which does nothing by default.
 */
package com.evtavan.headunitrevived.carplay.ncm

import android.net.Network

import java.net.Inet6Address

internal class KernelNcmLink(
    override val interfaceName: String,
    override val localAddress: Inet6Address,
    override val androidNetwork: Network? = null,
    override val wildcardControlListener: Boolean = false,
    private val releaseNetwork: () -> Unit = {}
) : CarPlayNcmLink {
    override fun close() {
        releaseNetwork()
    }
}
