package com.evtavan.headunitrevived.carplay.wireless

import com.evtavan.headunitrevived.carplay.wireless.audio.WirelessVoiceAudioProfile

/**
 * Audio format advertisement for wireless SessionConfig.
 *
 * iOS picks one supported stream format from this capability table.
 * Keep advertised bits in sync with the decoders/input paths.
 */
object WirelessCarPlayAudioFormats {
    /**
     * Each flag is a single bit, so formats combine with or; for example, compatibility output
     * PCM_48000_STEREO or PCM_16000_MONO is 0x8010.
     */
    private const val PCM_16000_MONO = 0x0000000000000010L
    private const val OPUS_24000_MONO = 0x0000000020000000L
    private const val OPUS_48000_MONO = 0x0000000040000000L
    private const val AAC_LC_48000_STEREO = 0x0000000000800000L
    private const val PCM_48000_STEREO = 0x0000000000008000L
    /**
     * The flags here are distinct, so voiceProfile finds at most one match whatever the list
     * order.
     */
    private val voiceProfiles = listOf(
        WirelessVoiceAudioProfile(OPUS_24000_MONO, 24_000, 1, 64),
        WirelessVoiceAudioProfile(0x0000000010000000L, 16_000, 1, 16),
        WirelessVoiceAudioProfile(OPUS_48000_MONO, 48_000, 1, 16_384)
    )

    /**
     * Only an exact single flag matches, so a combined mask such as 0x8010, or a flag with no
     * profile, returns null.
     */
    fun voiceProfile(format: Long): WirelessVoiceAudioProfile? =
        voiceProfiles.firstOrNull { it.flag == format }

    /**
     * Build the `audioFormats` array carried in SessionConfig.
     *
     * Each slot is `{type, audioType, audioOutputFormats, audioInputFormats?}`.
     */
    fun advertisedFormats(): Array<Map<String, Any>> = arrayOf(
        // type=100 streams
        mapOf(
            "type" to 100L, "audioType" to "compatibility",
            "audioOutputFormats" to (PCM_48000_STEREO or PCM_16000_MONO),
            "audioInputFormats" to PCM_16000_MONO,
        ),
        mapOf("type" to 100L, "audioType" to "alert",
            "audioOutputFormats" to OPUS_48000_MONO),
        mapOf("type" to 100L, "audioType" to "default",
            "audioOutputFormats" to OPUS_24000_MONO,
            "audioInputFormats" to OPUS_24000_MONO),
        mapOf("type" to 100L, "audioType" to "telephony",
            "audioOutputFormats" to OPUS_24000_MONO,
            "audioInputFormats" to OPUS_24000_MONO),
        mapOf("type" to 100L, "audioType" to "speechRecognition",
            "audioOutputFormats" to OPUS_24000_MONO,
            "audioInputFormats" to OPUS_24000_MONO),
        // type=101 streams
        mapOf("type" to 101L, "audioType" to "compatibility",
            "audioOutputFormats" to PCM_48000_STEREO),
        mapOf("type" to 101L, "audioType" to "default",
            "audioOutputFormats" to OPUS_48000_MONO),
        // type=102 = media stream
        mapOf("type" to 102L, "audioType" to "media",
            "audioOutputFormats" to AAC_LC_48000_STEREO),
    )
}
