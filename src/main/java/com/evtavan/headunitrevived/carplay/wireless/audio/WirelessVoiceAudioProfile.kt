/*
 * Holds a voice audio format as a flag, sample rate, channel count and PCM format value.
 */
package com.evtavan.headunitrevived.carplay.wireless.audio

data class WirelessVoiceAudioProfile(
    val flag: Long,
    val sampleRate: Int,
    val channels: Int,
    val pcmFormat: Long
)
