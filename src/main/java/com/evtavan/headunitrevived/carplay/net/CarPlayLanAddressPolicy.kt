/*
 * Decides whether a local IPv4 address sits on an iPhone personal hotspot. The gateway must equal
 * one fixed address and share the local address's network prefix. The local address must also be
 * an ordinary unicast host that differs from the gateway.
 */
package com.evtavan.headunitrevived.carplay.net

import java.net.Inet4Address

internal object CarPlayLanAddressPolicy {
    private val iphoneHotspotGateway = byteArrayOf(0xAC.toByte(), 0x14, 0x0A, 0x01)

    fun isIphonePersonalHotspot(localAddress: Inet4Address, prefixLength: Int, gateway: Inet4Address?): Boolean {
        // A prefix outside 1..32 or a missing gateway returns false before any byte is compared,
        // so sameSubnet only ever sees a valid prefix.
        if (prefixLength !in 1..32 || gateway == null) return false
        if (!gateway.address.contentEquals(iphoneHotspotGateway)) return false
        if (!sameSubnet(localAddress.address, gateway.address, prefixLength)) return false
        return isUsableUnicast(localAddress) && localAddress != gateway
    }

    private fun isUsableUnicast(address: Inet4Address): Boolean =
        !address.isAnyLocalAddress && !address.isLoopbackAddress &&
            !address.isLinkLocalAddress && !address.isMulticastAddress

    /**
     * Compares whole bytes first, then a partial mask. For prefix 20, bytes 0 and 1 use 0xFF, byte
     * 2 uses 0xF0, and at byte 3 no bits remain, so it returns true.
     */
    private fun sameSubnet(left: ByteArray, right: ByteArray, prefixLength: Int): Boolean {
        var bits = prefixLength
        for (index in left.indices) {
            if (bits <= 0) return true
            val count = bits.coerceAtMost(8)
            val mask = (0xFF shl (8 - count)) and 0xFF
            if ((left[index].toInt() and mask) != (right[index].toInt() and mask)) return false
            bits -= count
        }
        return true
    }
}
