/*
 * Forwards H.264 decode, surface and callback calls to whichever renderer currently owns
 * projection video, as reported by the lease registry, and falls back to a renderer from the
 * legacy factory when there is no eligible owner. Each setSurface or decode first re-runs the
 * selection under the lock, stops the old renderer if the owner identity changed, and replays the
 * stored callbacks and surface onto the new one. The actual decode call happens outside the lock.
 * Once stop is called, every later call returns early.
 */
package com.evtavan.headunitrevived.carplay.adapter

import android.view.Surface

internal class RoutingCarPlayH264Renderer(
    private val registry: VideoRendererLeaseRegistry<CarPlayH264Renderer>,
    private val legacyFactory: () -> CarPlayH264Renderer
) : CarPlayH264Renderer {
    private val lock = Any()
    private val legacyIdentity = Any()
    /**
     * Written only inside the lock, but read without it by the checks after the lock is released.
     */
    @Volatile private var renderer: CarPlayH264Renderer? = null
    /**
     * Compared by reference: the registry selection's identity, or legacyIdentity when there is no
     * owner.
     */
    private var identity: Any? = null
    private var surface: Surface? = null
    @Volatile private var stopped = false

    override var onFirstFrame: (() -> Unit)? = null
        set(value) {
            synchronized(lock) { 
                field = value
                renderer?.onFirstFrame = value
            }
        }

    override var onKeyframeNeeded: (() -> Unit)? = null
        set(value) {
            synchronized(lock) {
                field = value
                renderer?.onKeyframeNeeded = value
            }
        }

    /**
     * Must be called while holding lock.
     */
    private fun selectLocked(): CarPlayH264Renderer {
        val selection = registry.selection()
        val newIdentity = selection?.identity ?: legacyIdentity
        if (renderer == null || identity !== newIdentity) {
            renderer?.stop("projection video owner changed")
            val selected = if (selection != null) {
                // The owner's renderer stays valid only while this router is not stopped and the
                // lease is still current.
                selection.create { !stopped && selection.isCurrent() }
            } else {
                // Wrapped so that stopping the legacy renderer happens once and calls after that
                // are ignored.
                TerminalCarPlayH264Renderer(legacyFactory())
            }
            identity = newIdentity
            renderer = selected
            selected.onFirstFrame = onFirstFrame
            selected.onKeyframeNeeded = onKeyframeNeeded
            selected.setSurface(surface)
        }
        return checkNotNull(renderer)
    }

    override fun setSurface(newSurface: Surface?) {
        val selected = synchronized(lock) {
            if (stopped) return
            surface = newSurface
            selectLocked()
        }
        // Another thread may have replaced the renderer after the lock was released, so frames go
        // only to the renderer that is still selected.
        if (!stopped && renderer === selected) {
            selected.setSurface(newSurface)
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
        val selected = synchronized(lock) { 
            if (stopped) return
            selectLocked() 
        }
        if (!stopped && renderer === selected) {
            selected.decode(data, offset, length, width, height, presentationTimeUs, receivedTimeUs)
        }
    }

    override fun stop(reason: String) {
        // Set before taking the lock so calls that are already running see it and skip forwarding.
        stopped = true
        val current = synchronized(lock) { renderer }
        current?.stop(reason)
    }
}
