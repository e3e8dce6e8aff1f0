package com.evtavan.headunitrevived.carplay.audio

/** Role derived from a CarPlay stream's audio type. */
enum class CarPlayAudioRole {
    MEDIA,
    TELEPHONY;

    companion object {
        /**
         * Only "telephony" (trimmed, any case) gives TELEPHONY; anything else, including an empty
         * string, gives MEDIA.
         */
        fun fromAudioType(audioType: String): CarPlayAudioRole =
            if (audioType.trim().equals("telephony", ignoreCase = true)) {
                TELEPHONY
            } else {
                MEDIA
            }
    }
}
