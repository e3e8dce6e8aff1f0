/*
 * Decides when the deferred AAC path applies and tracks its playback state: starting runs its
 * callback at most once, and only while writes are open, and stopping closes writes for good. Both
 * take one lock, so the start and stop callbacks never overlap.
 */
package com.evtavan.headunitrevived.decoder

fun shouldUseDeferredAacLifecycle(
    isAac: Boolean,
    deferPlayUntilFirstPcm: Boolean,
    usesMixer: Boolean
): Boolean = isAac && deferPlayUntilFirstPcm && !usesMixer

/**
 * Coordinates writes with starting and stopping playback; once stopped, no further writes are accepted.
 */
class DeferredAacPlaybackLifecycle {
    private val lock = Any()
    private var playbackStarted = false

    /**
     * Volatile so canWrite can read this flag without taking the lock.
     */
    @Volatile
    private var acceptingWrites = true

    fun canWrite(): Boolean = acceptingWrites

    fun startIfActive(startPlayback: () -> Unit): Boolean {
        synchronized(lock) {
            if (!acceptingWrites || playbackStarted) return false
            startPlayback()
            playbackStarted = true
            return true
        }
    }

    fun stop(stopPlaybackImmediately: () -> Unit): Boolean {
        synchronized(lock) {
            if (!acceptingWrites) return false
            acceptingWrites = false
            stopPlaybackImmediately()
            return true
        }
    }
}
