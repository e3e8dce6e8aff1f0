package com.evtavan.headunitrevived.carplay.airplay

/** The payload types of the screen stream's 128-byte header. */
internal object CarPlayScreenOpcode {
    const val VIDEO_FRAME = 0
    const val VIDEO_CONFIG = 1
    const val KEEP_ALIVE = 2
    const val IGNORE = 4
    const val KEEP_ALIVE_WITH_BODY = 5
}
