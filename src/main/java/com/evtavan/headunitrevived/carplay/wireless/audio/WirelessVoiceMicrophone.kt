/*
 * Captures mono 16-bit microphone audio on one worker thread, cuts it into fixed-size frames and
 * passes them through a small bounded queue to a second worker that Opus-encodes each frame, wraps
 * it with the packetizer and hands the packet to the supplied sender for the peer address. One
 * atomic state goes from NEW to ACTIVE on start and then to CLOSED or FAILED, and both workers
 * recheck it at almost every step so they wind down soon after close or a failure. The queue keeps
 * only the newest frames and the sender drops frames older than a deadline, so delay stays bounded
 * instead of backing up. Cleanup runs once: it interrupts the workers, releases the recorder,
 * clears the queue, closes codec and packetizer, then joins the workers within a deadline.
 */
package com.evtavan.headunitrevived.carplay.wireless.audio

import android.Manifest
import android.content.Context
import android.media.AudioFormat
import android.media.AudioRecord
import android.media.MediaRecorder
import android.media.audiofx.AcousticEchoCanceler
import android.media.audiofx.AudioEffect
import android.media.audiofx.AutomaticGainControl
import android.media.audiofx.NoiseSuppressor
import android.os.Build
import android.os.Process
import androidx.core.content.PermissionChecker
import com.evtavan.headunitrevived.utils.AppLog
import com.evtavan.headunitrevived.utils.Settings
import java.io.Closeable
import java.net.InetAddress
import java.util.ArrayDeque
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.atomic.AtomicLong
import java.util.concurrent.atomic.AtomicReference
import java.util.concurrent.locks.ReentrantLock
import kotlin.concurrent.withLock

/**
 * Bounded real-time CarPlay microphone producer.
 */
class WirelessVoiceMicrophone(
    context: Context,
    private val profile: WirelessVoiceAudioProfile,
    framesPerPacket: Int,
    key: ByteArray,
    private val peer: InetAddress,
    private val peerPort: Int,
    private val packetSender: (packet: ByteArray, peer: InetAddress, peerPort: Int) -> Unit,
    private val onFailure: (String) -> Unit = { reason ->
        AppLog.w("CarPlay wireless microphone failed: $reason")
    }
) : Closeable {

    // One frame of PCM as little-endian bytes; timestampSamples counts samples since capture
    // began, and capturedAtNanos is the nanoTime of the read that completed the frame, used for
    // the age check.
    private data class CapturedFrame(
        val pcmLittleEndian: ByteArray,
        val timestampSamples: Long,
        val capturedAtNanos: Long
    )

    // Runs before the encoder and packetizer initializers below, so invalid arguments throw before
    // either is created.
    init {
        require(profile.channels == 1) { "Wireless microphone requires mono audio" }
        require(profile.sampleRate in SUPPORTED_SAMPLE_RATES) {
            "Unsupported wireless microphone rate"
        }
        require(framesPerPacket > 0) { "Wireless microphone requires an exact frame size" }
        require(peerPort in 1..65535) { "Invalid wireless microphone port" }
        require(key.size == 32) { "Invalid wireless microphone key size" }
    }

    private val appContext = context.applicationContext
    private val settings = Settings(appContext)
    private val encoder = WirelessOpusEncoder(
        sampleRate = profile.sampleRate,
        channels = profile.channels,
        framesPerPacket = framesPerPacket,
        bitrate = OPUS_BITRATE
    )
    // If the packetizer cannot be built, the already created encoder is closed before rethrowing,
    // so a failed constructor does not leave it open.
    private val packetizer = try {
        WirelessVoiceRtpPacketizer(
            key = key,
            nonceSequence = WirelessVoiceNonceSequence.processWide
        )
    } catch (error: Throwable) {
        runCatching { encoder.close() }
        throw error
    }

    private val samplesPerFrame = encoder.samplesPerFrame
    private val frameBytes = samplesPerFrame * PCM_BYTES_PER_SAMPLE
    // Allowed age of a queued frame: the time a full queue of frames covers, but never below 40
    // ms. For example 960 samples at 48000 Hz gives 960 * 8 / 48000 s = 160 ms, while 80 samples
    // at 16000 Hz gives exactly the 40 ms floor.
    private val maximumFrameAgeNanos = maxOf(
        MINIMUM_FRAME_DEADLINE_NANOS,
        samplesPerFrame.toLong() * QUEUE_CAPACITY * TimeUnit.SECONDS.toNanos(1L) / profile.sampleRate
    )

    // Only start moves NEW to ACTIVE, only fail moves ACTIVE to FAILED, and close sets CLOSED from
    // any state; the workers treat any value other than ACTIVE as a signal to stop.
    private val state = AtomicInteger(STATE_NEW)
    // Makes cleanup run its body once, whether reached through fail, close or both.
    private val cleanupStarted = AtomicBoolean(false)
    // Published by the capture worker so cleanup, on another thread, can release the live
    // recorder.
    private val recorder = AtomicReference<RecorderSession?>(null)
    // Held while start creates and publishes the workers, so cleanup's snapshot sees either both
    // threads or neither.
    private val workersLock = Any()
    private val queueLock = ReentrantLock()
    private val queueChanged = queueLock.newCondition()
    // Guarded by queueLock and never longer than QUEUE_CAPACITY.
    private val queue = ArrayDeque<CapturedFrame>(QUEUE_CAPACITY)

    @Volatile private var captureThread: Thread? = null
    @Volatile private var senderThread: Thread? = null

    // Diagnostic counters, only reported in the closing log line.
    private val capturedSamples = AtomicLong(0)
    private val capturedFrames = AtomicLong(0)
    private val sentPackets = AtomicLong(0)
    private val overflowDrops = AtomicLong(0)
    private val staleDrops = AtomicLong(0)

    // Only the first call made while NEW proceeds; later calls, or calls after close, return at
    // once. The state is rechecked after taking the lock and after starting the sender because
    // close may run concurrently.
    fun start() {
        if (!state.compareAndSet(STATE_NEW, STATE_ACTIVE)) return
        try {
            synchronized(workersLock) {
                if (!isActive()) return
                val sender = Thread(::senderLoop, "tm-carplay-wireless-mic-send").apply {
                    isDaemon = true
                }
                val capture = Thread(::captureLoop, "tm-carplay-wireless-mic-capture").apply {
                    isDaemon = true
                }
                senderThread = sender
                captureThread = capture
                // The sender starts first so it is already waiting when the first frame is queued.
                sender.start()
                if (!isActive()) return
                capture.start()
            }
        } catch (error: Throwable) {
            // Has no effect unless the state is still ACTIVE.
            fail("microphone worker start failed (${error.javaClass.simpleName})")
        }
    }

    private fun isActive(): Boolean = state.get() == STATE_ACTIVE

    // Opens and starts a recorder, then accumulates reads into samples until a full frame is
    // ready, converts it to bytes and queues it. Any failure while active goes through fail; the
    // finally block always releases the session this thread opened.
    private fun captureLoop() {
        var session: RecorderSession? = null
        val samples = ShortArray(samplesPerFrame)
        runCatching {
            // Raising the priority is best effort; a refusal is ignored.
            Process.setThreadPriority(Process.THREAD_PRIORITY_AUDIO)
        }

        try {
            if (!isActive()) return
            session = createRecorderSession()
            if (!isActive()) return
            // If cleanup already cleared the slot, this still succeeds, but the loop sees the
            // changed state and the finally block releases the session.
            check(recorder.compareAndSet(null, session)) { "Wireless microphone already opened" }
            // startRecording returns false when cleanup has already released the session.
            if (!isActive() || !session.startRecording()) return
            if (!isActive()) return

            AppLog.i("CarPlay wireless microphone recording: source=${session.source} " +
                "rate=${profile.sampleRate} frameSamples=$samplesPerFrame " +
                "bufferBytes=${session.bufferBytes}")

            // Position in samples up to which the current frame is filled; partial reads add to it
            // until it reaches samplesPerFrame.
            var offset = 0
            var timestampSamples = 0L
            var lastProgressNanos = System.nanoTime()
            var firstCapture = true
            while (isActive()) {
                val remaining = samplesPerFrame - offset
                // On API 23 and later a non-blocking read lets the loop keep checking the state
                // and the progress watchdog.
                val read = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    session.audioRecord.read(samples, offset, remaining, AudioRecord.READ_NON_BLOCKING)
                } else {
                    session.audioRecord.read(samples, offset, remaining)
                }
                if (!isActive()) return
                when {
                    read > 0 -> {
                        if (read > remaining) {
                            throw IllegalStateException("AudioRecord returned an oversized frame")
                        }
                        capturedSamples.addAndGet(read.toLong())
                        offset += read
                        lastProgressNanos = System.nanoTime()
                        if (firstCapture) {
                            firstCapture = false
                            AppLog.i("CarPlay wireless microphone first PCM capture")
                        }
                        if (offset == samplesPerFrame) {
                            // The frame is stamped with the time its last samples arrived, not
                            // when it started.
                            val capturedAtNanos = lastProgressNanos
                            val pcm = ByteArray(frameBytes)
                            // Each 16-bit sample is written low byte first: 0x1234 becomes 0x34,
                            // 0x12 and -2 becomes 0xFE, 0xFF.
                            samples.forEachIndexed { index, sample ->
                                pcm[index * 2] = sample.toByte()
                                pcm[index * 2 + 1] = (sample.toInt() ushr 8).toByte()
                            }
                            val frame = CapturedFrame(
                                pcmLittleEndian = pcm,
                                timestampSamples = timestampSamples,
                                capturedAtNanos = capturedAtNanos
                            )
                            // The timestamp advances by one frame for every captured frame, e.g.
                            // 0, 960, 1920, so frames dropped later leave gaps instead of shifting
                            // later timestamps.
                            timestampSamples += samplesPerFrame
                            capturedFrames.incrementAndGet()
                            enqueue(frame)
                            // The samples array is reused; the queued frame owns its own byte
                            // copy.
                            offset = 0
                        }
                    }
                    read == 0 -> {
                        // An empty read while the recorder is no longer recording means capture
                        // has stopped, which is treated as a failure.
                        if (session.audioRecord.recordingState != AudioRecord.RECORDSTATE_RECORDING) {
                            throw IllegalStateException("AudioRecord stopped recording unexpectedly")
                        }
                        // Fails once two seconds pass with no samples since the last successful
                        // read.
                        if (System.nanoTime() - lastProgressNanos >= CAPTURE_PROGRESS_TIMEOUT_NANOS) {
                            throw IllegalStateException(
                                "AudioRecord did not deliver microphone samples within the deadline"
                            )
                        }
                        // The non-blocking read returned nothing yet.
                        // Short bounded sleep avoids a busy spin.
                        Thread.sleep(EMPTY_READ_BACKOFF_MS)
                    }
                    else -> throw IllegalStateException("AudioRecord read failed ($read)")
                }
            }
        } catch (_: InterruptedException) {
            // Interrupts sent by cleanup arrive after the state has left ACTIVE, so they end the
            // loop without reporting a failure.
            if (isActive()) fail("microphone capture interrupted")
        } catch (error: Throwable) {
            if (isActive()) fail("microphone capture failed: ${safeReason(error)}")
        } finally {
            // The slot is cleared only if it still holds this session, but the session is closed
            // either way; its close ignores repeat calls.
            samples.fill(0)
            session?.let {
                recorder.compareAndSet(it, null)
                it.close()
            }
        }
    }

    // Checks the permission, sizes a frame-aligned buffer, maps the configured source and builds
    // the AudioRecord with the requested effects; on any throw, everything created so far is
    // released before rethrowing.
    private fun createRecorderSession(): RecorderSession {
        val permission = PermissionChecker.checkSelfPermission(
            appContext,
            Manifest.permission.RECORD_AUDIO
        )
        check(permission == PermissionChecker.PERMISSION_GRANTED) {
            "RECORD_AUDIO permission is unavailable"
        }

        val minimumBuffer = AudioRecord.getMinBufferSize(
            profile.sampleRate,
            AudioFormat.CHANNEL_IN_MONO,
            AudioFormat.ENCODING_PCM_16BIT
        )
        // getMinBufferSize reports errors as negative values, so the range check rejects those as
        // well as sizes above the 256 KiB cap.
        check(minimumBuffer in 1..MAX_RECORD_BUFFER_BYTES) {
            "AudioRecord minimum buffer is unsupported ($minimumBuffer)"
        }
        // Buffer holds at least four frames, or the platform minimum if larger.
        val requestedBuffer = maxOf(
            minimumBuffer.toLong(),
            frameBytes.toLong() * RECORD_BUFFER_FRAMES
        )
        // Rounds up to whole frames. With 1920-byte frames and a 8000-byte minimum, 8000 rounds up
        // to 5 frames, 9600 bytes.
        val frameAligned = ((requestedBuffer + frameBytes - 1) / frameBytes) * frameBytes
        check(frameAligned in 1..MAX_RECORD_BUFFER_BYTES.toLong()) {
            "AudioRecord buffer exceeds limit"
        }

        // Stored setting values 0 to 4 and 100 select a source; any other value falls back to
        // DEFAULT.
        val configuredSource = settings.micInputSource
        // Bluetooth SCO sources are captured through VOICE_COMMUNICATION;
        // SCO itself is not started for wireless CarPlay.
        val audioSource = when (configuredSource) {
            0 -> MediaRecorder.AudioSource.DEFAULT
            1 -> MediaRecorder.AudioSource.MIC
            2 -> MediaRecorder.AudioSource.VOICE_RECOGNITION
            3 -> MediaRecorder.AudioSource.VOICE_COMMUNICATION
            4, 100 -> {
                AppLog.i(
                    "CarPlay wireless microphone source=$configuredSource uses " +
                        "VOICE_COMMUNICATION; Bluetooth SCO is not started for wireless CarPlay"
                )
                MediaRecorder.AudioSource.VOICE_COMMUNICATION
            }
            else -> MediaRecorder.AudioSource.DEFAULT
        }

        var audioRecord: AudioRecord? = null
        val effects = ArrayList<AudioEffect>(3)
        return try {
            audioRecord = AudioRecord(
                audioSource,
                profile.sampleRate,
                AudioFormat.CHANNEL_IN_MONO,
                AudioFormat.ENCODING_PCM_16BIT,
                frameAligned.toInt()
            )
            // Construction can leave the recorder uninitialized without throwing, so the state is
            // checked here.
            if (audioRecord.state != AudioRecord.STATE_INITIALIZED) {
                throw IllegalStateException("AudioRecord initialization failed")
            }
            val sessionId = audioRecord.audioSessionId
            // Effects need a valid session id and are skipped if the microphone was closed
            // meanwhile.
            if (sessionId > 0 && isActive()) {
                addEffect(
                    effects = effects,
                    label = "AEC",
                    requested = settings.micEchoCanceler,
                    available = AcousticEchoCanceler::isAvailable,
                    create = { AcousticEchoCanceler.create(sessionId) }
                )
                addEffect(
                    effects = effects,
                    label = "NS",
                    requested = settings.micNoiseSuppressor,
                    available = NoiseSuppressor::isAvailable,
                    create = { NoiseSuppressor.create(sessionId) }
                )
                addEffect(
                    effects = effects,
                    label = "AGC",
                    requested = settings.micAutoGainControl,
                    available = AutomaticGainControl::isAvailable,
                    create = { AutomaticGainControl.create(sessionId) }
                )
            }
            // From here the session owns the recorder and the enabled effects and releases them on
            // close.
            RecorderSession(audioRecord, effects, audioSource, frameAligned.toInt())
        } catch (error: Throwable) {
            effects.forEach { effect -> runCatching(effect::release) }
            audioRecord?.let { runCatching(it::release) }
            throw error
        }
    }

    // Adds one optional effect; errors are logged and never thrown, so recording goes on without
    // it. An effect is kept only if setEnabled returns SUCCESS and it then reports enabled;
    // otherwise it is released.
    private fun addEffect(
        effects: MutableList<AudioEffect>,
        label: String,
        requested: Boolean,
        available: () -> Boolean,
        create: () -> AudioEffect?
    ) {
        if (!requested || !isActive()) return
        var effect: AudioEffect? = null
        try {
            if (!available()) {
                AppLog.i("CarPlay wireless microphone $label unavailable on this device")
                return
            }
            effect = create()
            if (effect != null && effect.setEnabled(true) == AudioEffect.SUCCESS && effect.enabled) {
                effects.add(effect)
                AppLog.i("CarPlay wireless microphone $label enabled for this recording session")
            } else {
                runCatching { effect?.release() }
                AppLog.w("CarPlay wireless microphone $label could not be enabled")
            }
        } catch (error: Throwable) {
            runCatching { effect?.release() }
            AppLog.w(
                "CarPlay wireless microphone $label unavailable " +
                    "(${error.javaClass.simpleName})"
            )
        }
    }

    // Queues a frame under the lock, evicting the oldest when full so the newest audio is kept.
    private fun enqueue(frame: CapturedFrame) {
        queueLock.withLock {
            // After shutdown the frame is zeroed and discarded instead of queued.
            if (!isActive()) {
                frame.pcmLittleEndian.fill(0)
                return
            }
            // With 8 frames queued, a ninth evicts the oldest and zeroes its PCM.
            if (queue.size == QUEUE_CAPACITY) {
                queue.removeFirst().pcmLittleEndian.fill(0)
                val drops = overflowDrops.incrementAndGet()
                // Logs the first overflow and then every 64th, keeping log volume bounded.
                if (drops == 1L || drops % 64L == 0L) {
                    AppLog.w("CarPlay wireless microphone queue overflow: " +
                        "dropped=$drops newest=$QUEUE_CAPACITY")
                }
            }
            queue.addLast(frame)
            // Wakes the sender if it is waiting for an empty queue.
            queueChanged.signal()
        }
    }

    // Takes frames one at a time and encodes and sends each outside the lock, so capture can keep
    // queueing meanwhile.
    private fun senderLoop() {
        try {
            while (isActive()) {
                val frame = queueLock.withLock {
                    if (queue.isEmpty() && isActive()) {
                        // The wait is bounded so the loop rechecks the state even if no signal
                        // comes.
                        queueChanged.await(QUEUE_WAIT_MS, TimeUnit.MILLISECONDS)
                    }
                    if (isActive()) queue.pollFirst() else null
                } ?: continue
                // false means the state left ACTIVE during processing.
                if (!processFrame(frame)) return
            }
        } catch (_: InterruptedException) {
            if (isActive()) fail("microphone sender interrupted")
        } catch (error: Throwable) {
            if (isActive()) fail("microphone encode/send failed: ${safeReason(error)}")
        }
    }

    // Returns false once the microphone is no longer active and true otherwise, including when a
    // stale frame is dropped. Age is checked both before and after encoding because encoding
    // itself takes time.
    private fun processFrame(frame: CapturedFrame): Boolean {
        var encoded: ByteArray? = null
        try {
            if (!isActive()) return false
            if (System.nanoTime() - frame.capturedAtNanos > maximumFrameAgeNanos) {
                staleDrops.incrementAndGet()
                return true
            }
            encoded = encoder.encode(frame.pcmLittleEndian)
            if (!isActive()) return false
            if (System.nanoTime() - frame.capturedAtNanos > maximumFrameAgeNanos) {
                staleDrops.incrementAndGet()
                return true
            }
            val packet = packetizer.packet(encoded, frame.timestampSamples)
            // The encoded payload is zeroed once packetized; the packet itself is passed on
            // unchanged.
            encoded.fill(0)
            encoded = null
            if (!isActive()) return false
            packetSender(packet, peer, peerPort)
            // Only the first sent packet is logged.
            if (isActive() && sentPackets.incrementAndGet() == 1L) {
                AppLog.i("CarPlay wireless microphone first encrypted Opus packet sent")
            }
            return true
        } finally {
            // Runs on every exit path, so the frame's PCM is zeroed whether it was sent, dropped
            // or failed.
            encoded?.fill(0)
            frame.pcmLittleEndian.fill(0)
        }
    }

    // Only the first failure while ACTIVE acts; after close or an earlier failure it returns.
    // Cleanup runs before the callback, and a throwing callback is only logged.
    private fun fail(reason: String) {
        if (!state.compareAndSet(STATE_ACTIVE, STATE_FAILED)) return
        AppLog.w("CarPlay wireless microphone failed: $reason")
        cleanup()
        runCatching { onFailure(reason) }.exceptionOrNull()?.let { error ->
            AppLog.w("CarPlay wireless microphone failure callback threw (${error.javaClass.simpleName})")
        }
    }

    // Setting CLOSED unconditionally makes later fail calls no-ops and keeps start from running;
    // cleanup itself ignores repeat calls.
    override fun close() {
        state.set(STATE_CLOSED)
        cleanup()
    }

    // May run on a worker thread when a loop calls fail, so the current thread is excluded from
    // being interrupted and joined.
    private fun cleanup() {
        if (!cleanupStarted.compareAndSet(false, true)) return
        val workers = synchronized(workersLock) {
            listOfNotNull(captureThread, senderThread)
        }

        val currentWorker = Thread.currentThread()
        workers.filter { it !== currentWorker }.forEach(Thread::interrupt)

        // Release the recorder before waiting for the workers.
        recorder.getAndSet(null)?.close()

        // Zeroes and drops queued frames, then wakes any waiting sender so it sees the changed
        // state.
        queueLock.withLock {
            queue.forEach { frame -> frame.pcmLittleEndian.fill(0) }
            queue.clear()
            queueChanged.signalAll()
        }

        runCatching { encoder.close() }
        runCatching { packetizer.close() }

        // One 500 ms deadline is shared by both joins rather than given to each.
        val deadline = System.nanoTime() + TimeUnit.MILLISECONDS.toNanos(WORKER_CLOSE_WAIT_MS)
        workers.forEach { worker ->
            if (worker === currentWorker) return@forEach
            val remaining = deadline - System.nanoTime()
            if (remaining <= 0) return@forEach
            try {
                // At least 1 ms, since join(0) would wait without limit.
                worker.join(TimeUnit.NANOSECONDS.toMillis(remaining).coerceAtLeast(1L))
            } catch (_: InterruptedException) {
                // Restores the interrupt flag and skips the remaining wait for this worker.
                Thread.currentThread().interrupt()
                return@forEach
            }
        }
        if (workers.any { it !== currentWorker && it.isAlive }) {
            // Workers still alive after the deadline are left behind; capture and codec
            // are already closed.
            AppLog.w("CarPlay wireless microphone worker shutdown deadline reached; capture/codec closed")
        }

        AppLog.i("CarPlay wireless microphone closed: samples=${capturedSamples.get()} " +
            "frames=${capturedFrames.get()} sent=${sentPackets.get()} " +
            "overflow=${overflowDrops.get()} stale=${staleDrops.get()} " +
            "frameSamples=$samplesPerFrame queue=$QUEUE_CAPACITY")
    }

    // The message is cut to 160 characters.
    private fun safeReason(error: Throwable): String {
        return "${error.javaClass.simpleName}: ${(error.message ?: "").take(160)}"
    }

    // Owns one AudioRecord and its effects; startStopLock keeps start and release from
    // overlapping.
    internal class RecorderSession(
        val audioRecord: AudioRecord,
        private val effects: List<AudioEffect>,
        val source: Int,
        val bufferBytes: Int
    ) : Closeable {
        private val released = AtomicBoolean(false)
        private val startStopLock = Any()

        fun startRecording(): Boolean {
            synchronized(startStopLock) {
                if (released.get()) return false
                // Started only after confirming initialization, and checked afterwards that
                // recording really began.
                check(audioRecord.state == AudioRecord.STATE_INITIALIZED) {
                    "AudioRecord is not initialized"
                }
                audioRecord.startRecording()
                check(audioRecord.recordingState == AudioRecord.RECORDSTATE_RECORDING) {
                    "AudioRecord did not enter the recording state"
                }
                return true
            }
        }

        override fun close() {
            // The flag is set before taking the lock, so a startRecording blocked on the lock then
            // sees it and returns false.
            if (!released.compareAndSet(false, true)) return
            synchronized(startStopLock) {
                runCatching {
                    // Stopping happens only while recording; errors from stop or release are
                    // ignored so every resource still gets released.
                    if (audioRecord.recordingState == AudioRecord.RECORDSTATE_RECORDING) {
                        audioRecord.stop()
                    }
                }
                effects.forEach { effect -> runCatching(effect::release) }
                runCatching(audioRecord::release)
            }
        }
    }

    companion object {
        /**
         * Values of the shared state field.
         */
        private const val STATE_NEW = 0
        private const val STATE_ACTIVE = 1
        private const val STATE_CLOSED = 2
        private const val STATE_FAILED = 3

        private const val PCM_BYTES_PER_SAMPLE = 2
        private const val RECORD_BUFFER_FRAMES = 4
        /**
         * Upper limit for both the platform minimum and the frame-aligned buffer.
         */
        private const val MAX_RECORD_BUFFER_BYTES = 256 * 1024
        /**
         * Maximum number of queued frames; also sets the frame age deadline.
         */
        private const val QUEUE_CAPACITY = 8
        private const val OPUS_BITRATE = 48_000
        /**
         * Longest single wait by the sender before it rechecks the state.
         */
        private const val QUEUE_WAIT_MS = 100L
        // A silent or stalled microphone must not keep the capture worker
        // reading forever; this watchdog bounds the time without samples.
        private const val CAPTURE_PROGRESS_TIMEOUT_NANOS = 2L * 1_000_000_000L
        // Pause after an empty non-blocking read. Keep the pause bounded.
        private const val EMPTY_READ_BACKOFF_MS = 2L
        // Lower bound for how old a queued frame may get before it is dropped.
        private const val MINIMUM_FRAME_DEADLINE_NANOS = 40L * 1_000_000L
        /**
         * Total time cleanup waits for both workers to finish.
         */
        private const val WORKER_CLOSE_WAIT_MS = 500L
        /**
         * Capture rates accepted by the constructor.
         */
        private val SUPPORTED_SAMPLE_RATES = setOf(16_000, 24_000, 48_000)
    }
}
