/*
 * Turns microphone capture into encrypted RTP packets. The recorder callback cuts PCM into
 * fixed-size frames, timestamps them and pushes them into a small ring. A daemon thread drains the
 * ring, byte-swaps, seals and hands packets to packetSender. The running and closed flags stop
 * both threads, and close cannot be undone.
 */
package com.evtavan.headunitrevived.carplay.airplay

import android.content.Context
import com.evtavan.headunitrevived.decoder.MicRecorder
import com.evtavan.headunitrevived.utils.AppLog
import java.io.Closeable
import java.net.InetAddress
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.locks.ReentrantLock
import kotlin.concurrent.thread
import kotlin.concurrent.withLock

/**
 * Captures little-endian 16-bit PCM from the mic and sends it as encrypted
 * big-endian RTP packets.
 */
internal class MicUplink(
    context: Context,
    private val key: ByteArray,
    private val peer: InetAddress,
    private val peerPort: Int,
    private val sampleRate: Int,
    private val channels: Int,
    private val payloadType: Int,
    frameMilliseconds: Int,
    private val packetSender: (ByteArray, InetAddress, Int) -> Unit
) : Closeable, MicRecorder.Listener {

    private val recorder = MicRecorder(sampleRate, context)
    /**
     * Example: 48000 Hz and 20 ms give 960 samples, so with 2 channels frameBytes is 960 * 2 * 2 =
     * 3840.
     */
    private val samplesPerFrame = (sampleRate * frameMilliseconds / 1_000).coerceAtLeast(1)
    private val frameBytes = samplesPerFrame * channels * 2
    private val assembler = PcmFrameAssembler(frameBytes)
    /**
     * Serializes the assembler and captureTimestamp between the capture callback and close.
     */
    private val captureLock = Any()
    private val queueLock = ReentrantLock()
    private val queueChanged = queueLock.newCondition()
    private val queue = BoundedAudioFrameRing<CapturedFrame>(MIC_RING_PACKETS)
    private val running = AtomicBoolean(false)
    private val closed = AtomicBoolean(false)

    private var sequence = 0
    private var captureTimestamp = 0L
    private var nonce = 0L
    private var sentPackets = 0L
    private var droppedPackets = 0L
    private var senderThread: Thread? = null

    fun start() {
        if (closed.get() || !running.compareAndSet(false, true)) return
        senderThread = thread(
            isDaemon = true,
            name = "tm-carplay-mic-uplink"
        ) { senderLoop() }
        recorder.setListener(this)
        // A nonzero result undoes the start: the flag is cleared, and the already running sender
        // thread is woken and interrupted so it exits.
        val startResult = recorder.start()
        if (startResult != 0) {
            running.set(false)
            queueLock.withLock { queueChanged.signalAll() }
            senderThread?.interrupt()
            AppLog.w("CarPlay mic could not start ($startResult)")
        }
    }

    override fun onMicDataAvailable(mic_buf: ByteArray, mic_audio_len: Int) {
        if (!running.get() || closed.get()) return
        synchronized(captureLock) {
            assembler.append(mic_buf, mic_audio_len) { frame ->
                if (!running.get() || closed.get()) return@append
                val item = CapturedFrame(frame, captureTimestamp)
                // Advances by one frame's sample count and wraps at 32 bits to fit the RTP
                // timestamp field.
                captureTimestamp = (captureTimestamp + samplesPerFrame) and 0xFFFFFFFFL
                val messageToSend = queueLock.withLock {
                    // A non-null result from offer counts as a drop. The warning is built under
                    // the lock but logged outside it, only on the first drop and every 25th.
                    val dropped = queue.offer(item)
                    queueChanged.signal()
                    if (dropped != null) {
                        droppedPackets++
                        if (droppedPackets == 1L || droppedPackets % 25L == 0L) {
                            "dropped=$droppedPackets; keeping newest ${queue.capacity} packets"
                        } else {
                            null
                        }
                    } else {
                        null
                    }
                }
                messageToSend?.let { AppLog.w("CarPlay mic ring overflow: $it") }
            }
        }
    }

    private fun senderLoop() {
        while (running.get() && !closed.get()) {
            val item = try {
                queueLock.withLock {
                    while (running.get() && !closed.get() && queue.size == 0) {
                        // The one-second timed wait rechecks the flags even if a signal is missed.
                        queueChanged.await(1, TimeUnit.SECONDS)
                    }
                    if (!running.get() || closed.get()) null else queue.poll()
                }
            } catch (e: InterruptedException) {
                // An interrupt while still running just retries; after a stop or close the thread
                // returns.
                if (running.get() && !closed.get()) continue else return
            } ?: continue
            send(item)
        }
    }

    private fun send(captured: CapturedFrame) {
        // Convert: source is LE PCM, AirPlay mic is BE PCM.
        val beBytes = captured.pcmLittleEndian.copyOf()
        // Swaps each byte pair in the copy; an odd trailing byte is left unchanged.
        var i = 0
        while (i + 1 < beBytes.size) {
            val tmp = beBytes[i]; beBytes[i] = beBytes[i + 1]; beBytes[i + 1] = tmp
            i += 2
        }

        // In order: version byte, payload type with the marker bit clear, 16-bit sequence, 32-bit
        // timestamp and a zero SSRC.
        val header = ByteBuffer.allocate(12).order(ByteOrder.BIG_ENDIAN).apply {
            put((0x80).toByte())                  // version
            put((payloadType and 0x7F).toByte())
            putShort((sequence and 0xFFFF).toShort())
            putInt(captured.timestamp.toInt())
            putInt(0)                              // SSRC
        }.array()

        // Header bytes 4 to 11, the timestamp and SSRC, are the associated data.
        val aad = header.copyOfRange(4, 12)
        val nonceSuffix = ByteBuffer.allocate(8).order(ByteOrder.LITTLE_ENDIAN)
            .putLong(nonce).array()
        // The nonce is four zero bytes followed by the little-endian counter, and the same 8
        // counter bytes are appended to the packet.
        val fullNonce = ByteArray(12); nonceSuffix.copyInto(fullNonce, 4)

        val encrypted = CarPlayCrypto.seal(key, fullNonce, beBytes, aad)
        val packet = CarPlayCrypto.concat(
            header,
            encrypted,
            nonceSuffix
        )

        packetSender(packet, peer, peerPort)
        // The sequence wraps at 16 bits and is updated only on the sender thread.
        sequence = (sequence + 1) and 0xFFFF
        nonce++
        sentPackets++
    }

    override fun close() {
        if (!closed.compareAndSet(false, true)) return
        running.set(false)
        recorder.setListener(null)
        recorder.stop()
        // Taking captureLock makes the reset wait for any capture callback already in progress.
        synchronized(captureLock) {
            assembler.reset()
        }
        queueLock.withLock {
            queue.clear()
            queueChanged.signalAll()
        }
        senderThread?.interrupt()
        // frameMs is derived from samplesPerFrame, so 960 samples at 48000 Hz logs 20.
        AppLog.i("CarPlay mic uplink closed: sent=$sentPackets dropped=$droppedPackets frameMs=${samplesPerFrame * 1_000 / sampleRate} ring=$MIC_RING_PACKETS")
    }

    private data class CapturedFrame(
        val pcmLittleEndian: ByteArray,
        val timestamp: Long
    )

    private companion object {
        const val MIC_RING_PACKETS = 8
    }
}
