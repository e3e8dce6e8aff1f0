/*
 * Runs one wireless voice audio channel. An AudioStreamReceiver takes keyed downlink packets and
 * hands each payload to decode, which turns Opus into PCM and publishes it on CarPlayMediaBus
 * under the stream info that start announced. An optional microphone sends its packets through the
 * same receiver. WirelessVoiceLifecycle guards all of this: start runs once, decode output and
 * microphone start only take effect while active, and close tears everything down once. The
 * microphone is started only when an acknowledgement method or the first authenticated downlink
 * packet makes the start gate return true.
 */
package com.evtavan.headunitrevived.carplay.wireless.audio

import android.content.Context
import com.evtavan.headunitrevived.carplay.CarPlayAudioFormat
import com.evtavan.headunitrevived.carplay.CarPlayMediaBus
import com.evtavan.headunitrevived.carplay.airplay.AudioStreamReceiver
import com.evtavan.headunitrevived.carplay.audio.CarPlayAudioStreamInfo
import com.evtavan.headunitrevived.carplay.net.CarPlayNetworkBinding
import com.evtavan.headunitrevived.utils.AppLog
import java.io.Closeable
import java.net.InetAddress

internal class WirelessVoiceAudioStream(
    context: Context,
    network: CarPlayNetworkBinding,
    val type: Int,
    private val profile: WirelessVoiceAudioProfile,
    framesPerPacket: Int,
    outputKey: ByteArray,
    inputKey: ByteArray,
    peer: InetAddress,
    microphonePort: Int,
    private val audioType: String
) : Closeable {
    private val lifecycle = WirelessVoiceLifecycle()
    private val micGate = WirelessVoiceStartGate()
    /**
     * This is a private copy, so it can be zeroed on close or on failed construction without
     * touching the caller's array.
     */
    private val downlinkKey = outputKey.copyOf()

    /**
     * It stays null unless type is 100 and microphonePort is positive.
     */
    private val microphone: WirelessVoiceMicrophone?
    private val decoder: WirelessOpusDecoder
    private val receiver: AudioStreamReceiver

    private var decodedPackets = 0L
    private var decodeFailures = 0L
    /**
     * lastTimestamp and lastDecodedSamples feed only the timing log for decoded packets 2 to 4.
     */
    private var lastTimestamp: Long? = null
    private var lastDecodedSamples = 0L
    /**
     * start sets this and close clears it. While it is null, decoded PCM is dropped instead of
     * published.
     */
    private var audioStream: CarPlayAudioStreamInfo? = null

    val dataPort: Int get() = receiver.dataPort
    val controlPort: Int get() = receiver.controlPort

    init {
        val createdDecoder = WirelessOpusDecoder(profile.sampleRate, profile.channels)
        var createdReceiver: AudioStreamReceiver? = null
        // If any step throws, the catch closes whatever was built, zeroes the key copy and
        // rethrows, so a failed constructor leaves no open receiver or decoder behind.
        try {
            // rate throws for any sample rate other than 16, 24 or 48 kHz. ticksForSamples returns
            // the sample count unchanged, so rtpFramesPerPacket equals framesPerPacket; for
            // example, 480 frames give 480 ticks.
            createdReceiver = AudioStreamReceiver(
                network = network,
                type = type,
                format = profile.flag,
                profile = CarPlayAudioFormat.profile(profile.pcmFormat)
                    ?: throw IllegalArgumentException("Required value was null."),
                framesPerPacket = framesPerPacket,
                key = downlinkKey,
                rtpClockRate = WirelessVoiceRtpClock.rate(profile.sampleRate),
                rtpFramesPerPacket = WirelessVoiceRtpClock.ticksForSamples(
                    samples = framesPerPacket.toLong(),
                    sampleRate = profile.sampleRate
                ).toInt(),
                onAudioPayload = ::decode,
                onFirstPacket = {
                    if (micGate.onAuthenticatedDownlink()) startMicrophone()
                }
            )

            microphone = if (
                type == 100 &&
                microphonePort > 0
            ) {
                WirelessVoiceMicrophone(
                    context = context,
                    profile = profile,
                    framesPerPacket = framesPerPacket,
                    key = inputKey,
                    peer = peer,
                    peerPort = microphonePort,
                    packetSender = createdReceiver::send,
                    onFailure = { reason ->
                        AppLog.w("CarPlay wireless microphone unavailable: $reason")
                    }
                )
            } else {
                null
            }
            decoder = createdDecoder
            receiver = createdReceiver
        } catch (error: Throwable) {
            createdReceiver?.close()
            createdDecoder.close()
            downlinkKey.fill(0)
            throw error
        }
    }

    /**
     * recordAlreadyAcknowledged lets an earlier record acknowledgement count right after setup.
     * Each gate call may open the start, but startMicrophone does nothing unless the lifecycle is
     * active.
     */
    fun onSetupAcknowledged(recordAlreadyAcknowledged: Boolean) {
        if (micGate.onSetupAcknowledged()) startMicrophone()
        if (recordAlreadyAcknowledged && micGate.onRecordAcknowledged()) startMicrophone()
    }

    fun onRecordAcknowledged() {
        if (micGate.onRecordAcknowledged()) startMicrophone()
    }

    private fun startMicrophone() {
        lifecycle.publishIfActive { microphone?.start() }
    }

    fun start() {
        lifecycle.startOnce {
            // The stream is published before receiver.start, so the first decoded packet already
            // finds audioStream set.
            audioStream = CarPlayMediaBus.publishAudioStreamStarting(
                type = type,
                deferPlayUntilFirstPcm = true,
                audioType = audioType
            )
            receiver.start()
            AppLog.i(
                "CarPlay wireless voice ready type=$type format=0x${profile.flag.toString(16)} " +
                    "rate=${profile.sampleRate} rtpClock=${WirelessVoiceRtpClock.rate(profile.sampleRate)} " +
                    "channels=${profile.channels} mic=${microphone != null}"
            )
        }
    }


    private fun decode(accessUnit: ByteArray, timestamp: Long) {
        try {
            val pcm = decoder.decode(accessUnit)
            if (pcm.isEmpty()) return
            // Swaps the two bytes of each 16-bit sample, which flips its byte order. An odd
            // trailing byte is left as it is.
            for (index in 0 until pcm.size - 1 step 2) {
                val value = pcm[index]
                pcm[index] = pcm[index + 1]
                pcm[index + 1] = value
            }
            // This runs under the lifecycle lock, so once close has begun nothing is published and
            // the counters stay frozen.
            lifecycle.publishIfActive {
                audioStream?.let {
                    CarPlayMediaBus.publishAudioFrame(
                        stream = it,
                        format = profile.pcmFormat,
                        data = pcm
                    )
                }
                decodedPackets++
                if (decodedPackets == 1L) {
                    AppLog.i(
                        "CarPlay wireless voice decoded first Opus packet type=$type " +
                            "bytes=${pcm.size}"
                    )
                } else if (decodedPackets <= 4L) {
                    // The mask keeps the delta in 32 bits across a timestamp wrap. For example, a
                    // last value of 0xFFFFFFF0 and a new value of 0x10 give 0x20, which is 32.
                    val delta = (timestamp - (lastTimestamp ?: timestamp)) and 0xFFFF_FFFFL
                    AppLog.i(
                        "CarPlay wireless voice timing type=$type rtpDelta=$delta " +
                            "expectedTicks=${WirelessVoiceRtpClock.ticksForSamples(
                                lastDecodedSamples,
                                profile.sampleRate
                            )}"
                    )
                }
                lastTimestamp = timestamp
                // Converts bytes to samples per channel at 2 bytes each. For example, 1920 bytes
                // in stereo give 1920 / 4 = 480.
                lastDecodedSamples = pcm.size.toLong() / (
                    profile.channels * 2
                )
            }
        } catch (error: Exception) {
            lifecycle.publishIfActive {
                decodeFailures++
                if (decodeFailures == 1L || decodeFailures % 25L == 0L) {
                    AppLog.w(
                        "CarPlay wireless voice decode failure type=$type count=$decodeFailures: ${error.message}"
                    )
                }
            }
        }
    }

    override fun close() {
        // beginClose lets only the first call through. It also makes later decode and
        // microphone-start calls no-ops.
        if (!lifecycle.beginClose()) return
        micGate.close()
        // The microphone, which is dropped when null, closes before the receiver it sends through,
        // and then the decoder closes. A failure in one is logged and does not stop the rest.
        listOfNotNull(
            microphone,
            receiver,
            decoder
        ).forEach { resource ->
            runCatching { resource.close() }.onFailure {
                AppLog.w("CarPlay wireless voice cleanup: ${it.javaClass.simpleName}")
            }
        }
        downlinkKey.fill(0)
        audioStream?.let(CarPlayMediaBus::publishAudioStreamClosed)
        audioStream = null
        AppLog.i(
            "CarPlay wireless voice closed type=$type decoded=$decodedPackets " +
                "failures=$decodeFailures"
        )
    }
}
