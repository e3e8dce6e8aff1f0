/*
 * Holds one RTP audio packet's sequence number, timestamp and payload bytes.
 */
package com.evtavan.headunitrevived.carplay.airplay

data class CarPlayRtpAudioFrame(
    val sequence: Int,
    val timestamp: Long,
    val payload: ByteArray
)
