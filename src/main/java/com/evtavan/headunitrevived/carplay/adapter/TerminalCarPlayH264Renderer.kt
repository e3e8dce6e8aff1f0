/*
 * Wraps a renderer so that it can be stopped only once, and afterwards ignores every surface,
 * decode and callback change. All delegate calls run under one lock, so a stop waits for a decode
 * that is already in progress.
 */
package com.evtavan.headunitrevived.carplay.adapter

import android.view.Surface

import java.util.concurrent.atomic.AtomicBoolean

internal class TerminalCarPlayH264Renderer(
    private val delegate: CarPlayH264Renderer
) : CarPlayH264Renderer {
    private val lock = Any()
    /**
     * Checked under lock on every call; once true, it stays true.
     */
    private val closed = AtomicBoolean(false)

    override var onFirstFrame: (() -> Unit)?
        get() = synchronized(lock) { delegate.onFirstFrame }
        set(value) {
            synchronized(lock) {
                if (!closed.get()) delegate.onFirstFrame = value
            }
        }

    override var onKeyframeNeeded: (() -> Unit)?
        get() = synchronized(lock) { delegate.onKeyframeNeeded }
        set(value) {
            synchronized(lock) {
                if (!closed.get()) delegate.onKeyframeNeeded = value
            }
        }

    override fun setSurface(newSurface: Surface?) {
        synchronized(lock) {
            if (!closed.get()) delegate.setSurface(newSurface)
        }
    }

    override fun decode(
        data: ByteArray,
        offset: Int,
        length: Int,
        width: Int,
        height: Int,
        presentationTimeUs: Long,
        receivedTimeUs: Long
    ) {
        synchronized(lock) {
            if (!closed.get()) delegate.decode(data, offset, length, width, height, presentationTimeUs, receivedTimeUs)
        }
    }

    override fun stop(reason: String) {
        // Only the first stop call passes; later ones return without touching the delegate.
        if (!closed.compareAndSet(false, true)) return
        synchronized(lock) {
            delegate.stop(reason)
        }
    }
}
