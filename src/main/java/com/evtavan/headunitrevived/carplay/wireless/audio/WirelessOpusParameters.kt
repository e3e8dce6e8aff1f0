/*
 * Validates the Opus voice format: mono audio at 16, 24 or 48 kHz, with packets of 2.5, 5, 10, 20,
 * 40 or 60 ms of samples.
 */
package com.evtavan.headunitrevived.carplay.wireless.audio

object WirelessOpusParameters {
    const val MAX_PACKET_BYTES = 4000

    fun requireFormat(sampleRate: Int, channels: Int) {
        require(sampleRate == 16_000 || sampleRate == 24_000 || sampleRate == 48_000) {
            "Wireless Opus voice requires 16000, 24000 or 48000 Hz"
        }
        require(channels == 1) { "Wireless Opus voice requires mono audio" }
    }

    fun validFrameSize(sampleRate: Int, frames: Int): Boolean =
        (sampleRate == 16_000 || sampleRate == 24_000 || sampleRate == 48_000) &&
        (frames == sampleRate / 400 ||
            frames == sampleRate / 200 ||
            frames == sampleRate / 100 ||
            frames == sampleRate / 50 ||
            frames == sampleRate / 25 ||
            frames == sampleRate * 3 / 50)
}
