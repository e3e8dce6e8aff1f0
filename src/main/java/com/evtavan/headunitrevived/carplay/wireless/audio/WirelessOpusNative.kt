/*
 * Declares the JNI entry points for Opus encoding and decoding and loads the native library when
 * the object is first used; each handle is an opaque Long that is passed back to the matching
 * calls.
 */
package com.evtavan.headunitrevived.carplay.wireless.audio

object WirelessOpusNative {
    init {
        System.loadLibrary("tm_wireless_opus")
    }

    external fun createEncoder(
        sampleRate: Int,
        channels: Int,
        framesPerPacket: Int,
        bitrate: Int
    ): Long

    external fun encode(handle: Long, pcmLittleEndian: ByteArray): ByteArray
    external fun closeEncoder(handle: Long)
    external fun createDecoder(sampleRate: Int, channels: Int): Long
    external fun decode(handle: Long, accessUnit: ByteArray): ByteArray
    external fun closeDecoder(handle: Long)
}
