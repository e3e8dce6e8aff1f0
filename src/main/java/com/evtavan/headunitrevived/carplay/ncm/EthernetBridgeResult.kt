/*
 * Pairs an optional IP packet with an optional immediate reply, both raw bytes.
 */
package com.evtavan.headunitrevived.carplay.ncm

data class EthernetBridgeResult(
    val ipPacket: ByteArray? = null,
    val immediateReply: ByteArray? = null
)
