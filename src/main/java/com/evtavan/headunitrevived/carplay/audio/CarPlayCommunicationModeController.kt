package com.evtavan.headunitrevived.carplay.audio

import android.media.AudioManager
import java.io.Closeable
import java.util.concurrent.atomic.AtomicBoolean

/**
 * Puts the audio system in communication mode while any CarPlay telephony stream holds a lease. The
 * mode that was set before comes back with the last lease, unless someone else changed the mode
 * meanwhile. Every step is recorded.
 */
class CarPlayCommunicationModeController(
    private val readCurrentMode: () -> Int,
    private val setMode: (Int) -> Unit,
    private val record: (Event) -> Unit
) {
    data class Event(
        val type: Int,
        val operation: String,
        val requestedMode: Int?,
        val effectiveMode: Int?,
        val activeLeases: Int,
        val mayOwnRequest: Boolean,
        val errorType: String?
    )

    private var leases = 0
    private var previousMode = AudioManager.MODE_NORMAL
    private var ownsRequest = false

    fun acquire(type: Int): Closeable = synchronized(this) {
        leases++
        var requested: Int? = null
        val error = runCatching {
            if (leases == 1) {
                previousMode = readCurrentMode()
                ownsRequest = previousMode != AudioManager.MODE_IN_COMMUNICATION
                if (ownsRequest) {
                    requested = AudioManager.MODE_IN_COMMUNICATION
                    setMode(AudioManager.MODE_IN_COMMUNICATION)
                }
            }
        }.exceptionOrNull()
        record(Event(type, "acquire", requested, runCatching(readCurrentMode).getOrNull(), leases, ownsRequest, error?.javaClass?.simpleName))
        val released = AtomicBoolean(false)
        Closeable { if (released.compareAndSet(false, true)) release(type) }
    }

    private fun release(type: Int) = synchronized(this) {
        leases--
        var requested: Int? = null
        val error = runCatching {
            if (leases == 0 && ownsRequest) {
                ownsRequest = false
                if (readCurrentMode() == AudioManager.MODE_IN_COMMUNICATION) {
                    requested = previousMode
                    setMode(previousMode)
                }
            }
        }.exceptionOrNull()
        record(Event(type, "release", requested, runCatching(readCurrentMode).getOrNull(), leases, ownsRequest, error?.javaClass?.simpleName))
    }
}
