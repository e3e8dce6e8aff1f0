/*
 * Declares the contract for an H.264 video renderer: a target surface, decode calls carrying one
 * buffer slice with stream dimensions and microsecond timestamps, stop with a reason, and
 * callbacks for the first frame and for keyframe requests.
 */
package com.evtavan.headunitrevived.carplay.adapter

import android.view.Surface

interface CarPlayH264Renderer {
    var onFirstFrame: (() -> Unit)?
    var onKeyframeNeeded: (() -> Unit)?

    fun setSurface(newSurface: Surface?)
    fun decode(
        data: ByteArray,
        offset: Int,
        length: Int,
        width: Int,
        height: Int,
        presentationTimeUs: Long = System.nanoTime() / 1000L,
        receivedTimeUs: Long = 0L
    )
    fun stop(reason: String = "projection closed")
}
