/*
 * Decodes H.264 access units with a MediaCodec decoder that draws straight onto a Surface, using
 * one decoder session and one render thread at a time. decode() runs under the renderer lock: it
 * waits for an SPS or IDR unit, starts or restarts the session, polls for an input buffer within a
 * WirelessVideoInputWait budget, and queues the unit. The session's render thread drains output,
 * drops frames that are stale or superseded, and either schedules each remaining frame or releases
 * it at once. surfaceEpoch, closed and isCurrent together decide whether work is still wanted, and
 * every thread re-checks them after each blocking call. A per-session input lock lets a stop on
 * another thread hand the codec release to the feeder.
 */
package com.evtavan.headunitrevived.carplay.video

import android.media.MediaCodec
import android.media.MediaFormat
import android.os.SystemClock
import android.view.Surface
import com.evtavan.headunitrevived.carplay.adapter.CarPlayH264Renderer
import com.evtavan.headunitrevived.diagnostics.CarPlayPerformanceMonitor
import com.evtavan.headunitrevived.utils.AppLog
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicLong
import java.util.concurrent.locks.ReentrantLock

/**
 * Decodes bare H.264 access units onto a surface with MediaCodec. Presentation timestamps that are
 * not above zero fall back to the current monotonic time.
 */
internal class WirelessCarPlayH264Renderer(
    private val isCurrent: () -> Boolean
) : CarPlayH264Renderer {

    /**
     * Invoked from the render thread, at most once per session, when the session's first frame is
     * presented and the session is still current.
     */
    @Volatile override var onFirstFrame: (() -> Unit)? = null
    /**
     * Invoked by requestKeyframe from either the decode thread or the render thread, at most once
     * per KEYFRAME_COOLDOWN_MS unless a local resync forces it.
     */
    @Volatile override var onKeyframeNeeded: (() -> Unit)? = null

    /**
     * Bundles one configured codec with the surface epoch it was built under and its frame size.
     * decode compares the size on every call, and a mismatch replaces the session. generation only
     * appears in the start log.
     */
    private class DecoderSession(
        val codec: MediaCodec,
        val epoch: Long,
        val generation: Long,
        val width: Int,
        val height: Int
    ) {
        /**
         * The feeding thread holds this lock around input dequeue and queue. Because releaseCodec
         * only tries the lock, a stop never waits on a feed in progress and instead leaves the
         * release to finishInput.
         */
        val inputAccess = ReentrantLock()
        /**
         * releaseRequested records that a stop happened. releaseStarted makes sure stop() and
         * release() run at most once, whichever thread gets there first.
         */
        private val releaseRequested = AtomicBoolean(false)
        private val releaseStarted = AtomicBoolean(false)

        /**
         * Only the decode thread writes this, under the renderer lock, after each
         * queueInputBuffer. fedFrames minus renderedFrames is the in-flight count used for stall
         * detection and the stale-output policy.
         */
        @Volatile var fedFrames = 0L
        /**
         * Counts every output handled through accountProcessedOutput, whether presented or
         * dropped. Zero-size outputs are not counted.
         */
        @Volatile var renderedFrames = 0L
        @Volatile var scheduledFrames = 0L
        @Volatile var immediateFrames = 0L
        @Volatile var lateImmediateFrames = 0L
        @Volatile var maxOutputLateUs = 0L
        @Volatile var coalescedLateFrames = 0L
        @Volatile var presentedFrames = 0L
        /**
         * Starts at creation time, so a fresh session is not judged stalled before it has produced
         * anything.
         */
        @Volatile var lastRenderedMs = SystemClock.elapsedRealtime()
        /**
         * Cleared by a stop, by a render-loop failure and when the render loop exits. decode
         * restarts any stored session whose flag is false.
         */
        @Volatile var running = true
        /**
         * Read and written only on the render thread.
         */
        var firstFrameRendered = false
        /**
         * Set in startLocked and taken back in stopLocked, both under the renderer lock.
         */
        var renderThread: Thread? = null

        /**
         * Because ReentrantLock is reentrant, tryLock succeeds when the caller is already the
         * feeder, for example when stopLocked runs inside decode's input section, so the release
         * happens at once. It fails only while another thread is feeding.
         */
        fun releaseCodec() {
            running = false
            releaseRequested.set(true)
            if (!inputAccess.tryLock()) return
            try {
                releaseCodecLocked()
            } finally {
                inputAccess.unlock()
            }
        }

        /**
         * Must be called exactly once, by the thread that locked inputAccess, to close the input
         * section. The check throws otherwise. Example: stop runs on another thread while the
         * feeder blocks in dequeueInputBuffer; its tryLock fails, and the feeder releases the
         * codec here.
         */
        fun finishInput() {
            check(inputAccess.isHeldByCurrentThread)
            try {
                if (releaseRequested.get()) releaseCodecLocked()
            } finally {
                inputAccess.unlock()
                // A stop may have raced with this input section; finish the deferred release.
                if (releaseRequested.get()) releaseCodec()
            }
        }

        /**
         * Requires inputAccess. Failures from stop or release are swallowed so a broken codec
         * cannot stop the teardown.
         */
        private fun releaseCodecLocked() {
            check(inputAccess.isHeldByCurrentThread)
            if (!releaseStarted.compareAndSet(false, true)) return
            runCatching { codec.stop() }
            runCatching { codec.release() }
        }
    }

    /**
     * Set once by the first stop() and never cleared. After that, scopeCurrent is false for good,
     * so the renderer cannot be reused.
     */
    private val closed = AtomicBoolean(false)
    /**
     * Incremented by every setSurface that gets past its early checks and by the first stop.
     * decode records the value before taking the lock, and each later scope check compares against
     * it, so work begun for an old surface abandons itself.
     */
    private val surfaceEpoch = AtomicLong()
    /**
     * Guards surface and session changes, syncAcquired, nextDecoderGeneration and the input-wait
     * counters.
     */
    private val lock = Any()

    @Volatile private var surface: Surface? = null
    @Volatile private var session: DecoderSession? = null

    /**
     * Stays false until an SPS or IDR unit arrives. Every stop resets it, so each new decoder
     * begins at a sync point.
     */
    private var syncAcquired = false
    private var nextDecoderGeneration = 0L
    /**
     * Time of the last keyframe request, updated by compare-and-set so that decode and render
     * threads racing within the cooldown send at most one unforced request.
     */
    private val lastKeyframeRequestMs = AtomicLong(0L)

    /**
     * The epoch is bumped before the lock is taken, so a feeder blocked in its input wait sees its
     * session as no longer current on its next check. Of two overlapping calls only the later
     * applies: with epochs 5 and 6, the call holding 5 fails the check inside the lock.
     */
    override fun setSurface(newSurface: Surface?) {
        if (closed.get() || surface === newSurface) return
        val epoch = surfaceEpoch.incrementAndGet()
        synchronized(lock) {
            if (closed.get() || epoch != surfaceEpoch.get()) return
            stopLocked("surface changed")
            surface = newSurface
            AppLog.i("TM wireless video145 surface available=${newSurface?.isValid == true}")
        }
    }

    /**
     * Runs the whole feed under the renderer lock, so session start and stop are serialized with
     * setSurface and stop. Units that arrive before sync, without a valid surface or after the
     * scope is lost are dropped.
     */
    override fun decode(
        data: ByteArray,
        offset: Int,
        length: Int,
        width: Int,
        height: Int,
        presentationTimeUs: Long,
        receivedTimeUs: Long
    ) {
        // Written as a subtraction so offset + length cannot overflow. Example: data.size 100,
        // offset 90, length 20 gives 90 > 80, so the unit is rejected.
        if (length <= 0 || offset < 0 || offset > data.size - length) return
        val decodeEpoch = surfaceEpoch.get()
        synchronized(lock) {
            if (!scopeCurrent(decodeEpoch)) return
            val targetSurface = surface
            if (targetSurface == null || !targetSurface.isValid) return

            // Used only for the sync gate and for logging. A unit with no start code gives -1.
            val nal = firstNalType(data, offset, length)
            var current = session
            // Output can stall without an explicit error. Restart the decoder when too many frames
            // are in flight and nothing has been rendered for a while.
            val outputStalled = current?.let {
                // Both conditions must hold. Example: fed 20 and rendered 7 is 13 in flight, which
                // is above 12, and if 800 ms have passed since the last processed output, which is
                // above 750, the decoder is restarted.
                it.running &&
                    it.fedFrames - it.renderedFrames > MAX_IN_FLIGHT_FRAMES &&
                    SystemClock.elapsedRealtime() - it.lastRenderedMs > OUTPUT_STALL_MS
            } ?: false
            // A false running flag means the render loop failed or exited, so this session can no
            // longer show frames.
            if (current != null && (!current.running || outputStalled)) {
                stopLocked(if (outputStalled) "output stalled" else "render loop stopped")
                current = null
            }
            if (!syncAcquired) {
                // Before sync, any other unit, such as a non-IDR slice with type 1, is dropped and
                // a throttled keyframe request is sent instead.
                if (nal != NAL_SPS && nal != NAL_IDR) {
                    requestKeyframe(decodeEpoch)
                    return
                }
                syncAcquired = true
                AppLog.i("TM wireless video145 H.264 sync acquired: nal=$nal bytes=$length")
            }

            // A new decoder is built on the first synced unit and whenever the frame size changes.
            // If startLocked returns null, this unit is dropped.
            if (current == null || width != current.width || height != current.height) {
                if (current != null) stopLocked("resolution changed")
                current = startLocked(targetSurface, width, height, decodeEpoch) ?: return
            }
            val activeSession = current ?: return
            val codec = activeSession.codec
            // Measured in microseconds from System.nanoTime. The wait budget receives both this
            // start time and receivedTimeUs.
            val inputStartUs = System.nanoTime() / 1_000L
            val inputWait = WirelessVideoInputWait(inputStartUs, receivedTimeUs)
            var inputProbeCount = 0
            // Locked before the try so that the finally block, which unlocks through finishInput,
            // runs on every exit path, early returns included.
            activeSession.inputAccess.lock()
            try {
                // Each pass asks the wait budget first. Poll supplies the dequeue timeout, and any
                // other decision ends this feed.
                findAvailableInput@ while (true) {
                    val decision = inputWait.next(
                        System.nanoTime() / 1_000L,
                        sessionCurrent(activeSession)
                    )
                    if (decision !is WirelessVideoInputWait.Decision.Poll) {
                        abortInputWaitLocked(
                            decision = decision,
                            session = activeSession,
                            inputWaitStartUs = inputStartUs,
                            receivedTimeUs = receivedTimeUs,
                            negativeProbeCount = inputProbeCount
                        )
                        return
                    }
                    // A negative index means no input buffer became free within the timeout.
                    val inputIndex = codec.dequeueInputBuffer(decision.timeoutUs)
                    if (inputIndex >= 0) {
                        // Checked again because the dequeue can block for up to the timeout,
                        // during which the surface, the session or the budget may have changed.
                        if (!canQueueInputLocked(
                                inputWait = inputWait,
                                session = activeSession,
                                inputWaitStartUs = inputStartUs,
                                receivedTimeUs = receivedTimeUs,
                                negativeProbeCount = inputProbeCount
                            )
                        ) {
                            return
                        }
                        val input = codec.getInputBuffer(inputIndex)
                        // A missing buffer is treated as fatal for this session. The forced
                        // request bypasses the keyframe cooldown.
                        if (input == null) {
                            stopLocked("input buffer unavailable")
                            requestKeyframe(decodeEpoch, forceLocalResync = true)
                            return
                        }
                        input.clear()
                        if (length > input.capacity()) {
                            AppLog.w("TM wireless video145 H.264 access unit too large: $length/${input.capacity()}")
                            // The buffer is handed back empty so the codec gets its index back
                            // before the session is torn down.
                            codec.queueInputBuffer(inputIndex, 0, 0, 0L, 0)
                            stopLocked("access unit too large")
                            requestKeyframe(decodeEpoch, forceLocalResync = true)
                            return
                        }
                        input.put(data, offset, length)
                        // The fallback is in microseconds on the System.nanoTime clock, the same
                        // timebase the render loop uses for scheduling, so such a frame is
                        // normally already due and is released at once.
                        val decoderPts = if (presentationTimeUs > 0L) {
                            presentationTimeUs
                        } else {
                            System.nanoTime() / 1_000L
                        }
                        // Final budget check after the copy, immediately before the unit is
                        // committed to the decoder.
                        if (!canQueueInputLocked(
                                inputWait = inputWait,
                                session = activeSession,
                                inputWaitStartUs = inputStartUs,
                                receivedTimeUs = receivedTimeUs,
                                negativeProbeCount = inputProbeCount
                            )
                        ) {
                            return
                        }
                        codec.queueInputBuffer(inputIndex, 0, length, decoderPts, 0)
                        activeSession.fedFrames++
                        if (inputProbeCount > 0) {
                            // Counts feeds that needed at least one missed probe. Logging covers
                            // the first five, every thirtieth, and every extended recovery.
                            val recoveryCount = ++inputWaitRecovered
                            if (inputProbeCount >= LEGACY_NEGATIVE_PROBES) {
                                inputWaitExtendedRecovered++
                            }
                            if (recoveryCount <= 5 || recoveryCount % 30 == 0L ||
                                inputProbeCount >= LEGACY_NEGATIVE_PROBES
                            ) {
                                AppLog.i(
                                    "TM wireless video145 input wait recovered: count=$recoveryCount " +
                                        "extended=$inputWaitExtendedRecovered probes=$inputProbeCount " +
                                        "waitUs=${System.nanoTime() / 1_000L - inputStartUs}"
                                )
                            }
                        }
                        // Logs the first unit fed and every 300th after it.
                        if (activeSession.fedFrames == 1L || activeSession.fedFrames % 300L == 0L) {
                            AppLog.i(
                                "TM wireless video145 H.264 fed=${activeSession.fedFrames} " +
                                    "nal=$nal bytes=$length"
                            )
                        }
                        break@findAvailableInput
                    }
                    // No input buffer yet; count the miss and poll again within the wait budget.
                    inputProbeCount++
                }
            } catch (error: Throwable) {
                // When the session has already been superseded, the error is handled as a
                // cancellation. That path stops the session only if it is still the stored one.
                if (!sessionCurrent(activeSession)) {
                    // A newer transition owns recovery, so only record the cancellation.
                    abortInputWaitLocked(
                        decision = WirelessVideoInputWait.Decision.Cancelled,
                        session = activeSession,
                        inputWaitStartUs = inputStartUs,
                        receivedTimeUs = receivedTimeUs,
                        negativeProbeCount = inputProbeCount
                    )
                } else {
                    AppLog.e("TM wireless video145 H.264 feed failed", error)
                    stopLocked("feed failure")
                    requestKeyframe(decodeEpoch, forceLocalResync = true)
                }
            } finally {
                // Also completes any codec release that a stop on another thread deferred while
                // this thread held the input.
                activeSession.finishInput()
            }
        }
    }

    /**
     * Only the first call marks the renderer closed and bumps the epoch. Every call stops the
     * current session and forgets the surface.
     */
    override fun stop(reason: String) {
        if (closed.compareAndSet(false, true)) surfaceEpoch.incrementAndGet()
        synchronized(lock) {
            stopLocked(reason)
            surface = null
        }
    }

    /**
     * Creates, configures and starts a decoder on the surface, then re-checks the scope, because
     * creation can be slow and the surface or isCurrent may have changed in the meantime. Returns
     * null when the scope is gone or any step throws.
     */
    private fun startLocked(
        targetSurface: Surface,
        width: Int,
        height: Int,
        decodeEpoch: Long
    ): DecoderSession? {
        // Kept outside runCatching so the failure path can release whatever was built before the
        // exception.
        var codec: MediaCodec? = null
        var created: DecoderSession? = null
        return runCatching {
            if (!scopeCurrent(decodeEpoch)) return@runCatching null
            val decoder = MediaCodec.createDecoderByType(MIME)
            codec = decoder
            decoder.configure(MediaFormat.createVideoFormat(MIME, width, height), targetSurface, null, 0)
            decoder.start()
            // A decoder that rejects the scaling mode is still used.
            runCatching { decoder.setVideoScalingMode(MediaCodec.VIDEO_SCALING_MODE_SCALE_TO_FIT) }
            val sessionGeneration = ++nextDecoderGeneration
            val activeSession = DecoderSession(decoder, decodeEpoch, sessionGeneration, width, height)
            created = activeSession
            // No feeder holds inputAccess yet, so releaseCodec releases the codec immediately
            // here.
            if (!scopeCurrent(decodeEpoch)) {
                activeSession.releaseCodec()
                syncAcquired = false
                return@runCatching null
            }
            // Published before the thread starts, because renderLoop runs only while session ===
            // activeSession; started earlier, it would exit at once.
            session = activeSession
            activeSession.renderThread = Thread(
                { renderLoop(activeSession) },
                "tm-wireless-video145-render"
            ).apply {
                // A daemon thread does not keep the process alive.
                isDaemon = true
                start()
            }
            AppLog.i(
                "TM wireless video145 bare H.264 decoder started: ${decoder.name} " +
                    "${width}x$height generation=$sessionGeneration"
            )
            created
        }.getOrElse { error ->
            if (session === created) session = null
            // If the session object exists, its release path is used. Otherwise the raw codec is
            // stopped and released directly.
            created?.releaseCodec() ?: run {
                codec?.runCatching { stop() }
                codec?.runCatching { release() }
            }
            syncAcquired = false
            if (scopeCurrent(decodeEpoch)) {
                AppLog.e("TM wireless video145 bare H.264 decoder could not start", error)
                requestKeyframe(decodeEpoch)
            }
            null
        }
    }

    /**
     * Runs on the session's own thread at display priority for as long as the session is current.
     * Each dequeue waits at most 20 ms, so a stop is noticed well within stopLocked's 400 ms join.
     * The codec is released here only if the scope itself is gone. Otherwise decode's running
     * check triggers stopLocked, which releases it.
     */
    private fun renderLoop(session: DecoderSession) {
        android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_DISPLAY)
        val decoder = session.codec
        val info = MediaCodec.BufferInfo()
        try {
            while (sessionCurrent(session)) {
                try {
                    val outputIndex = decoder.dequeueOutputBuffer(info, OUTPUT_TIMEOUT_US)
                    // Re-checked after the blocking dequeue, so a session stopped during the wait
                    // does not touch its codec again.
                    if (!sessionCurrent(session)) break
                    when (outputIndex) {
                        MediaCodec.INFO_TRY_AGAIN_LATER -> Unit
                        MediaCodec.INFO_OUTPUT_FORMAT_CHANGED -> {
                            AppLog.i("TM wireless video145 H.264 output format: ${decoder.outputFormat}")
                        }
                        MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED -> Unit
                        else -> if (outputIndex >= 0) {
                            // Copied out because the BufferInfo is overwritten by the next
                            // dequeue.
                            var newestOutput = OutputFrame(
                                index = outputIndex,
                                size = info.size,
                                presentationTimeUs = info.presentationTimeUs
                            )
                            val outputNowUs = System.nanoTime() / 1_000L
                            // The policy also receives the in-flight count. Zero-size outputs are
                            // never judged stale.
                            val staleByDeadline = newestOutput.size > 0 &&
                                WirelessVideoOutputPolicy.shouldSkipStalePresentation(
                                    newestOutput.presentationTimeUs,
                                    outputNowUs,
                                    session.fedFrames - session.renderedFrames
                                )
                            if (staleByDeadline) {
                                // Drop frames whose presentation time has already passed.
                                decoder.releaseOutputBuffer(newestOutput.index, false)
                                // Counted as processed but not presented. continue returns to the
                                // outer loop, which re-checks the session.
                                accountProcessedOutput(session, presented = false)
                                session.coalescedLateFrames++
                                continue
                            }
                            // Drains already-decoded outputs without waiting, inspecting at most
                            // 12 in total. Example: frame A is held and the probe finds B with
                            // data, so A is released unrendered and B is held; an empty C is
                            // released; the next probe returns try-again, so B is drawn after
                            // three inspections.
                            if (newestOutput.size > 0 &&
                                WirelessVideoOutputPolicy.shouldCoalesce(
                                    newestOutput.presentationTimeUs,
                                    outputNowUs
                                )
                            ) {
                                // Drop whole superseded frames instead of drawing a visible older
                                // picture and immediately replacing it.
                                var inspectedCount = 1
                                val probeInfo = MediaCodec.BufferInfo()
                                while (
                                    inspectedCount < MAX_IN_FLIGHT_FRAMES.toInt() &&
                                    sessionCurrent(session)
                                ) {
                                    val nextOutput = decoder.dequeueOutputBuffer(probeInfo, 0L)
                                    if (nextOutput >= 0) {
                                        inspectedCount++
                                        if (probeInfo.size <= 0) {
                                            decoder.releaseOutputBuffer(nextOutput, false)
                                        } else {
                                            decoder.releaseOutputBuffer(newestOutput.index, false)
                                            accountProcessedOutput(session, presented = false)
                                            session.coalescedLateFrames++
                                            newestOutput = OutputFrame(
                                                index = nextOutput,
                                                size = probeInfo.size,
                                                presentationTimeUs = probeInfo.presentationTimeUs
                                            )
                                        }
                                    } else if (nextOutput == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                                        AppLog.i("TM wireless video145 H.264 output format: ${decoder.outputFormat}")
                                    } else if (nextOutput == MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED) {
                                        Unit
                                    } else {
                                        break
                                    }
                                }
                            }

                            // Zero-size outputs are released without rendering and are not counted
                            // as processed.
                            if (newestOutput.size <= 0) {
                                decoder.releaseOutputBuffer(newestOutput.index, false)
                                continue
                            }
                            // Schedule frames due within MAX_RENDER_AHEAD_NANOS; release all others
                            // immediately.
                            val targetNanos = newestOutput.presentationTimeUs * 1_000L
                            val aheadNanos = targetNanos - System.nanoTime()
                            if (aheadNanos in 1L..MAX_RENDER_AHEAD_NANOS) {
                                decoder.releaseOutputBuffer(newestOutput.index, targetNanos)
                                session.scheduledFrames++
                            } else {
                                decoder.releaseOutputBuffer(newestOutput.index, true)
                                recordImmediateOutputTiming(session, aheadNanos)
                            }
                            accountProcessedOutput(session, presented = true)
                        }
                    }
                } catch (error: Throwable) {
                    // Only the current session reports a failure. Clearing running makes the next
                    // decode restart it, and origin stops the keyframe request if a newer session
                    // has taken over.
                    if (sessionCurrent(session)) {
                        AppLog.w("TM wireless video145 H.264 render loop failed: ${error.message}")
                        session.running = false
                        requestKeyframe(session.epoch, origin = session)
                    }
                    break
                }
            }
        } finally {
            session.running = false
            // When the scope is lost, no later decode will call stopLocked for this session, so
            // the thread releases the codec itself.
            if (!scopeCurrent(session.epoch)) session.releaseCodec()
        }
    }

    /**
     * Cancelled only counts the event and stops the session if it is still the stored one. Expired
     * logs the age of the unit, measured from receivedTimeUs when that is positive and otherwise
     * from the start of the wait, then stops and forces a keyframe if the session is still the
     * stored one. Example age: received 1_000_000 µs, now 1_050_000 µs, age 50_000 µs.
     */
    private fun abortInputWaitLocked(
        decision: WirelessVideoInputWait.Decision,
        session: DecoderSession,
        inputWaitStartUs: Long,
        receivedTimeUs: Long,
        negativeProbeCount: Int
    ) {
        when (decision) {
            WirelessVideoInputWait.Decision.Cancelled -> {
                inputWaitCancelled++
                if (this.session === session) stopLocked("input wait cancelled")
            }
            WirelessVideoInputWait.Decision.Expired -> {
                val count = ++inputWaitExpired
                val nowUs = System.nanoTime() / 1_000L
                val ageUs = if (receivedTimeUs > 0L) nowUs - receivedTimeUs
                    else nowUs - inputWaitStartUs
                AppLog.w(
                    "TM wireless video145 input wait expired: count=$count " +
                        "probes=$negativeProbeCount waitUs=${nowUs - inputWaitStartUs} " +
                        "ageUs=$ageUs inFlight=${session.fedFrames - session.renderedFrames}"
                )
                if (this.session !== session) return
                stopLocked("input wait expired")
                requestKeyframe(session.epoch, forceLocalResync = true)
            }
            else -> Unit
        }
    }

    /**
     * One more budget check between polls. Poll means go ahead, and its timeout is ignored here.
     * Any other decision is handled as in the wait loop and gives false.
     */
    private fun canQueueInputLocked(
        inputWait: WirelessVideoInputWait,
        session: DecoderSession,
        inputWaitStartUs: Long,
        receivedTimeUs: Long,
        negativeProbeCount: Int
    ): Boolean {
        val decision = inputWait.next(System.nanoTime() / 1_000L, sessionCurrent(session))
        if (decision is WirelessVideoInputWait.Decision.Poll) return true
        abortInputWaitLocked(
            decision = decision,
            session = session,
            inputWaitStartUs = inputWaitStartUs,
            receivedTimeUs = receivedTimeUs,
            negativeProbeCount = negativeProbeCount
        )
        return false
    }

    /**
     * A frame counts as late when aheadNanos is zero or negative. Example: -3_500_000 ns records
     * 3_500 µs late. Frames more than 100 ms ahead count as immediate but not late.
     */
    private fun recordImmediateOutputTiming(session: DecoderSession, aheadNanos: Long) {
        session.immediateFrames++
        if (aheadNanos <= 0L) {
            session.lateImmediateFrames++
            session.maxOutputLateUs = maxOf(session.maxOutputLateUs, -aheadNanos / 1_000L)
        }
    }

    /**
     * Ignores outputs from a superseded session. Because dropped frames also refresh
     * lastRenderedMs, the stall check in decode treats drops as progress.
     */
    private fun accountProcessedOutput(session: DecoderSession, presented: Boolean) {
        if (!sessionCurrent(session)) return
        session.renderedFrames++
        session.lastRenderedMs = SystemClock.elapsedRealtime()
        if (!presented) return
        session.presentedFrames++
        CarPlayPerformanceMonitor.onVideoRendered()
        // The periodic log fires only when a presented frame brings the processed count to a
        // multiple of 300, and not on the first frame.
        if (!session.firstFrameRendered) {
            session.firstFrameRendered = true
            AppLog.i("TM wireless video145 first H.264 frame rendered")
            if (sessionCurrent(session)) {
                onFirstFrame?.invoke()
            }
        } else if (session.renderedFrames % 300L == 0L) {
            AppLog.i(
                "TM wireless video145 H.264 processed=${session.renderedFrames} " +
                    "presented=${session.presentedFrames} " +
                    "coalesced=${session.coalescedLateFrames} " +
                    "scheduled=${session.scheduledFrames} " +
                    "immediate=${session.immediateFrames} " +
                    "lateImmediate=${session.lateImmediateFrames} " +
                    "maxOutputLateUs=${session.maxOutputLateUs}"
            )
        }
    }

    /**
     * Clears session first, so the render thread and any feeder fail their sessionCurrent checks.
     * It then waits up to 400 ms for the render thread, unless called on that thread, releases the
     * codec, and logs the session's counters together with the input-wait counters.
     */
    private fun stopLocked(reason: String) {
        val oldSession = session
        session = null
        syncAcquired = false
        if (oldSession == null) return
        oldSession.running = false
        val renderThread = oldSession.renderThread
        oldSession.renderThread = null
        if (renderThread != null && renderThread !== Thread.currentThread()) {
            // Give the render thread a short time to leave dequeueOutputBuffer; a timeout is ignored.
            runCatching { renderThread.join(400L) }
        }
        // Release is idempotent; if the input feeder still holds the codec, it finishes the release.
        oldSession.releaseCodec()
        AppLog.i(
            "TM wireless video145 bare H.264 decoder stopped: $reason; " +
                "fed=${oldSession.fedFrames} rendered=${oldSession.renderedFrames} " +
                "scheduled=${oldSession.scheduledFrames} " +
                "presented=${oldSession.presentedFrames} " +
                "coalesced=${oldSession.coalescedLateFrames} " +
                "immediate=${oldSession.immediateFrames} " +
                "lateImmediate=${oldSession.lateImmediateFrames} " +
                "maxOutputLateUs=${oldSession.maxOutputLateUs} " +
                "waitRecovered=$inputWaitRecovered " +
                "extendedRecovered=$inputWaitExtendedRecovered " +
                "waitExpired=$inputWaitExpired " +
                "waitCancelled=$inputWaitCancelled"
        )
    }

    /**
     * An exception from isCurrent, an interrupted thread, a closed renderer or a changed surface
     * epoch all count as out of scope.
     */
    private fun scopeCurrent(decodeEpoch: Long): Boolean =
        !closed.get() && surfaceEpoch.get() == decodeEpoch &&
            !Thread.currentThread().isInterrupted && runCatching { isCurrent() }.getOrDefault(false)

    /**
     * Adds the session's running flag and its identity as the stored session to the scope check.
     */
    private fun sessionCurrent(decodeSession: DecoderSession): Boolean =
        decodeSession.running && session === decodeSession && scopeCurrent(decodeSession.epoch)

    /**
     * These accumulate over the renderer's lifetime across sessions, are written under the lock,
     * and are only logged.
     */
    private var inputWaitRecovered = 0L
    private var inputWaitExtendedRecovered = 0L
    private var inputWaitExpired = 0L
    private var inputWaitCancelled = 0L

    /**
     * Skipped when out of scope or when origin is no longer the stored session. A forced request
     * ignores the cooldown but still stamps the time. Example: forced at 10_600 ms, then an
     * unforced request at 11_200 ms is suppressed, since 600 < 1000. Scope is checked again before
     * invoking the callback.
     */
    private fun requestKeyframe(
        expectedEpoch: Long,
        origin: DecoderSession? = null,
        forceLocalResync: Boolean = false
    ) {
        if (!scopeCurrent(expectedEpoch) || (origin != null && session !== origin)) return
        val now = SystemClock.elapsedRealtime()
        while (true) {
            val last = lastKeyframeRequestMs.get()
            if (!forceLocalResync && now - last < KEYFRAME_COOLDOWN_MS) return
            if (lastKeyframeRequestMs.compareAndSet(last, now)) break
        }
        if (scopeCurrent(expectedEpoch) && (origin == null || session === origin)) onKeyframeNeeded?.invoke()
    }

    /**
     * Finds the first 3-byte (00 00 01) or 4-byte (00 00 00 01) start code and returns the low
     * five bits of the byte after it, or -1 if none is found. Example: 00 00 00 01 67 matches the
     * 4-byte form, and 0x67 & 0x1f = 7, an SPS.
     */
    private fun firstNalType(data: ByteArray, offset: Int, length: Int): Int {
        val end = offset + length
        var index = offset
        while (index + 4 < end) {
            val nal = when {
                data[index].toInt() == 0 && data[index + 1].toInt() == 0 && data[index + 2].toInt() == 1 -> index + 3
                index + 4 < end && data[index].toInt() == 0 && data[index + 1].toInt() == 0 &&
                    data[index + 2].toInt() == 0 && data[index + 3].toInt() == 1 -> index + 4
                else -> -1
            }
            if (nal in offset until end) return data[nal].toInt() and 0x1f
            index++
        }
        return -1
    }

    companion object {
        /**
         * "video/avc" is the MediaCodec MIME type for H.264.
         */
        private const val MIME = "video/avc"
        // An SPS or IDR NAL unit is accepted as the first sync point.
        private const val NAL_SPS = 7
        private const val NAL_IDR = 5
        /**
         * Bounds each render-loop output dequeue to 20 ms.
         */
        private const val OUTPUT_TIMEOUT_US = 20_000L
        /**
         * Minimum gap between unforced keyframe requests.
         */
        private const val KEYFRAME_COOLDOWN_MS = 1_000L
        /**
         * Used both as the in-flight threshold for stall detection and as the cap on outputs
         * inspected per coalescing pass.
         */
        private const val MAX_IN_FLIGHT_FRAMES = 12L
        /**
         * Time without any processed output that, together with the in-flight threshold, counts as
         * a stall.
         */
        private const val OUTPUT_STALL_MS = 750L
        // Recoveries after at least this many failed input probes count as extended.
        private const val LEGACY_NEGATIVE_PROBES = 3
        // Frames due further ahead than this are released immediately instead of scheduled.
        private const val MAX_RENDER_AHEAD_NANOS = 100_000_000L

        /**
         * Snapshot of one dequeued output, held while newer outputs are probed.
         */
        private data class OutputFrame(
            val index: Int,
            val size: Int,
            val presentationTimeUs: Long
        )
    }
}
