/*
 * Receives encrypted RTP audio on a UDP data socket, decrypts each packet, feeds it into a jitter
 * buffer and plays it out paced against the RTP clock. start launches three daemon threads: a
 * receiver that calls consume, a playout loop that drains the jitter buffer, and a control-socket
 * reader that discards what it reads. consume and playoutLoop share the jitter buffer under
 * jitterLock, and jitterChanged wakes the playout thread when a packet arrives. Playout goes to
 * onAudioPayload when it is given, otherwise to a media-bus stream opened in start; close stops
 * the threads and closes that stream.
 */
package com.evtavan.headunitrevived.carplay.airplay

import android.os.SystemClock
import com.evtavan.headunitrevived.carplay.CarPlayAudioCodec
import com.evtavan.headunitrevived.carplay.CarPlayAudioProfile
import com.evtavan.headunitrevived.carplay.CarPlayMediaBus
import com.evtavan.headunitrevived.carplay.audio.CarPlayAudioStreamInfo
import com.evtavan.headunitrevived.carplay.net.CarPlayNetworkBinding
import com.evtavan.headunitrevived.diagnostics.CarPlayPerformanceMonitor
import com.evtavan.headunitrevived.utils.AppLog
import java.io.Closeable
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress
import java.net.SocketException
import java.net.SocketTimeoutException
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.locks.LockSupport
import java.util.concurrent.locks.ReentrantLock
import kotlin.concurrent.thread
import kotlin.concurrent.withLock

/**
 * key decrypts every data packet. compressedPayload defaults to true for every codec except
 * PCM_16, and the RTP clock rate and frames per packet default to the profile's sample rate and
 * framesPerPacket.
 */
internal class AudioStreamReceiver(
    network: CarPlayNetworkBinding,
    private val type: Int,
    private val format: Long,
    private val profile: CarPlayAudioProfile,
    framesPerPacket: Int,
    bufferedLatencyMs: Int = 0,
    private val key: ByteArray,
    private val compressedPayload: Boolean = profile.codec != CarPlayAudioCodec.PCM_16,
    rtpClockRate: Int = profile.sampleRate,
    rtpFramesPerPacket: Int = framesPerPacket,
    private val audioType: String = "",
    private val onAudioPayload: ((ByteArray, Long) -> Unit)? = null,
    private val onFirstPacket: (() -> Unit)? = null
) : Closeable {
    /**
     * The receive loops catch SocketTimeoutException, so each blocked receive returns regularly
     * and rechecks running.
     */
    private val dataSocket: DatagramSocket = network.openDatagramSocket(1000)
    private val controlSocket: DatagramSocket = network.openDatagramSocket(1000)
    private val running = AtomicBoolean(true)
    /**
     * Flips once, on the first packet that decrypts, so onFirstPacket fires at most once.
     */
    private val active = AtomicBoolean(false)
    /**
     * Makes start run only once; a second call returns at once.
     */
    private val started = AtomicBoolean(false)
    /**
     * start and close both take this lock, so a stream published in start is either seen and
     * closed by close, or never published once running is false.
     */
    private val audioLifecycleLock = Any()
    private val jitterLock = ReentrantLock()
    private val jitterChanged = jitterLock.newCondition()
    private val bufferPolicy = CarPlayAudioBufferPolicies.resolve(
        compressed = compressedPayload,
        sampleRate = profile.sampleRate,
        framesPerPacket = framesPerPacket,
        bufferedLatencyMs = bufferedLatencyMs
    )
    private val jitter = CarPlayRtpAudioJitterBuffer(
        pcmBytesPerFrame = if (compressedPayload) 0 else profile.channels * 2,
        compressedFramesPerPacket = rtpFramesPerPacket.takeIf { it > 0 } ?: 1,
        capacityPackets = bufferPolicy.capacityPackets,
        startupPackets = bufferPolicy.startupPackets,
        startupWaitMs = bufferPolicy.startupWaitMs,
        gapWaitMs = bufferPolicy.gapWaitMs
    )
    @Volatile
    private var audioStream: CarPlayAudioStreamInfo? = null
    // Playout is paced against the RTP clock with the policy's buffer latency so jitter is absorbed.
    private val pacer = CarPlayRtpAudioPacer(rtpClockRate, bufferPolicy.pacerLatencyMs)
    /**
     * The receive thread sets this on a resync, and the playout thread clears it and resets the
     * pacer before timing its next frame.
     */
    private val pacerResetRequested = AtomicBoolean(false)
    private var playoutThread: Thread? = null
    /**
     * Only the receive thread increments this. Warnings are logged for the first failure and every
     * 25th after that.
     */
    private var decryptFailures = 0L
    /**
     * These three fields are used only with a callback, and only to log timing for the first six
     * packets.
     */
    private var wirelessPreviousSequence: Int? = null
    private var wirelessPreviousTimestamp: Long? = null
    private var wirelessTimingPackets = 0

    val dataPort: Int get() = dataSocket.localPort
    val controlPort: Int get() = controlSocket.localPort

    /**
     * Packets are dropped without error once the receiver is closed. A SocketException is logged
     * only while running, because close closing the socket also raises one.
     */
    fun send(packet: ByteArray, peer: InetAddress, peerPort: Int) {
        if (!running.get() || dataSocket.isClosed) return
        try {
            dataSocket.send(DatagramPacket(packet, packet.size, peer, peerPort))
        } catch (error: SocketException) {
            if (running.get()) {
                AppLog.w("CarPlay audio stream $type send stopped: ${error.message}")
            }
        }
    }

    fun start() {
        synchronized(audioLifecycleLock) {
            if (!running.get() || !started.compareAndSet(false, true)) return
            // When a callback is given, audio goes to onAudioPayload and no media-bus stream is
            // opened.
            if (onAudioPayload == null) {
                audioStream = CarPlayMediaBus.publishAudioStreamStarting(
                    type,
                    bufferPolicy.deferOutputStart,
                    audioType
                )
            }
        }
        AppLog.i(
            "CarPlay audio stream $type buffer capacity=${bufferPolicy.capacityPackets} " +
                "startup=${bufferPolicy.startupPackets} wait=${bufferPolicy.startupWaitMs}ms"
        )
        playoutThread = thread(name = "tm-carplay-audio-playout-$type", isDaemon = true) {
            playoutLoop()
        }
        thread(name = "tm-carplay-audio-$type", isDaemon = true) {
            // The buffer is reused for every receive, so consume gets a copy trimmed to the
            // datagram's length.
            val buffer = ByteArray(65536)
            while (running.get()) {
                try {
                    val packet = DatagramPacket(buffer, buffer.size)
                    dataSocket.receive(packet)
                    consume(buffer.copyOf(packet.length))
                } catch (_: SocketTimeoutException) {
                } catch (error: Throwable) {
                    if (running.get()) AppLog.e("CarPlay audio receiver failed", error)
                }
            }
        }
        // Packets on the control socket are only drained and never parsed. A failure after close
        // ends this thread.
        thread(name = "tm-carplay-rtcp-$type", isDaemon = true) {
            val buffer = ByteArray(2048)
            while (running.get()) try {
                controlSocket.receive(DatagramPacket(buffer, buffer.size))
            } catch (_: SocketTimeoutException) {
            } catch (_: Throwable) {
                if (!running.get()) return@thread
            }
        }
    }

    private fun consume(packet: ByteArray) {
        // 36 bytes is the smallest layout: a 12-byte header, a 16-byte tag and an 8-byte nonce
        // trailer, with an empty ciphertext.
        if (packet.size < 36) return

        // The first two header bytes are skipped. sequence is read as an unsigned 16-bit field and
        // timestamp as an unsigned 32-bit field.
        val header = ByteBuffer.wrap(packet, 0, 12).order(ByteOrder.BIG_ENDIAN)
        header.get()
        header.get()
        val sequence = header.short.toInt() and 0xFFFF
        val timestamp = header.int.toLong() and 0xFFFFFFFFL

        // Header bytes 4 to 11 are the authenticated data. The ciphertext ends 24 bytes before the
        // packet's end and is followed by the tag. The last 8 bytes fill the end of a 12-byte
        // nonce whose first 4 bytes stay zero.
        val aad = packet.copyOfRange(4, 12)
        val ciphertext = packet.copyOfRange(12, packet.size - 24)
        val tag = packet.copyOfRange(packet.size - 24, packet.size - 8)
        val nonce = ByteArray(12)
        packet.copyInto(nonce, 4, packet.size - 8, packet.size)

        val clear = runCatching { CarPlayCrypto.open(key, nonce, CarPlayCrypto.concat(ciphertext, tag), aad) }
            .getOrElse {
                decryptFailures++
                CarPlayPerformanceMonitor.onAudioDecryptFailure()
                if (decryptFailures == 1L || decryptFailures % 25L == 0L) {
                    AppLog.w("CarPlay audio stream $type decrypt failure count=$decryptFailures: ${it.message}")
                }
                return
            }

        if (onAudioPayload != null && wirelessTimingPackets < 6) {
            // Masking handles wrap-around: a previous sequence of 65535 followed by 0 gives a step
            // of 1.
            val sequenceStep = wirelessPreviousSequence?.let { (sequence - it) and 0xFFFF }
            val timestampStep = wirelessPreviousTimestamp?.let { (timestamp - it) and 0xFFFFFFFFL }
            AppLog.i(
                "CarPlay wireless voice RTP type=$type seq=$sequence " +
                    "sequenceStep=$sequenceStep timestampStep=$timestampStep payloadBytes=${clear.size}"
            )
            wirelessPreviousSequence = sequence
            wirelessPreviousTimestamp = timestamp
            wirelessTimingPackets++
        }

        if (active.compareAndSet(false, true)) {
            AppLog.i("CarPlay audio stream $type decrypted first packet; format=0x${format.toString(16)}")
            onFirstPacket?.invoke()
        }

        // Offering and signalling under jitterLock wakes a playout thread waiting on
        // jitterChanged.
        val result = jitterLock.withLock {
            val accepted = jitter.offer(
                CarPlayRtpAudioFrame(
                    sequence = sequence,
                    timestamp = timestamp,
                    payload = clear
                ),
                SystemClock.elapsedRealtime()
            )
            jitterChanged.signal()
            accepted
        }
        CarPlayPerformanceMonitor.onAudioReceived(clear.size)
        when (result) {
            CarPlayRtpAudioJitterBuffer.OfferResult.RESYNCHRONIZED -> {
                CarPlayPerformanceMonitor.onAudioResynchronized()
                // The playout thread resets the pacer before its next frame, so the new sequence
                // window starts with fresh timing.
                pacerResetRequested.set(true)
                AppLog.w("CarPlay audio stream $type jitter window resynchronized at seq=$sequence")
            }
            CarPlayRtpAudioJitterBuffer.OfferResult.TIMESTAMP_LATE -> logLatePacket("timestamp")
            CarPlayRtpAudioJitterBuffer.OfferResult.LATE -> logLatePacket("sequence")
            else -> Unit
        }
    }

    private fun playoutLoop() {
        while (running.get()) {
            val playout = try {
                jitterLock.withLock {
                    // Polls until a frame is due. Otherwise it waits for the buffer's suggested
                    // time, clamped to 1 to 1000 ms, or until consume or close signals. If running
                    // turns false it yields null and the outer loop ends.
                    while (running.get()) {
                        val current = SystemClock.elapsedRealtime()
                        jitter.poll(current)?.let { return@withLock it }
                        val waitMs = jitter.waitTimeMs(current).coerceIn(1L, 1000L)
                        jitterChanged.await(waitMs, TimeUnit.MILLISECONDS)
                    }
                    null
                }
            } catch (_: InterruptedException) {
                // close interrupts this thread, but the interrupt ends the loop only once running
                // is false.
                if (running.get()) continue else return
            } ?: continue

            if (playout.concealed) {
                CarPlayPerformanceMonitor.onAudioGap()
                val stats = jitterLock.withLock { jitter.snapshot() }
                // Gaps are logged for the first missing packet and every 25th after that.
                if (stats.missing == 1L || stats.missing % 25L == 0L) {
                    AppLog.w("CarPlay audio stream $type gap: missing=${stats.missing} concealed=${stats.concealed}")
                }
            }

            // A concealed frame without a payload delivers nothing.
            val payload = playout.payload ?: continue
            if (pacerResetRequested.getAndSet(false)) pacer.reset()
            // The pacer returns how long to wait until this RTP timestamp is due, and the thread
            // parks for that time.
            val waitNanos = pacer.waitNanos(playout.timestamp, System.nanoTime())
            if (waitNanos > 0L) LockSupport.parkNanos(waitNanos)
            // close may run during the park, so running is checked again before delivery.
            if (!running.get() || Thread.currentThread().isInterrupted) continue

            val deliverPayload = onAudioPayload
            if (deliverPayload != null) {
                deliverPayload(payload, playout.timestamp)
                continue
            }
            audioStream?.let { output ->
                CarPlayMediaBus.publishAudioFrame(output, format, payload)
            }
        }
    }

    private fun logLatePacket(reason: String) {
        val stats = jitterLock.withLock { jitter.snapshot() }
        val total = stats.late + stats.timestampLate
        // Both kinds of late packet share one throttle: a log for the first one and for every
        // 50th.
        if (total == 1L || total % 50L == 0L) {
            AppLog.i(
                "CarPlay audio stream $type ignored $reason-late RTP packet; " +
                    "late=${stats.late} timestampLate=${stats.timestampLate} duplicate=${stats.duplicate}"
            )
        }
    }

    override fun close() {
        val closingStream = synchronized(audioLifecycleLock) {
            // Only the first close goes on. Taking the stream under the lock stops start from
            // publishing a new one afterward.
            if (!running.compareAndSet(true, false)) return
            audioStream.also { audioStream = null }
        }
        closingStream?.let {
            runCatching { CarPlayMediaBus.publishAudioStreamClosed(it) }
                .onFailure { AppLog.w("CarPlay audio output cleanup: ${it.javaClass.simpleName}") }
        }
        // Closing the sockets unblocks the receive threads. signalAll and the interrupt wake the
        // playout thread from its wait or its park.
        dataSocket.close()
        controlSocket.close()
        jitterLock.withLock { jitterChanged.signalAll() }
        playoutThread?.interrupt()
        pacer.reset()
        val stats = jitterLock.withLock { jitter.snapshot() }
        AppLog.i(
            "CarPlay audio stream $type closed: accepted=${stats.accepted} " +
                "played=${stats.played} missing=${stats.missing} concealed=${stats.concealed} " +
                "duplicate=${stats.duplicate} late=${stats.late + stats.timestampLate} " +
                "resync=${stats.resynchronized} decryptFailures=$decryptFailures"
        )
    }
}
