/*
 * Tracks a one-way NEW, ACTIVE, CLOSED state under one lock, so start, publishing and close never
 * overlap. An action runs only when its state check passes.
 */
package com.evtavan.headunitrevived.carplay.wireless.audio

internal class WirelessVoiceLifecycle {
    private enum class State { NEW, ACTIVE, CLOSED }

    private val lock = Any()
    private var state = State.NEW
    private var started = false

    val hasStarted: Boolean
        get() = synchronized(lock) { started }

    fun startOnce(action: () -> Unit): Boolean = synchronized(lock) {
        if (state != State.NEW) return false
        started = true
        state = State.ACTIVE
        action()
        true
    }

    fun publishIfActive(action: () -> Unit): Boolean = synchronized(lock) {
        if (state != State.ACTIVE) return false
        action()
        true
    }

    /**
     * This also works from NEW, so a later startOnce returns false.
     */
    fun beginClose(): Boolean = synchronized(lock) {
        if (state == State.CLOSED) return false
        state = State.CLOSED
        true
    }
}
