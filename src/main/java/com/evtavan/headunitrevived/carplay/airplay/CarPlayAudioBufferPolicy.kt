/*
 * Carries resolved buffer settings: packet counts, millisecond waits, and whether output start is
 * deferred.
 */
package com.evtavan.headunitrevived.carplay.airplay

internal data class CarPlayAudioBufferPolicy(
    val capacityPackets: Int,
    val startupPackets: Int,
    val startupWaitMs: Long,
    val gapWaitMs: Long,
    val pacerLatencyMs: Long,
    val deferOutputStart: Boolean
)
