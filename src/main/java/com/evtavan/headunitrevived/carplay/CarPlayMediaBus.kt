/*
 * Holds one process-wide CarPlay state and fans transport events out to a single registered
 * Listener. The transport calls the publish methods for video, audio and session events; these
 * update the volatile snapshot fields, then call the listener. Audio streams go through a private
 * registry that shares the listener. One-shot observers wait for the next frame or the first
 * rendered frame. Requesters set by the transport carry key-frame, refresh and media-key requests
 * back the other way.
 */
package com.evtavan.headunitrevived.carplay

import com.evtavan.headunitrevived.carplay.airplay.CarPlayMediaHid
import com.evtavan.headunitrevived.carplay.audio.CarPlayAudioStreamInfo
import com.evtavan.headunitrevived.carplay.audio.CarPlayAudioStreamRegistry
import java.io.Closeable
import java.util.concurrent.CopyOnWriteArraySet

/**
 * Process-local bus through which the CarPlay transport publishes video,
 * audio and session state to the host listener.
 */
object CarPlayMediaBus {
    enum class VideoCodec {
        H264,
        H265
    }

    data class VideoConfig(
        val codec: VideoCodec,
        val data: ByteArray,
        val width: Int,
        val height: Int,
        val respectTimestamps: Boolean,
        val latencyMs: Int
    )

    data class VideoFrame(
        val data: ByteArray,
        val presentationTimeUs: Long,
        val receivedTimeUs: Long,
        val sourceTimestamp: Long,
        val interesting: Boolean
    )

    /**
     * Every callback has an empty default, so a host overrides only the events it needs; audio
     * callbacks come from the registry's Listener, which this extends.
     */
    interface Listener : CarPlayAudioStreamRegistry.Listener {
        fun onVideoConfig(config: VideoConfig) {}
        fun onVideoFrame(frame: VideoFrame) {}
        fun onSessionActive() {}
        fun onSessionEnded() {}
        fun onDisplayGeometryChanged(width: Int, height: Int) {}
        fun onReachabilityProbeChanged(url: String?) {}
        /** Called when the host UI should be shown. */
        fun onHostUiRequested() {}
    }

    /**
     * Setting the field and attaching to the audio registry share the registry's lock, so the
     * listener that gets audio always matches this field.
     */
    @Volatile
    var listener: Listener? = null
        set(value) {
            synchronized(audioStreams) {
                field = value
                audioStreams.attach(value)
            }
        }

    /**
     * Clears only if the current listener is this exact instance, under the same lock, so an old
     * host cannot remove a newer host's listener.
     */
    fun detachListener(expected: Listener) {
        synchronized(audioStreams) {
            if (listener === expected) listener = null
        }
    }

    @Volatile
    var connectionActive: Boolean = false
        private set

    @Volatile
    var sessionActive: Boolean = false
        private set

    @Volatile
    var latestVideoConfig: VideoConfig? = null
        private set

    @Volatile
    var displayWidth: Int = 0

    @Volatile
    var displayHeight: Int = 0

    @Volatile
    var reachabilityProbeUrl: String? = null
        private set

    @Volatile
    var keyFrameRequester: (() -> Unit)? = null

    @Volatile
    var displayRefreshRequester: (() -> Unit)? = null

    @Volatile
    var mediaKeySender: ((Int, Boolean) -> Boolean)? = null

    @Volatile
    var projectionVisible: Boolean = false

    /**
     * Non-positive sizes are ignored, so 0 x 720 keeps the previous geometry and sends no
     * callback.
     */
    fun publishDisplayGeometry(width: Int, height: Int) {
        if (width <= 0 || height <= 0) return
        displayWidth = width
        displayHeight = height
        listener?.onDisplayGeometryChanged(width, height)
    }

    fun requestKeyFrame(): Unit? =
        keyFrameRequester?.invoke()

    fun requestDisplayRefresh(): Unit? =
        displayRefreshRequester?.invoke()

    fun supportsMediaKey(keyCode: Int): Boolean =
        CarPlayMediaHid.supportsAndroidKey(keyCode)

    /**
     * Returns false when no sender is registered.
     */
    fun sendMediaKey(keyCode: Int, pressed: Boolean): Boolean =
        mediaKeySender?.invoke(keyCode, pressed) ?: false

    private val audioStreams = CarPlayAudioStreamRegistry()
    private val nextVideoFrameObservers = CopyOnWriteArraySet<() -> Unit>()
    private val firstRenderedFrameObservers = CopyOnWriteArraySet<() -> Unit>()

    fun publishVideoConfig(config: VideoConfig) {
        // Stores a copy of the byte array, so later changes to the caller's array do not alter the
        // stored config; the listener still gets the caller's object.
        latestVideoConfig = config.copy(data = config.data.copyOf())
        listener?.onVideoConfig(config)
    }

    fun publishVideoFrame(frame: VideoFrame) {
        // Iterates a snapshot and runs an observer only if this call removed it, so each runs at
        // most once even with concurrent publishers. Failures are swallowed so the rest and the
        // listener still run. Observers run before the frame reaches the listener.
        nextVideoFrameObservers.toList().forEach { observer ->
            if (nextVideoFrameObservers.remove(observer)) {
                runCatching { observer() }
            }
        }
        listener?.onVideoFrame(frame)
    }

    /** Runs the observer once, on the next published video frame; closing
     *  the returned handle unregisters it. */
    fun observeNextVideoFrame(observer: () -> Unit): Closeable {
        nextVideoFrameObservers.add(observer)
        // Closing after the observer has run has no effect; as the set holds unique entries,
        // adding the same lambda twice still runs it once.
        return Closeable { nextVideoFrameObservers.remove(observer) }
    }

    /** Runs, once each, the observers waiting for the first rendered frame. */
    fun publishFirstVideoFrameRendered() {
        // Uses the same remove-then-run scheme as publishVideoFrame.
        firstRenderedFrameObservers.toList().forEach { observer ->
            if (firstRenderedFrameObservers.remove(observer)) {
                runCatching { observer() }
            }
        }
    }

    fun observeFirstVideoFrameRendered(observer: () -> Unit): Closeable {
        firstRenderedFrameObservers.add(observer)
        return Closeable { firstRenderedFrameObservers.remove(observer) }
    }

    /**
     * Reorders the arguments for the registry.
     */
    fun publishAudioStreamStarting(
        type: Int,
        deferPlayUntilFirstPcm: Boolean,
        audioType: String
    ): CarPlayAudioStreamInfo = audioStreams.start(type, audioType, deferPlayUntilFirstPcm)

    fun publishAudioFrame(stream: CarPlayAudioStreamInfo, format: Long, data: ByteArray): Boolean =
        audioStreams.publish(stream, format, data)

    fun publishAudioStreamClosed(stream: CarPlayAudioStreamInfo): Boolean =
        audioStreams.close(stream)

    fun publishSessionActive() {
        sessionActive = true
        listener?.onSessionActive()
    }

    /**
     * Only records the flag; no listener callback.
     */
    fun publishConnectionActive(active: Boolean) {
        connectionActive = active
    }

    /**
     * Clears the stored config and all audio streams before telling the listener, so the listener
     * sees the reset state.
     */
    fun publishSessionEnded() {
        sessionActive = false
        latestVideoConfig = null
        audioStreams.clear()
        listener?.onSessionEnded()
    }

    /** Stores the reachability probe URL and notifies the listener. */
    fun publishReachabilityProbe(url: String) {
        reachabilityProbeUrl = url
        listener?.onReachabilityProbeChanged(url)
    }

    /** Clears the probe URL; when expectedUrl is given, only if it is still
     *  the current one. */
    fun clearReachabilityProbe(expectedUrl: String? = null) {
        // With expectedUrl "a" while the current URL is "b", nothing changes and no callback is
        // made.
        if (expectedUrl != null && reachabilityProbeUrl != expectedUrl) return
        reachabilityProbeUrl = null
        listener?.onReachabilityProbeChanged(null)
    }

    /** Asks the listener to show the host UI. */
    fun requestHostUi(): Unit? =
        listener?.onHostUiRequested()
}
