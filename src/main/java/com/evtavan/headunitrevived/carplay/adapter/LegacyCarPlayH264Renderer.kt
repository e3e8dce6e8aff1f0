/*
 * Adapts the decoder's API to the renderer interface. It owns one decoder instance and forwards
 * every call and callback to it, keeping no state of its own.
 */
package com.evtavan.headunitrevived.carplay.adapter

import android.view.Surface

/**
 * Exposes [CarlinkitH264Decoder] through the [CarPlayH264Renderer] interface.
 */
internal class LegacyCarPlayH264Renderer : CarPlayH264Renderer {
    private val decoder = CarlinkitH264Decoder()

    /**
     * The callbacks are stored only in the decoder, so a value set here is exactly what the
     * decoder invokes.
     */
    override var onFirstFrame: (() -> Unit)?
        get() = decoder.onFirstFrame
        set(value) { decoder.onFirstFrame = value }

    override var onKeyframeNeeded: (() -> Unit)?
        get() = decoder.onKeyframeNeeded
        set(value) { decoder.onKeyframeNeeded = value }

    override fun setSurface(newSurface: Surface?) = decoder.setSurface(newSurface)

    override fun decode(
        data: ByteArray,
        offset: Int,
        length: Int,
        width: Int,
        height: Int,
        presentationTimeUs: Long,
        receivedTimeUs: Long
    ) = decoder.decode(data, offset, length, width, height, presentationTimeUs)

    override fun stop(reason: String) = decoder.stop(reason)
}
