package com.evtavan.headunitrevived.carplay.audio

/** Immutable stream identity; a close plus reopen of the same type is a new stream. */
data class CarPlayAudioStreamInfo(
    val generation: Long,
    val type: Int,
    val role: CarPlayAudioRole,
    val deferPlayUntilFirstPcm: Boolean
)
