/*
 * Holds the state of the current phone session and relays events between the side that receives
 * them and the side that sends requests. Incoming events (phoneConnected, video, audio, ended)
 * update the volatile flags and then go to the one registered Listener. Outgoing requests (touch,
 * requestKeyFrame, disconnect) go to whichever sink lambda is registered at the time. Listener and
 * sinks can be swapped or cleared from any thread, and a call made while nothing is registered is
 * dropped.
 */
package com.evtavan.headunitrevived.carplay.adapter

import java.util.concurrent.atomic.AtomicReference

/** Callback + input sinks for the CarPlay video bridge. */
object CarlinkitMediaBus {
    /** One input event: coordinates, action code and pointer id. */
    data class Touch(val x: Float, val y: Float, val action: Int, val pointerId: Int = 0)

    /**
     * Every callback has an empty default body, so an implementation overrides only the events it
     * handles.
     */
    interface Listener {
        /** Receives a video frame slice of [data] from [offset] with [length] bytes. */
        fun onVideoFrame(
            data: ByteArray,
            offset: Int,
            length: Int,
            width: Int,
            height: Int,
        ) {
        }

        /** Receives an audio frame slice of [data] from [offset] with [length] bytes. */
        fun onAudioFrame(decodeType: Int, audioType: Int, data: ByteArray, offset: Int, length: Int) {}
        fun onPhoneConnected(phoneType: Int, wireless: Boolean) {}
        fun onSessionEnded() {}
    }

    /**
     * Keeps the last reported type after ended(), which resets only the connected and wireless
     * flags.
     */
    @Volatile var phoneType: Int = CarlinkitProtocol.PHONE_CARPLAY
        private set

    @Volatile
    var isPhoneConnected: Boolean = false
        private set
    @Volatile
    var isWireless: Boolean = false
        private set
    /**
     * Only adapterSessionStarted and adapterSessionEnded change this flag; it does not follow
     * isPhoneConnected.
     */
    @Volatile
    var isAdapterSessionActive: Boolean = false
        private set
    @Volatile
    var isAutoOpenSuppressed: Boolean = false
        private set

    /**
     * Only one listener is held, so assigning a new one replaces the previous one.
     */
    private val listenerRef = AtomicReference<Listener?>(null)
    private val touchSinkRef = AtomicReference<((Touch) -> Unit)?>(null)
    private val keyFrameSinkRef = AtomicReference<(() -> Unit)?>(null)
    private val disconnectSinkRef = AtomicReference<(() -> Unit)?>(null)

    var listener: Listener?
        get() = listenerRef.get()
        set(value) = listenerRef.set(value)

    /** Handler that receives touches passed to [touch]. */
    var touchSink: ((Touch) -> Unit)?
        get() = touchSinkRef.get()
        set(value) = touchSinkRef.set(value)

    /** Handler invoked by [requestKeyFrame]. */
    var keyFrameSink: (() -> Unit)?
        get() = keyFrameSinkRef.get()
        set(value) = keyFrameSinkRef.set(value)

    /** Handler invoked by [disconnect]. */
    var disconnectSink: (() -> Unit)?
        get() = disconnectSinkRef.get()
        set(value) = disconnectSinkRef.set(value)

    /**
     * The flags are written before the listener runs, so a listener that reads isPhoneConnected or
     * isWireless inside onPhoneConnected sees the new values.
     */
    fun phoneConnected(
        phoneType: Int,
        wireless: Boolean,
    ) {
        this.phoneType = phoneType
        this.isWireless = wireless
        this.isPhoneConnected = true
        listener?.onPhoneConnected(phoneType, wireless)
    }

    /**
     * The safe call reads the listener once, so clearing it on another thread does not cause a
     * null failure here; with no listener the frame is dropped and the result is null.
     */
    fun video(
        data: ByteArray,
        offset: Int,
        length: Int,
        width: Int,
        height: Int,
    ) = listener?.onVideoFrame(data, offset, length, width, height)

    fun audio(decodeType: Int, audioType: Int, data: ByteArray, offset: Int, length: Int) =
        listener?.onAudioFrame(decodeType, audioType, data, offset, length)

    fun requestKeyFrame() = keyFrameSink?.invoke()

    fun disconnect() = disconnectSink?.invoke()

    fun suppressAutoOpen() {
        isAutoOpenSuppressed = true
    }

    fun resumeAutoOpen() {
        isAutoOpenSuppressed = false
    }

    fun adapterSessionStarted() {
        isAdapterSessionActive = true
    }

    fun adapterSessionEnded() {
        isAdapterSessionActive = false
    }

    /**
     * The flags are cleared before onSessionEnded runs, so the listener sees the disconnected
     * state.
     */
    fun ended() {
        isPhoneConnected = false
        isWireless = false
        listener?.onSessionEnded()
    }

    fun touch(touch: Touch) = touchSink?.invoke(touch)
}
