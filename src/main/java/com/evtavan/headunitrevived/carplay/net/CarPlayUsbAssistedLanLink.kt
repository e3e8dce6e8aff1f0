/*
 * Result of discovery: interface name, local IPv4 address and iPhone gateway.
 */
package com.evtavan.headunitrevived.carplay.net

import java.net.Inet4Address

internal data class CarPlayUsbAssistedLanLink(
    val interfaceName: String,
    val localAddress: Inet4Address,
    val gateway: Inet4Address,
)
