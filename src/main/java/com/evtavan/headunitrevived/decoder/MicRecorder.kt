package com.evtavan.headunitrevived.decoder

import android.annotation.SuppressLint
import android.content.Context
import android.media.AudioFormat
import android.media.AudioRecord
import android.media.MediaRecorder
import android.media.audiofx.AcousticEchoCanceler
import android.media.audiofx.NoiseSuppressor
import com.evtavan.headunitrevived.utils.AppLog
import com.evtavan.headunitrevived.utils.Settings
import kotlin.concurrent.thread

/** Captures the microphone as mono 16-bit little-endian PCM and hands each read to the listener. */
class MicRecorder(private val sampleRate: Int, context: Context) {
    interface Listener {
        fun onMicDataAvailable(mic_buf: ByteArray, mic_audio_len: Int)
    }

    private val settings = Settings(context)

    @Volatile
    private var listener: Listener? = null

    @Volatile
    private var record: AudioRecord? = null

    private var echoCanceler: AcousticEchoCanceler? = null
    private var noiseSuppressor: NoiseSuppressor? = null

    fun setListener(listener: Listener?) {
        this.listener = listener
    }

    /** 0 once capture runs; -1 when the microphone cannot be opened. */
    @SuppressLint("MissingPermission")
    fun start(): Int {
        if (record != null) return 0
        val minimum = AudioRecord.getMinBufferSize(sampleRate, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT)
        val source = when (settings.micInputSource) {
            1 -> MediaRecorder.AudioSource.MIC
            2 -> MediaRecorder.AudioSource.VOICE_RECOGNITION
            3, 4, 100 -> MediaRecorder.AudioSource.VOICE_COMMUNICATION
            else -> MediaRecorder.AudioSource.DEFAULT
        }
        val created = runCatching {
            AudioRecord(source, sampleRate, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, maxOf(minimum, sampleRate / 5))
        }.getOrNull()
        if (created == null || created.state != AudioRecord.STATE_INITIALIZED) {
            created?.release()
            AppLog.w("MicRecorder: microphone unavailable")
            return -1
        }
        if (settings.micEchoCanceler && AcousticEchoCanceler.isAvailable()) echoCanceler = AcousticEchoCanceler.create(created.audioSessionId)?.also { it.enabled = true }
        if (settings.micNoiseSuppressor && NoiseSuppressor.isAvailable()) noiseSuppressor = NoiseSuppressor.create(created.audioSessionId)?.also { it.enabled = true }
        created.startRecording()
        record = created
        thread(isDaemon = true, name = "tm-mic-recorder") {
            val buffer = ByteArray(sampleRate / 50 * 2)
            while (record === created) {
                val read = created.read(buffer, 0, buffer.size)
                if (read > 0) listener?.onMicDataAvailable(buffer, read) else if (read < 0) break
            }
        }
        return 0
    }

    fun stop() {
        val current = record ?: return
        record = null
        runCatching { current.stop() }
        echoCanceler?.release()
        echoCanceler = null
        noiseSuppressor?.release()
        noiseSuppressor = null
        current.release()
    }
}
