package com.evtavan.headunitrevived.carplay.audio

/** Ducking policy for CarPlay audio streams played through the shared mixer. */
object CarPlayAudioMixPolicy {
    /** CarPlay's audio-stream type used for navigation guidance. */
    const val ALTERNATE_AUDIO_STREAM_TYPE = 101

    /** Media gain applied while guidance is playing. */
    const val DUCKED_MEDIA_GAIN = 0.32f

    const val DUCK_FADE_MS = 120L
    const val RESTORE_FADE_MS = 220L

    /**
     * Telephony streams are the only ones kept out of the shared mixer.
     */
    fun usesSharedMixer(stream: CarPlayAudioStreamInfo): Boolean =
        stream.role != CarPlayAudioRole.TELEPHONY

    /**
     * Type alone is not enough: a telephony stream carrying the guidance type is never treated as
     * guidance.
     */
    fun isGuidance(stream: CarPlayAudioStreamInfo): Boolean =
        stream.type == ALTERNATE_AUDIO_STREAM_TYPE &&
            stream.role != CarPlayAudioRole.TELEPHONY

    /**
     * Guidance is never ducked, even though its role can be MEDIA.
     */
    fun isDuckableMedia(stream: CarPlayAudioStreamInfo): Boolean =
        stream.role == CarPlayAudioRole.MEDIA && !isGuidance(stream)
}
