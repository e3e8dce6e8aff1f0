/*
 * Feeds H.264 access units into an Android MediaCodec decoder that renders straight to a Surface,
 * while a daemon thread drains and presents its output buffers. setSurface, decode and stop
 * serialize on one lock. decode drops frames until an SPS or IDR arrives, creates the codec lazily
 * on the first synced frame or when the resolution changes, and tears it down on input stalls,
 * output stalls, oversized units or feed errors. Each teardown clears sync, so decoding resumes
 * only at the next keyframe, which requestKeyframe asks for through onKeyframeNeeded at most once
 * per second. The render thread takes no lock and shares codec, running and the frame counters
 * with decode.
 */
package com.evtavan.headunitrevived.carplay.adapter

import android.os.SystemClock
import android.view.Surface
import com.evtavan.headunitrevived.diagnostics.CarPlayPerformanceMonitor
import com.evtavan.headunitrevived.utils.AppLog

internal class CarlinkitH264Decoder {

    /**
     * Called from decode under the lock, or from the render thread after a render failure, and
     * rate-limited by requestKeyframe.
     */
    var onKeyframeNeeded: (() -> Unit)? = null

    /** Fired from the render thread once the first frame has been rendered to the surface. */
    var onFirstFrame: (() -> Unit)? = null

    /**
     * Guards the surface, codec lifecycle and sync state for setSurface, decode and stop.
     * renderLoop never takes it and reads codec and running through their volatile fields.
     */
    private val lock = Any()

    @Volatile private var codec: android.media.MediaCodec? = null
    private var renderThread: Thread? = null
    private var surface: Surface? = null
    private var streamWidth = 0
    private var streamHeight = 0
    /**
     * Stays false until a frame whose first NAL is SPS or IDR arrives, so every new codec starts
     * at a decodable sync point. stopLocked clears it.
     */
    private var syncAcquired = false
    private var firstFrameRendered = false
    @Volatile private var running = false
    /**
     * fedFrames minus renderedFrames gives the number of frames still in flight for the stall
     * check. startLocked resets all three counters, but stopLocked does not, so its log shows the
     * totals for the codec just stopped.
     */
    private var fedFrames = 0L
    private var renderedFrames = 0L
    private var scheduledFrames = 0L
    @Volatile private var lastInputMs = 0L
    @Volatile private var lastRenderedMs = 0L
    private var lastKeyframeRequestMs = 0L

    /**
     * A new surface invalidates the running codec. The replacement is built lazily by the next
     * synced decode call, not here.
     */
    fun setSurface(newSurface: Surface?) {

        synchronized(lock) {
            // Passing the same surface instance again is a no-op, so a repeated call does not
            // restart decoding.
            if (surface === newSurface) return@synchronized
            stopLocked("surface changed")
            surface = newSurface
            AppLog.i("AutoBox decoder surface: $newSurface")
        }
    }

    fun decode(
        data: ByteArray,
        offset: Int,
        length: Int,
        width: Int,
        height: Int,
        presentationTimeUs: Long = System.nanoTime() / 1000L
    ) {
        // A malformed slice is dropped before taking the lock. It does not update the input time
        // and does not request a keyframe.
        if (length <= 0 || offset < 0 || offset + length > data.size) return
        synchronized(lock) {
            val now = SystemClock.elapsedRealtime()
            // The previous input time is read before being overwritten, so the stall check
            // measures the render gap up to the frame before this one.
            val previousInputMs = lastInputMs
            lastInputMs = now
            // Without a valid surface the frame is silently discarded. lastInputMs has already
            // advanced.
            val activeSurface = surface ?: return
            if (!activeSurface.isValid) return
        val nalType = firstNalType(data, offset, length)
        // Example: 20 frames fed, 5 rendered, and the last render 800 ms before the previous input
        // is a stall, so the codec is torn down and rebuilt.
        val renderStalled = codec != null && running &&
                fedFrames - renderedFrames > MAX_IN_FLIGHT_FRAMES &&
                previousInputMs - lastRenderedMs > OUTPUT_STALL_MS
        // If the render thread has cleared running after a failure, or output has stalled, the
        // codec is torn down here. Because that also clears sync, a non-keyframe arriving now is
        // dropped and triggers a keyframe request below.
        if (codec != null && (!running || renderStalled)) {
            stopLocked(if (renderStalled) "output stalled" else "render loop stopped")
        }
        if (!syncAcquired) {
            // Example: a P-slice (NAL type 1) arriving before sync returns here, requesting a
            // keyframe subject to the one-second cooldown.
            if (nalType != NAL_SPS && nalType != NAL_IDR) {
                requestKeyframe()
                return
            }
            syncAcquired = true
            AppLog.i("AutoBox H.264 sync acquired: nal=$nalType bytes=$length")
        }
        // The caller's width and height are compared against the codec's on every frame. Any
        // change rebuilds the decoder on this frame, which is already known to be in sync.
        if (codec == null || width != streamWidth || height != streamHeight) {
            if (codec != null) stopLocked("resolution changed")
            startLocked(activeSurface, width, height)
        }
        // startLocked leaves codec null if creation failed, and the frame is then dropped.
        val activeCodec = codec ?: return
        try {
            var inputBufferIndex = -1
            // Makes up to three attempts of 15 ms each, so one call can hold the lock for about 45
            // ms before giving up.
            repeat(3) {
                if (inputBufferIndex < 0) {
                    inputBufferIndex = activeCodec.dequeueInputBuffer(INPUT_TIMEOUT_US)
                }
            }
            if (inputBufferIndex < 0) {
                AppLog.w("AutoBox decoder input queue stalled; resetting for keyframe")
                stopLocked("input queue stalled")
                requestKeyframe()
                return
            }
            // A null buffer drops the frame without queuing the dequeued index.
            val inputBuffer = activeCodec.getInputBuffer(inputBufferIndex) ?: return
            inputBuffer.clear()
            if (length > inputBuffer.capacity()) {
                AppLog.w("AutoBox H.264 access unit too large: $length/${inputBuffer.capacity()}")
                // The dequeued buffer is queued back empty before the codec is torn down.
                activeCodec.queueInputBuffer(inputBufferIndex, 0, 0, 0L, 0)
                stopLocked("access unit too large")
                requestKeyframe()
                return
            }
            inputBuffer.put(data, offset, length)
            // Non-positive timestamps are replaced with the current System.nanoTime in
            // microseconds. That keeps them on the same clock renderLoop compares against.
            val pts = if (presentationTimeUs > 0L) presentationTimeUs else System.nanoTime() / 1000L
            activeCodec.queueInputBuffer(inputBufferIndex, 0, length, pts, 0)
            fedFrames++
            if (fedFrames == 1L || fedFrames % 300L == 0L) {
                AppLog.i("AutoBox H.264 fed=$fedFrames nal=$nalType bytes=$length")
            }

        } catch (error: Throwable) {
            AppLog.e("AutoBox H.264 feed failed", error)
            stopLocked("feed failure")
            syncAcquired = false
            requestKeyframe()
        }
        }
    }

    /**
     * Must run under the lock. Setting lastRenderedMs to now gives a fresh codec the full 750 ms
     * before the stall check can fire. running is set before the thread starts so the loop does
     * not exit at once.
     */
    private fun startLocked(surface: Surface, width: Int, height: Int) {
        try {
            val decoder = android.media.MediaCodec.createDecoderByType(MIME)
            val format = android.media.MediaFormat.createVideoFormat(MIME, width, height)
            decoder.configure(format, surface, null, 0)
            decoder.start()
            // Failure to set the scaling mode is ignored and decoding continues.
            runCatching {
                decoder.setVideoScalingMode(android.media.MediaCodec.VIDEO_SCALING_MODE_SCALE_TO_FIT)
            }
            codec = decoder
            streamWidth = width
            streamHeight = height
            fedFrames = 0L
            renderedFrames = 0L
            scheduledFrames = 0L
            lastRenderedMs = SystemClock.elapsedRealtime()
            firstFrameRendered = false
            running = true
            renderThread = Thread(::renderLoop, "tm-autobox-h264-render").apply {
                isDaemon = true
                start()
            }
            AppLog.i("AutoBox bare H.264 decoder started: ${decoder.name} ${width}x$height")
        } catch (error: Throwable) {
            AppLog.e("AutoBox bare H.264 decoder could not start", error)
            codec = null
            running = false
            syncAcquired = false
            requestKeyframe()
        }
    }

    /**
     * Exits when running clears or codec becomes null. The 20 ms output timeout bounds how long it
     * takes to notice that running has cleared.
     */
    private fun renderLoop() {
        android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_DISPLAY)
        val bufferInfo = android.media.MediaCodec.BufferInfo()
        while (running) {
            val activeCodec = codec ?: return
            try {
                // Negative status codes other than a format change are ignored, and the loop polls
                // again.
                when (val index = activeCodec.dequeueOutputBuffer(bufferInfo, OUTPUT_TIMEOUT_US)) {
                    android.media.MediaCodec.INFO_TRY_AGAIN_LATER,
                    android.media.MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED -> Unit
                    android.media.MediaCodec.INFO_OUTPUT_FORMAT_CHANGED ->
                    AppLog.i("AutoBox H.264 output format: ${activeCodec.outputFormat}")
                    else -> if (index >= 0) {
                        // Present at the decoder's own pts when it is still ahead by a sane
                        // amount; otherwise render immediately.
                        val render = bufferInfo.size > 0
                        if (render) {
                            val nowNs = System.nanoTime()
                            // The pts is in microseconds on the System.nanoTime clock. Example: a
                            // pts 40 ms ahead is released with its timestamp so the codec presents
                            // it then. A pts that is already past, exactly now, or more than 100
                            // ms ahead renders immediately.
                            val ptsNs = bufferInfo.presentationTimeUs * 1000L
                            val ahead = ptsNs - nowNs
                            if (ahead in 1L..MAX_RENDER_AHEAD_NANOS) {
                                activeCodec.releaseOutputBuffer(index, ptsNs)
                                scheduledFrames++
                            } else {
                                activeCodec.releaseOutputBuffer(index, true)
                            }
                        } else {
                            // Empty output buffers are returned without rendering and are not
                            // counted.
                            activeCodec.releaseOutputBuffer(index, false)
                        }
                        // Both scheduled and immediately rendered buffers count as rendered, which
                        // is what the stall check and first-frame callback rely on.
                        if (bufferInfo.size > 0) {
                            renderedFrames++
                            CarPlayPerformanceMonitor.onVideoRendered()
                            lastRenderedMs = SystemClock.elapsedRealtime()
                            if (!firstFrameRendered) {
                                firstFrameRendered = true
                                AppLog.i("AutoBox first H.264 frame rendered")
                                // Invoked on the render thread, once per codec start, because
                                // firstFrameRendered is reset by startLocked and stopLocked.
                                onFirstFrame?.invoke()
                            } else if (renderedFrames % 300L == 0L) {
                                AppLog.i("AutoBox H.264 rendered=$renderedFrames")
                            }
                        }
                    }
                }
            } catch (error: Throwable) {
                // An error raised after running was already cleared is treated as part of teardown
                // and not reported. Otherwise the loop ends with the codec still set, and the next
                // decode sees running false and rebuilds it.
                if (running) {
                    AppLog.w("AutoBox H.264 render loop failed: ${error.message}")
                    running = false
                    syncAcquired = false
                    requestKeyframe()
                }
                return
            }
        }
    }

    fun stop(reason: String = "projection closed") {
        synchronized(lock) { stopLocked(reason) }
    }

    /**
     * Clears running first so renderLoop exits, then joins it for up to 400 ms. The join is
     * skipped when called on the render thread itself, which would otherwise wait on itself. Codec
     * stop and release errors are swallowed, and a log line appears only if a codec existed.
     */
    private fun stopLocked(reason: String) {
        running = false
        val thread = renderThread
        renderThread = null
        if (thread != null && thread !== Thread.currentThread()) {
            runCatching { thread.join(400) }
        }
        val activeCodec = codec
        codec = null
        runCatching { activeCodec?.stop() }
        runCatching { activeCodec?.release() }
        streamWidth = 0
        streamHeight = 0
        syncAcquired = false
        firstFrameRendered = false
        if (activeCodec != null) {
            AppLog.i(
                "AutoBox bare H.264 decoder stopped: $reason; fed=$fedFrames " +
                    "rendered=$renderedFrames scheduled=$scheduledFrames"
            )
        }
    }

    /**
     * Example: a request at 10,000 ms fires, one at 10,600 ms is suppressed, and one at 11,000 ms
     * fires again.
     */
    private fun requestKeyframe() {
        val now = SystemClock.elapsedRealtime()
        if (now - lastKeyframeRequestMs < KEYFRAME_COOLDOWN_MS) return
        lastKeyframeRequestMs = now
        onKeyframeNeeded?.invoke()
    }

    /**
     * Scans for a 00 00 01 or 00 00 00 01 start code and returns the low five bits of the
     * following byte, which is the H.264 nal_unit_type, or -1 if none is found. Example: 00 00 00
     * 01 67 gives 0x67 and 0x1f = 7, an SPS. A buffer of fewer than five bytes always returns -1.
     */
    private fun firstNalType(data: ByteArray, offset: Int, length: Int): Int {
        val end = offset + length
        var index = offset
        while (index + 4 < end) {
            if (data[index].toInt() == 0 && data[index + 1].toInt() == 0) {
                val nalIndex = when {
                    data[index + 2].toInt() == 1 -> index + 3
                    index + 4 < end &&
                        data[index + 2].toInt() == 0 &&
                        data[index + 3].toInt() == 1 -> index + 4
                    else -> -1
                }
                // Rejects the -1 sentinel and any start code whose type byte would fall past the
                // slice.
                if (nalIndex in offset until end) {
                    return data[nalIndex].toInt() and 0x1f
                }
            }
            index++
        }
        return -1
    }

    companion object {
        private const val MIME = "video/avc"
        /**
         * This is the timeout for each dequeueInputBuffer attempt in decode, in microseconds.
         */
        private const val INPUT_TIMEOUT_US = 15_000L
        /**
         * This is the render thread's wait per dequeueOutputBuffer, in microseconds.
         */
        private const val OUTPUT_TIMEOUT_US = 20_000L
        /**
         * These are the H.264 nal_unit_type values for an IDR slice and a sequence parameter set,
         * the two types accepted as sync points.
         */
        private const val NAL_IDR = 5
        private const val NAL_SPS = 7
        private const val KEYFRAME_COOLDOWN_MS = 1_000L
        /** Fed-but-not-rendered frame count above which output may be considered stalled. */
        private const val MAX_IN_FLIGHT_FRAMES = 12L
        /**
         * A stall requires both more than 12 frames in flight and the last render more than this
         * many milliseconds before the previous input.
         */
        private const val OUTPUT_STALL_MS = 750L
        /**
         * Only present a frame whose pts is at most this far ahead of the system
         * clock; frames further ahead render immediately.
         */
        private const val MAX_RENDER_AHEAD_NANOS = 100_000_000L
    }
}
