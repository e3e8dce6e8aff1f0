/*
 * Pairs one format flag bit with its sample rate, channel count and codec.
 */
package com.evtavan.headunitrevived.carplay

data class CarPlayAudioProfile(
    val flag: Long,
    val sampleRate: Int,
    val channels: Int,
    val codec: CarPlayAudioCodec
)
