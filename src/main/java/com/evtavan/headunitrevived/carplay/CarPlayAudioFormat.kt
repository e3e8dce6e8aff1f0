/*
 * Defines CarPlay audio format flags as single bits of a Long, so that several can be OR'd into
 * one mask. advertisedFormats builds the per-audio-type entries from such masks. profile turns one
 * chosen flag into its sample rate, channel count and codec, and it covers only the PCM and AAC-LC
 * flags.
 */
package com.evtavan.headunitrevived.carplay

/** CarPlay audio format flags and the profiles supported for them. */
object CarPlayAudioFormat {
    const val PCM_8000_MONO: Long = 1L shl 2
    const val PCM_8000_STEREO: Long = 1L shl 3
    const val PCM_16000_MONO: Long = 1L shl 4
    const val PCM_16000_STEREO: Long = 1L shl 5
    const val PCM_24000_MONO: Long = 1L shl 6
    const val PCM_24000_STEREO: Long = 1L shl 7
    const val PCM_32000_MONO: Long = 1L shl 8
    const val PCM_32000_STEREO: Long = 1L shl 9
    const val PCM_44100_MONO: Long = 1L shl 10
    const val PCM_44100_STEREO: Long = 1L shl 11
    const val PCM_48000_MONO: Long = 1L shl 14
    const val PCM_48000_STEREO: Long = 1L shl 15

    const val AAC_LC_44100_STEREO: Long = 1L shl 22
    const val AAC_LC_48000_STEREO: Long = 1L shl 23

    const val OPUS_16000_MONO: Long = 1L shl 28
    const val OPUS_24000_MONO: Long = 1L shl 29
    const val OPUS_48000_MONO: Long = 1L shl 30
    const val OPUS_MASK: Long = OPUS_16000_MONO or OPUS_24000_MONO or OPUS_48000_MONO

    private val supported = listOf(
        CarPlayAudioProfile(PCM_8000_MONO, 8_000, 1, CarPlayAudioCodec.PCM_16),
        CarPlayAudioProfile(PCM_8000_STEREO, 8_000, 2, CarPlayAudioCodec.PCM_16),
        CarPlayAudioProfile(PCM_16000_MONO, 16_000, 1, CarPlayAudioCodec.PCM_16),
        CarPlayAudioProfile(PCM_16000_STEREO, 16_000, 2, CarPlayAudioCodec.PCM_16),
        CarPlayAudioProfile(PCM_24000_MONO, 24_000, 1, CarPlayAudioCodec.PCM_16),
        CarPlayAudioProfile(PCM_24000_STEREO, 24_000, 2, CarPlayAudioCodec.PCM_16),
        CarPlayAudioProfile(PCM_32000_MONO, 32_000, 1, CarPlayAudioCodec.PCM_16),
        CarPlayAudioProfile(PCM_32000_STEREO, 32_000, 2, CarPlayAudioCodec.PCM_16),
        CarPlayAudioProfile(PCM_44100_MONO, 44_100, 1, CarPlayAudioCodec.PCM_16),
        CarPlayAudioProfile(PCM_44100_STEREO, 44_100, 2, CarPlayAudioCodec.PCM_16),
        CarPlayAudioProfile(PCM_48000_MONO, 48_000, 1, CarPlayAudioCodec.PCM_16),
        CarPlayAudioProfile(PCM_48000_STEREO, 48_000, 2, CarPlayAudioCodec.PCM_16),
        CarPlayAudioProfile(AAC_LC_44100_STEREO, 44_100, 2, CarPlayAudioCodec.AAC_LC),
        CarPlayAudioProfile(AAC_LC_48000_STEREO, 48_000, 2, CarPlayAudioCodec.AAC_LC)
    )

    /** Returns the supported profile for the given format flag, or null. */
    fun profile(selectedFormat: Long): CarPlayAudioProfile? {
        // The match is by equality against whole flags, so a mask with two or more bits set, or
        // any Opus flag, finds no entry and yields null; PCM_48000_STEREO (1 shl 15) returns 48000
        // Hz, 2 channels, PCM_16.
        val exact = supported.firstOrNull { it.flag == selectedFormat }
        return exact
    }

    /**
     * Format entries advertised for each audio type.
     */
    fun advertisedFormats(): Array<Map<String, Any>> {
        // Each mask is a sum of single bits: voiceInput is 64 + 16 + 4 = 84, mediaFormats is 2048
        // + 32768 = 34816, and telephony adds PCM_32000_MONO to defaultAudio for 64 + 16 + 256 =
        // 336.
        val voiceInput =
            PCM_24000_MONO or PCM_16000_MONO or PCM_8000_MONO
        val mediaFormats = PCM_44100_STEREO or PCM_48000_STEREO
        val defaultAudio = PCM_24000_MONO or PCM_16000_MONO
        val telephony = defaultAudio or PCM_32000_MONO
        val speechInput = 64L

        // A new array is built on every call; entries given a null input advertise output formats
        // only.
        return arrayOf(
            entry(100, "compatibility", voiceInput, voiceInput or mediaFormats),
            entry(101, "compatibility", null, mediaFormats),
            entry(100, "alert", null, mediaFormats),
            entry(100, "default", defaultAudio, defaultAudio),
            entry(100, "media", null, mediaFormats),
            entry(100, "telephony", telephony, telephony),
            entry(100, "speechRecognition", speechInput, speechInput),
            entry(101, "default", null, mediaFormats),
            entry(102, "media", null, AAC_LC_44100_STEREO or AAC_LC_48000_STEREO)
        )
    }

    /**
     * The map keeps insertion order, so keys come out as type, audioType, audioOutputFormats and
     * then audioInputFormats; type is widened to Long so every number in an entry is a Long.
     */
    private fun entry(type: Int, audioType: String, input: Long?, output: Long): Map<String, Any> {
        val profile = linkedMapOf<String, Any>(
            "type" to type.toLong(),
            "audioType" to audioType,
            "audioOutputFormats" to output
        )
        // A null input leaves the audioInputFormats key out altogether, because the map holds no
        // null values.
        input?.let { profile["audioInputFormats"] = it }
        return profile
    }
}
