/*
 * Derives from a six-byte MAC an IPv6 link-local address, both as bytes and as text, along with a
 * colon-separated MAC string. The constructor rejects MACs of the wrong length or made entirely of
 * zeroes.
 */
package com.evtavan.headunitrevived.carplay.ncm

import java.net.Inet6Address
import java.net.InetAddress

internal data class NcmNetworkIdentity(val localMac: ByteArray) {
    val localAddressBytes: ByteArray
    val localAddressText: String
    val macText: String

    init {
        require(localMac.size == 6) { "CDC-NCM MAC must contain six bytes" }
        require(localMac.any { it.toInt() != 0 }) { "CDC-NCM MAC cannot be all zeroes" }
        // fe80::/64 link-local address with an EUI-64 interface identifier derived from the MAC
        localAddressBytes = byteArrayOf(
            0xfe.toByte(), 0x80.toByte(), 0, 0, 0, 0, 0, 0,
            (localMac[0].toInt() xor 0x02).toByte(), localMac[1], localMac[2], 0xff.toByte(),
            0xfe.toByte(), localMac[3], localMac[4], localMac[5]
        )
        // For MAC 00:11:22:33:44:55 this yields fe80:0:0:0:211:22ff:fe33:4455, because Java does
        // not compress zero groups.
        localAddressText = checkNotNull((InetAddress.getByAddress(localAddressBytes) as Inet6Address).hostAddress)
        // Masking avoids sign extension, so byte -1 prints as "ff".
        macText = localMac.joinToString(":") { "%02x".format(it.toInt() and 0xff) }
    }
}
