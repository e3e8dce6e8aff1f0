/*
 * Converts between Ethernet frames that carry IPv6 and bare IPv6 packets for one local address.
 * accept strips inbound frames and learns the peer's MAC and IPv6 address from any non-zero IPv6
 * source. It answers Neighbor Solicitations for the local address itself, and passes up only
 * packets sent to the local address or to mDNS. wrapOutbound adds an Ethernet header using either
 * the learned peer MAC or a multicast MAC, so unicast output stays null until accept has seen a
 * frame with a non-zero source. startupFrames builds announcement frames, and every frame built
 * here uses identity.localMac as its source.
 */
package com.evtavan.headunitrevived.carplay.ncm

import java.nio.ByteBuffer
import java.nio.ByteOrder

internal class EthernetIpv6Bridge(
    private val identity: NcmNetworkIdentity
) {
    /**
     * Taken from the Ethernet source of the latest inbound IPv6 frame whose IPv6 source is not all
     * zeros. It stays null until then, and wrapOutbound cannot address unicast packets without it.
     */
    @Volatile
    private var peerMac: ByteArray? = null
    /**
     * IPv6 source learned alongside peerMac; once set, wrapOutbound only forwards unicast packets
     * addressed to it.
     */
    @Volatile
    private var peerAddress: ByteArray? = null

    val localAddressText: String = identity.localAddressText
    val localAddressBytes: ByteArray = identity.localAddressBytes

    /**
     * Returns an empty result for anything that is not an Ethernet frame with the IPv6 EtherType
     * and a version-6 packet of at least 40 bytes; otherwise at most one of immediateReply or
     * ipPacket is passed.
     */
    fun accept(frame: ByteArray): EthernetBridgeResult {
        // readU16(12) reads the EtherType at bytes 12..13 in big-endian order.
        if (frame.size < ETHERNET_HEADER_SIZE || frame.readU16(12) != ETHER_TYPE_IPV6) {
            return EthernetBridgeResult()
        }

        // Bytes 6..11 hold the Ethernet source MAC, and the IPv6 packet starts after the 14-byte
        // header.
        val sourceMac = frame.copyOfRange(6, 12)
        val packet = frame.copyOfRange(ETHERNET_HEADER_SIZE, frame.size)
        // The high nibble of the first byte is the IP version.
        if (packet.size < IPV6_HEADER_SIZE || (packet[0].toInt() ushr 4) != 6) {
            return EthernetBridgeResult()
        }

        // The source address is bytes 8..23; an all-zero source (the unspecified address, as in
        // duplicate address detection) names no usable peer, so learning is skipped.
        val sourceIp = packet.copyOfRange(8, 24)
        if (sourceIp.any { it.toInt() != 0 }) {
            peerMac = sourceMac
            peerAddress = sourceIp
        }

        // Solicitations for our own address are answered here and never reach the IP layer; the
        // advertisement goes back to the sender's MAC and IPv6 source.
        if (packet.isNeighborSolicitationForLocalAddress()) {
            return EthernetBridgeResult(
                immediateReply = neighborAdvertisement(
                    destinationMac = sourceMac,
                    destinationIp = sourceIp
                )
            )
        }

        // The destination is bytes 24..39; only the local unicast address and mDNS traffic are
        // passed on, and everything else is dropped.
        val destinationIp = packet.copyOfRange(24, 40)
        return if (destinationIp.contentEquals(localAddressBytes) || destinationIp.isMdnsMulticast(packet)) {
            EthernetBridgeResult(ipPacket = packet)
        } else {
            EthernetBridgeResult()
        }
    }

    /**
     * Returns null for non-IPv6 input, for unicast before any peer MAC is known, and for unicast
     * to an address other than the learned peer; multicast (first byte 0xFF) gets a mapped MAC and
     * is never filtered.
     */
    fun wrapOutbound(ipPacket: ByteArray): ByteArray? {
        if (ipPacket.size < IPV6_HEADER_SIZE || (ipPacket[0].toInt() ushr 4) != 6) return null
        val destinationIp = ipPacket.copyOfRange(24, 40)
        val destinationMac = when {
            // Multicast destinations map directly, e.g. ff02::fb gives 33:33:00:00:00:fb.
            destinationIp[0] == 0xFF.toByte() -> ipv6MulticastMac(destinationIp)
            else -> peerMac ?: return null
        }

        val ethernetHeader = ByteArray(ETHERNET_HEADER_SIZE)
        destinationMac.copyInto(ethernetHeader, destinationOffset = 0)
        identity.localMac.copyInto(ethernetHeader, destinationOffset = 6)
        ethernetHeader[12] = 0x86.toByte()
        ethernetHeader[13] = 0xDD.toByte()

        // Reads peerAddress once into a local, so the null check and the comparison see the same
        // value.
        val peer = peerAddress
        if (peer != null && !destinationIp.contentEquals(peer) && destinationIp[0] != 0xFF.toByte()) {
            return null
        }

        return ethernetHeader + ipPacket
    }

    /**
     * The order is fixed: duplicate address probe, router solicitation, then the unsolicited
     * advertisement; each call builds new frames.
     */
    fun startupFrames(): List<ByteArray> {
        return listOf(
            duplicateAddressDetection(),
            routerSolicitation(),
            unsolicitedNeighborAdvertisement()
        )
    }

    /**
     * Probe for address conflicts. The source is the unspecified address, the destination is the
     * solicited-node group of the local address, and the 24-byte ICMPv6 body is the 8-byte header
     * plus the 16-byte target.
     */
    private fun duplicateAddressDetection(): ByteArray {
        val destination = solicitedNodeMulticast(localAddressBytes)
        val icmp = ByteArray(24)
        icmp[0] = 0x87.toByte() // Neighbor Solicitation
        localAddressBytes.copyInto(icmp, destinationOffset = 8)
        writeChecksum(icmp, source = UNSPECIFIED_IPV6, destination)
        return ethernetIpv6Frame(
            destinationMac = ipv6MulticastMac(destination),
            sourceAddress = UNSPECIFIED_IPV6,
            destinationAddress = destination,
            payload = icmp
        )
    }

    /**
     * 16 bytes: an 8-byte ICMPv6 header followed by an 8-byte source link-layer option (type 1,
     * length one 8-byte unit, 6-byte MAC).
     */
    private fun routerSolicitation(): ByteArray {
        val icmp = ByteArray(16)
        icmp[0] = 0x85.toByte() // Router Solicitation
        icmp[8] = 0x01 // Source link-layer address option
        icmp[9] = 0x01
        identity.localMac.copyInto(icmp, destinationOffset = 10)
        writeChecksum(icmp, source = localAddressBytes, destination = ALL_ROUTERS_IPV6)
        return ethernetIpv6Frame(
            destinationMac = ipv6MulticastMac(ALL_ROUTERS_IPV6),
            sourceAddress = localAddressBytes,
            destinationAddress = ALL_ROUTERS_IPV6,
            payload = icmp
        )
    }

    /**
     * Announces the local MAC for the local address to all nodes; only the Override flag is set
     * because it answers no solicitation.
     */
    private fun unsolicitedNeighborAdvertisement(): ByteArray {
        val icmp = ByteArray(32)
        icmp[0] = 0x88.toByte() // Neighbor Advertisement
        icmp[4] = 0x20 // Override flag
        localAddressBytes.copyInto(icmp, destinationOffset = 8)
        icmp[24] = 0x02 // Target link-layer address option
        icmp[25] = 0x01
        identity.localMac.copyInto(icmp, destinationOffset = 26)
        writeChecksum(icmp, source = localAddressBytes, destination = ALL_NODES_IPV6)
        return ethernetIpv6Frame(
            destinationMac = ipv6MulticastMac(ALL_NODES_IPV6),
            sourceAddress = localAddressBytes,
            destinationAddress = ALL_NODES_IPV6,
            payload = icmp
        )
    }

    /**
     * Must run after every other payload byte is written, since the sum covers the whole payload;
     * bytes 2..3 are still zero when summed, so they don't skew the result.
     */
    private fun writeChecksum(payload: ByteArray, source: ByteArray, destination: ByteArray) {
        val checksum = icmpv6Checksum(source, destination, payload)
        payload[2] = (checksum ushr 8).toByte()
        payload[3] = checksum.toByte()
    }

    private fun ethernetIpv6Frame(
        destinationMac: ByteArray,
        sourceAddress: ByteArray,
        destinationAddress: ByteArray,
        payload: ByteArray
    ): ByteArray {
        // Fixed IPv6 header: version 6 in the top nibble, payload length in bytes 4..5, next
        // header ICMPv6, and hop limit 255, which neighbor discovery receivers require.
        val ipv6 = ByteArray(IPV6_HEADER_SIZE + payload.size)
        ipv6[0] = 0x60
        ipv6[4] = (payload.size ushr 8).toByte()
        ipv6[5] = payload.size.toByte()
        ipv6[6] = NEXT_HEADER_ICMPV6.toByte()
        ipv6[7] = 0xFF.toByte()
        sourceAddress.copyInto(ipv6, destinationOffset = 8)
        destinationAddress.copyInto(ipv6, destinationOffset = 24)
        payload.copyInto(ipv6, destinationOffset = IPV6_HEADER_SIZE)

        val ethernetHeader = ByteArray(ETHERNET_HEADER_SIZE)
        destinationMac.copyInto(ethernetHeader, destinationOffset = 0)
        identity.localMac.copyInto(ethernetHeader, destinationOffset = 6)
        ethernetHeader[12] = 0x86.toByte()
        ethernetHeader[13] = 0xDD.toByte()
        return ethernetHeader + ipv6
    }

    /**
     * Maps an IPv6 multicast address to its Ethernet group address: 33:33 followed by the
     * address's last four bytes.
     */
    private fun ipv6MulticastMac(address: ByteArray): ByteArray {
        return byteArrayOf(
            0x33,
            0x33,
            address[12],
            address[13],
            address[14],
            address[15]
        )
    }

    /**
     * Builds ff02::1:ff plus the target's last three bytes; e.g. a target ending 12:34:56 gives
     * ff02::1:ff12:3456.
     */
    private fun solicitedNodeMulticast(target: ByteArray): ByteArray {
        return byteArrayOf(
            0xFF.toByte(),
            0x02,
            0,
            0,
            0,
            0,
            0,
            0,
            0,
            0,
            0,
            0x01,
            0xFF.toByte(),
            target[13],
            target[14],
            target[15]
        )
    }

    /**
     * Requires next header ICMPv6 and at least 64 bytes (40 IPv6 plus 24 for the ICMPv6 header and
     * target); extension headers are not walked.
     */
    private fun ByteArray.isNeighborSolicitationForLocalAddress(): Boolean {
        if ((get(6).toInt() and 0xFF) != NEXT_HEADER_ICMPV6) return false
        if (size < 64) return false

        val icmpOffset = IPV6_HEADER_SIZE
        if ((get(icmpOffset).toInt() and 0xFF) != ICMPV6_NEIGHBOR_SOLICITATION) return false
        val target = copyOfRange(icmpOffset + 8, icmpOffset + 24)
        return target.contentEquals(localAddressBytes)
    }

    /**
     * The receiver is the destination address. It matches only ff02::fb carrying UDP right after
     * the IPv6 header with destination port 5353, read at byte 42.
     */
    private fun ByteArray.isMdnsMulticast(packet: ByteArray): Boolean {
        if (!contentEquals(MDNS_IPV6_MULTICAST)) return false
        if ((packet[6].toInt() and 0xFF) != NEXT_HEADER_UDP || packet.size < IPV6_HEADER_SIZE + UDP_HEADER_SIZE) return false
        val destinationPort = packet.readU16(IPV6_HEADER_SIZE + 2)
        return destinationPort == MDNS_PORT
    }

    /**
     * Reply to a solicitation: flags byte 0x60 sets Solicited and Override, and the packet goes
     * unicast to the soliciting node's IP and MAC. It builds the frame inline with the same layout
     * as ethernetIpv6Frame.
     */
    private fun neighborAdvertisement(destinationMac: ByteArray, destinationIp: ByteArray): ByteArray {
        val icmp = ByteArray(32)
        icmp[0] = 0x88.toByte() // Neighbor Advertisement
        icmp[4] = 0x60 // Solicited + Override flags
        localAddressBytes.copyInto(icmp, destinationOffset = 8)
        icmp[24] = 0x02 // Target link-layer address option
        icmp[25] = 0x01
        identity.localMac.copyInto(icmp, destinationOffset = 26)

        val checksum = icmpv6Checksum(localAddressBytes, destinationIp, icmp)
        icmp[2] = (checksum ushr 8).toByte()
        icmp[3] = checksum.toByte()

        val ipv6 = ByteArray(IPV6_HEADER_SIZE + icmp.size)
        ipv6[0] = 0x60
        ipv6[4] = (icmp.size ushr 8).toByte()
        ipv6[5] = icmp.size.toByte()
        ipv6[6] = NEXT_HEADER_ICMPV6.toByte()
        ipv6[7] = 0xFF.toByte()
        localAddressBytes.copyInto(ipv6, destinationOffset = 8)
        destinationIp.copyInto(ipv6, destinationOffset = 24)
        icmp.copyInto(ipv6, destinationOffset = IPV6_HEADER_SIZE)

        val ethernetHeader = ByteArray(ETHERNET_HEADER_SIZE)
        destinationMac.copyInto(ethernetHeader, destinationOffset = 0)
        identity.localMac.copyInto(ethernetHeader, destinationOffset = 6)
        ethernetHeader[12] = 0x86.toByte()
        ethernetHeader[13] = 0xDD.toByte()
        return ethernetHeader + ipv6
    }

    /**
     * ICMPv6 checksum over a 40-byte pseudo-header followed by the payload. The pseudo-header
     * holds the source, the destination, a 32-bit length, and three zeros plus next header 58. The
     * payload gets one zero pad byte when its length is odd, and everything is summed as
     * big-endian 16-bit words.
     */
    private fun icmpv6Checksum(source: ByteArray, destination: ByteArray, payload: ByteArray): Int {
        val pseudo = ByteBuffer.allocate(payload.size + 40 + (payload.size and 1)).order(ByteOrder.BIG_ENDIAN)
        pseudo.put(source)
        pseudo.put(destination)
        pseudo.putInt(payload.size)
        pseudo.put(byteArrayOf(0, 0, 0, NEXT_HEADER_ICMPV6.toByte()))
        pseudo.put(payload)
        val bytes = pseudo.array()
        var sum = 0L
        var index = 0
        while (index + 1 < bytes.size) {
            sum += ((bytes[index].toInt() and 0xFF) shl 8) or (bytes[index + 1].toInt() and 0xFF)
            // Folds carries back in after each word so the sum stays within 16 bits; e.g. 0x1FFFE
            // becomes 0xFFFE + 0x1 = 0xFFFF.
            while (sum > 0xFFFF) sum = (sum and 0xFFFF) + (sum ushr 16)
            index += 2
        }
        // Takes the one's complement of the folded sum, kept to 16 bits.
        return (sum.inv() and 0xFFFF).toInt()
    }

    /**
     * Big-endian unsigned 16-bit read; the caller must ensure offset + 1 is in range.
     */
    private fun ByteArray.readU16(offset: Int): Int {
        return ((this[offset].toInt() and 0xFF) shl 8) or (this[offset + 1].toInt() and 0xFF)
    }

    companion object {
        private const val ETHERNET_HEADER_SIZE = 14
        private const val ETHER_TYPE_IPV6 = 0x86DD
        private const val IPV6_HEADER_SIZE = 40
        private const val ICMPV6_NEIGHBOR_SOLICITATION = 135
        private const val ICMPV6_ROUTER_SOLICITATION = 133
        private const val ICMPV6_NEIGHBOR_ADVERTISEMENT = 136
        private const val NEXT_HEADER_ICMPV6 = 58
        private const val NEXT_HEADER_UDP = 17
        private const val UDP_HEADER_SIZE = 8
        private const val MDNS_PORT = 5353
        /**
         * The all-zero address, used as the source of the duplicate address probe.
         */
        private val UNSPECIFIED_IPV6 = ByteArray(16)
        private val ALL_NODES_IPV6 = byteArrayOf(
            0xFF.toByte(), 0x02, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0x01
        )
        private val ALL_ROUTERS_IPV6 = byteArrayOf(
            0xFF.toByte(), 0x02, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0x02
        )
        private val MDNS_IPV6_MULTICAST = byteArrayOf(
            0xFF.toByte(), 0x02, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0xFB.toByte()
        )
    }
}
