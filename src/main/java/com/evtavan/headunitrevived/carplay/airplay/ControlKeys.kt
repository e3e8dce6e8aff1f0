package com.evtavan.headunitrevived.carplay.airplay

/** Direction-specific keys for the control stream. */
internal data class ControlKeys(
    val readKey: ByteArray,
    val writeKey: ByteArray
)
