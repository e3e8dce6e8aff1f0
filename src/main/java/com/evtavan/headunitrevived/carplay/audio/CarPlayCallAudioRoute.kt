/*
 * Gives CarPlay telephony streams a closeable lease on the communication audio mode, and hands
 * every other stream, or any failed attempt, a shared no-op. The controller is built lazily around
 * AudioManager's mode getter and setter, then cached. Its events are logged through logEvent.
 */
package com.evtavan.headunitrevived.carplay.audio

import android.content.Context
import android.media.AudioManager
import com.evtavan.headunitrevived.utils.AppLog
import java.io.Closeable

/** Acquires the communication audio mode for CarPlay telephony streams. */
object CarPlayCallAudioRoute {
    /**
     * Callers can close whatever acquire returns, even when no mode change was made.
     */
    private val noOp = Closeable {}

    /**
     * Volatile lets the unlocked fast path in getController see a controller published inside the
     * synchronized block.
     */
    @Volatile private var controller: CarPlayCommunicationModeController? = null

    fun acquire(context: Context, type: Int, audioType: String): Closeable {
        // fromAudioType trims and ignores case, so " Telephony " qualifies; any other text maps to
        // MEDIA.
        if (CarPlayAudioRole.fromAudioType(audioType) != CarPlayAudioRole.TELEPHONY) {
            return noOp
        }
        return try {
            getController(context)?.acquire(type) ?: noOp
        } catch (error: Exception) {
            AppLog.w(
                "CarPlay call-audio trial unavailable: type=$type " +
                    "error=${error.javaClass.simpleName}"
            )
            noOp
        }
    }

    private fun getController(context: Context): CarPlayCommunicationModeController? {
        controller?.let { return it }
        // Double-checked creation: if the service is not an AudioManager, nothing is cached and
        // the next call retries.
        return synchronized(this) {
            controller ?: run {
                val manager = context.applicationContext.getSystemService(Context.AUDIO_SERVICE)
                    as? AudioManager
                manager?.let {
                    CarPlayCommunicationModeController(
                        readCurrentMode = { it.mode },
                        setMode = { mode -> it.mode = mode },
                        record = ::logEvent
                    )
                }?.also { controller = it }
            }
        }
    }

    private fun logEvent(event: CarPlayCommunicationModeController.Event) {
        val effective = event.effectiveMode ?: "unavailable"
        val message =
            "CarPlay call-audio trial: type=${event.type} operation=${event.operation} " +
                "requestedMode=${event.requestedMode ?: "unchanged"} " +
                "effectiveMode=$effective leases=${event.activeLeases} " +
                "ownRequest=${event.mayOwnRequest}" +
                event.errorType?.let { " error=$it" }.orEmpty()
        // Events carrying an error type log as warnings; all others log as info.
        if (event.errorType != null) AppLog.w(message) else AppLog.i(message)
    }
}
