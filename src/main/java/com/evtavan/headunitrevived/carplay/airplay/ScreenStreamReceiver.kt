/*
 * Accepts an encrypted screen video stream on a TCP server socket, decrypts each frame, maps its
 * timestamp onto a playout timeline and publishes codec configs and frames to the media bus. start
 * launches one daemon thread that accepts connections one at a time and hands each to consume.
 * consume reads a fixed 128-byte header and then a body, repeating until running is cleared or a
 * read or check throws. The frame counters and nonce counter are advanced on that thread, and
 * close reads them for its summary log after clearing running and closing the server.
 */
package com.evtavan.headunitrevived.carplay.airplay

import android.os.Process
import com.evtavan.headunitrevived.carplay.CarPlayMediaBus
import com.evtavan.headunitrevived.carplay.net.CarPlayNetworkBinding
import com.evtavan.headunitrevived.carplay.net.CarPlayTcpConnection
import com.evtavan.headunitrevived.diagnostics.CarPlayPerformanceMonitor
import com.evtavan.headunitrevived.utils.AppLog

import java.io.Closeable
import java.io.DataInputStream
import java.io.EOFException
import java.util.concurrent.atomic.AtomicBoolean

import kotlin.concurrent.thread
import kotlin.math.max
import kotlin.math.min

internal class ScreenStreamReceiver(
    network: CarPlayNetworkBinding,
    private val key: ByteArray,
    mediaClock: CarPlayMediaClock,
    private val latencyMs: Int,
    private val videoTransport: CarPlayVideoTransport,
    private val bus: CarPlayMediaBus = CarPlayMediaBus
) : Closeable {
    private val server = network.openTcpServer()
    private val running = AtomicBoolean(true)
    private val started = AtomicBoolean(false)
    private val loggedFirstFrame = AtomicBoolean(false)
    private val timeline = CarPlayVideoTimeline(mediaClock, latencyMs, videoTransport)
    /**
     * Nonce sequence for frame decryption: the post-increment gives the first frame nonce 0. It is
     * a field, so it is not reset when a new connection is accepted.
     */
    private var counter = 0L
    private var frameCount = 0L
    private var configCount = 0L
    private var lateFrameCount = 0L
    private var discontinuityCount = 0L

    val port: Int get() = server.port

    fun start() {
        // Only the first call starts a thread; later calls return at once.
        if (!started.compareAndSet(false, true)) return
        thread(isDaemon = true, name = "tm-carplay-video") {
            if (videoTransport == CarPlayVideoTransport.WIFI) {
                Process.setThreadPriority(Process.THREAD_PRIORITY_DISPLAY)
            }
            while (running.get()) {
                try {
                    // A null result from accept skips straight to the running check, so close is
                    // noticed between waits; use closes the connection whether consume returns or
                    // throws.
                    server.accept(1_000)?.use(::consume)
                } catch (_: EOFException) {
                    // EOF usually means the sender closed mid-read; the loop then goes back to
                    // accept the next connection.
                    if (running.get()) AppLog.i("CarPlay screen socket reached EOF")
                } catch (t: Throwable) {
                    if (running.get()) AppLog.e("CarPlay screen receiver failed", t)
                }
            }
        }
    }

    private fun consume(connection: CarPlayTcpConnection) {
        val input = DataInputStream(connection.input)
        // The header buffer is reused for every message and is also the AAD for decrypting the
        // frame that follows, so it must stay unchanged until CarPlayCrypto.open has run.
        val rawHeader = ByteArray(128)
        var body = ByteArray(INITIAL_BODY_BUFFER_BYTES)
        while (running.get()) {
            input.readFully(rawHeader)
            val header = CarPlayScreenHeader.parse(rawHeader)
            // A failed check throws, ends this connection via use, and is logged by the catch-all
            // in start.
            check(header.bodySize in 0..MAX_BODY) { "Invalid CarPlay video body size ${header.bodySize}" }
            // The buffer only grows and never shrinks, so bytes past bodySize are stale; every
            // later use is bounded by bodySize. Example: 64 KiB buffer, bodySize 100000 gives
            // max(100000, min(131072, MAX_BODY)) = 131072. bodySize 300000 gives 300000. The check
            // above keeps every size within MAX_BODY.
            if (header.bodySize > body.size) {
                val nextSize = max(
                    header.bodySize.toLong(),
                    min(body.size.toLong() * 2L, MAX_BODY.toLong())
                ).toInt()
                body = ByteArray(nextSize)
            }
            input.readFully(body, 0, header.bodySize)

            when (header.opcode) {
                CarPlayScreenOpcode.VIDEO_CONFIG -> {
                    if (header.clearScreen) {
                        AppLog.i("CarPlay video requested clear screen")
                    } else {
                        // Copying to bodySize drops the stale tail left from earlier, larger
                        // messages.
                        val config = body.copyOf(header.bodySize)
                        val parsed = parseConfig(config)
                        configCount++
                        timeline.configure(header.respectTimestamps)
                        AppLog.i(
                            "CarPlay video config: codec=${parsed.first} bytes=${parsed.second.size} " +
                                "size=${header.width}x${header.height} flags=0x${header.flags.toString(16)} " +
                                "respectPts=${header.respectTimestamps} latencyMs=$latencyMs " +
                                "transport=${videoTransport.diagnosticName} effectivePlayoutMs=${timeline.effectivePlayoutLatencyMs}"
                        )
                        bus.publishVideoConfig(
                            CarPlayMediaBus.VideoConfig(
                                codec = parsed.first,
                                data = parsed.second,
                                width = header.width,
                                height = header.height,
                                respectTimestamps = header.respectTimestamps,
                                latencyMs = latencyMs
                            )
                        )
                    }
                }

                CarPlayScreenOpcode.VIDEO_FRAME -> {
                    // A body shorter than the tag cannot hold a valid authenticated frame.
                    check(header.bodySize >= CHACHA_TAG_BYTES) { "Encrypted CarPlay video frame is too short: ${header.bodySize}" }
                    // The counter is advanced before open runs, so it moves even if decryption
                    // throws.
                    val encodedFrame = CarPlayCrypto.open(
                        key = key,
                        nonce = CarPlayCrypto.counterNonce(counter++),
                        encrypted = body,
                        offset = 0,
                        length = header.bodySize,
                        aad = rawHeader
                    )
                    val frameTiming = timeline.map(header.presentationTimestamp, System.nanoTime())
                    // A frame counts as late when lateByUs exceeds twice latencyMs in
                    // microseconds, with latencyMs taken as at least 1. Example: latencyMs 100
                    // gives 200000 µs; latencyMs 0 gives 2000 µs.
                    frameCount++
                    if (frameTiming.discontinuity) discontinuityCount++
                    if (frameTiming.lateByUs > latencyMs.coerceAtLeast(1) * 2_000L) {
                        lateFrameCount++
                        if (lateFrameCount == 1L || lateFrameCount % 120L == 0L) {
                            // Logs only the first late frame and every 120th after it, to limit
                            // log volume.
                            AppLog.w(
                                "CarPlay video late frame: lateUs=${frameTiming.lateByUs} " +
                                    "lateTotal=$lateFrameCount clock=${frameTiming.usedSynchronizedClock}"
                            )
                        }
                    }
                    // Logged once per receiver, not once per connection.
                    if (loggedFirstFrame.compareAndSet(false, true)) {
                        AppLog.i(
                            "CarPlay video first frame decrypted: bytes=${encodedFrame.size} " +
                                "pts=0x${header.presentationTimestamp.toULong().toString(16)} " +
                                "clock=${frameTiming.usedSynchronizedClock}"
                        )
                    }
                    // Uses the same lateness threshold as the counter above.
                    CarPlayPerformanceMonitor.onVideoReceived(
                        bytes = encodedFrame.size,
                        late = frameTiming.lateByUs > latencyMs.coerceAtLeast(1) * 2_000L,
                        discontinuity = frameTiming.discontinuity
                    )
                    // Only the first eight frames get a hex dump of up to 24 leading bytes and
                    // their NAL types.
                    if (frameCount <= 8L) {
                        val prefix = encodedFrame.take(24).joinToString("") { "%02x".format(it.toInt() and 0xFF) }
                        AppLog.i(
                            "CarPlay video frame#$frameCount bytes=${encodedFrame.size} " +
                                "nalTypes=${avccNalTypes(encodedFrame)} prefix=$prefix"
                        )
                    }
                    bus.publishVideoFrame(
                        CarPlayMediaBus.VideoFrame(
                            data = encodedFrame,
                            presentationTimeUs = frameTiming.presentationTimeUs,
                            receivedTimeUs = frameTiming.receivedTimeUs,
                            sourceTimestamp = header.presentationTimestamp,
                            interesting = header.interestingFrame
                        )
                    )
                }
                CarPlayScreenOpcode.KEEP_ALIVE,
                CarPlayScreenOpcode.KEEP_ALIVE_WITH_BODY,
                CarPlayScreenOpcode.IGNORE -> Unit

                else -> AppLog.i("CarPlay ignored screen opcode=${header.opcode}")
            }
        }
    }

    /**
     * Scans for a four-byte ASCII box type and returns the bytes after it together with the
     * matching codec. Scanning starts at index 4, and payloads shorter than 9 bytes skip the loop.
     * If neither tag is found, the codec is guessed from bytes 5 and 8, and the whole payload is
     * returned unchanged.
     */
    private fun parseConfig(payload: ByteArray): Pair<CarPlayMediaBus.VideoCodec, ByteArray> {
        for (index in 4 until payload.size - 4) {
            when (String(payload, index, 4, Charsets.US_ASCII)) {
                "avcC" -> return CarPlayMediaBus.VideoCodec.H264 to payload.copyOfRange(index + 4, payload.size)
                "hvcC" -> return CarPlayMediaBus.VideoCodec.H265 to payload.copyOfRange(index + 4, payload.size)
            }
        }
        // No avcC/hvcC box found: guess the codec from the NAL header bytes.
        return (if (payload.size >= 9 && (payload[5].toInt() and 0x1F) > 0 && (payload[8].toInt() and 0x1F) == 7) {
            CarPlayMediaBus.VideoCodec.H264
        } else {
            CarPlayMediaBus.VideoCodec.H265
        }) to payload
    }

    /**
     * Walks length-prefixed NAL units: a 4-byte big-endian length, then the unit. It records the
     * low five bits of each unit's first byte, up to 12 entries. It stops at a non-positive length
     * or one that overruns the frame. Example: 00 00 00 02 65 88 gives length 2 and type 0x65 and
     * 0x1F = 5, so the result is "5".
     */
    private fun avccNalTypes(frame: ByteArray): String {
        val result = mutableListOf<Int>()
        var index = 0
        while (index + 4 <= frame.size && result.size < 12) {
            val length = ((frame[index].toInt() and 0xFF) shl 24) or
                ((frame[index + 1].toInt() and 0xFF) shl 16) or
                ((frame[index + 2].toInt() and 0xFF) shl 8) or
                (frame[index + 3].toInt() and 0xFF)
            if (length <= 0 || index + 4 + length > frame.size) break
            result += frame[index + 4].toInt() and 0x1F
            index += 4 + length
        }
        return if (result.isEmpty()) "unknown" else result.joinToString(",")
    }

    override fun close() {
        // running is cleared before the server closes, so errors raised by the closing socket are
        // not logged by the receive thread.
        running.set(false)
        runCatching { server.close() }
        AppLog.i("CarPlay screen receiver closed: configs=$configCount frames=$frameCount late=$lateFrameCount discontinuities=$discontinuityCount")
    }

    companion object {
        /**
         * Upper bound for one message body and for growing the body buffer.
         */
        private const val MAX_BODY = 8 * 1024 * 1024
        private const val CHACHA_TAG_BYTES = 16
        private const val INITIAL_BODY_BUFFER_BYTES = 64 * 1024
    }
}
