/*
 * Checks one audio stream request from a wireless SETUP map against the advertised formats and
 * returns a Selection with its type, format, microphone port, frames per packet and voice profile.
 * validateAll does this for every stream whose type is 100..102 and rejects repeated types. Every
 * failed check throws IllegalArgumentException.
 */
package com.evtavan.headunitrevived.carplay.wireless.audio

import com.evtavan.headunitrevived.carplay.CarPlayAudioFormat
import com.evtavan.headunitrevived.carplay.wireless.WirelessCarPlayAudioFormats

object WirelessAudioSetupPolicy {
    data class Selection(
        val type: Int,
        val audioType: String,
        val format: Long,
        val microphonePort: Int,
        val framesPerPacket: Int,
        val voice: WirelessVoiceAudioProfile?)

    fun validate(stream: Map<String, Any?>): Selection {
        val requestedType = (stream["type"] as? Number)?.toLong()
        require(requestedType != null && requestedType in 100L..102L) { "Unsupported wireless audio stream type" }
        val type = requestedType.toInt()
        /**
         * A missing audioFormat becomes 0 and fails the check below. For example, 8 and 7 is 0, so
         * 8 passes, while 12 and 11 is 8, so 12 fails.
         */
        val selected = (stream["audioFormat"] as? Number)?.toLong() ?: 0L
        // Exactly one format bit must be set.
        require(selected > 0 && (selected and (selected - 1L)) == 0L) {
            "Wireless audio SETUP must select one advertised format"
        }
        val audioType = stream["audioType"]?.toString().orEmpty()
        /**
         * Takes the first advertised entry with the same type whose audioType matches, or any of
         * default, compatibility or media when the request gives none, and whose output mask
         * contains the selected bit.
         */
        val advertised = WirelessCarPlayAudioFormats.advertisedFormats().filter {
            it["type"] == type.toLong() &&
                (it["audioType"] == audioType || (audioType.isEmpty() &&
                    it["audioType"] in setOf("default", "compatibility", "media")))
        }.firstOrNull {
            (((it["audioOutputFormats"] as? Number)?.toLong() ?: 0L) and selected) != 0L
        } ?: throw IllegalArgumentException("Wireless audio format is not advertised for this stream")
        val microphonePort = (stream["dataPort"] as? Number)?.toLong() ?: 0L
        require(microphonePort in 0L..65_535L) { "Invalid wireless microphone port" }
        /**
         * Only type 100 keeps dataPort as a microphone port. Other types get 0, which skips the
         * input-format check.
         */
        val resolvedMicrophonePort = if (type == 100) microphonePort.toInt() else 0
        if (resolvedMicrophonePort > 0) {
            val inputFormats = (advertised["audioInputFormats"] as? Number)?.toLong() ?: 0L
            require((inputFormats and selected) != 0L) {
                "Wireless microphone format is not advertised"
            }
        }
        /**
         * The format must map to a voice profile or a CarPlayAudioFormat profile, or setup is
         * rejected.
         */
        val voice = WirelessCarPlayAudioFormats.voiceProfile(selected)
        require(voice != null || CarPlayAudioFormat.profile(selected) != null) {
            "Wireless audio format has no implementation"
        }
        val requestedSpf = (stream["spf"] as? Number)?.toLong()
        val requestedFrames = (stream["framesPerPacket"] as? Number)?.toLong()
        /**
         * Absent values count as 0 for the range check.
         */
        require((requestedSpf ?: 0L) in 0L..15_360L && (requestedFrames ?: 0L) in 0L..15_360L) {
            "Invalid audio frame length"
        }
        val spf = requestedSpf?.toInt()
        val legacyFrames = requestedFrames?.toInt()
        /**
         * Voice formats defer to WirelessVoiceAudioPolicy. Otherwise a positive spf wins, then a
         * positive framesPerPacket, else 0. For example, spf 0 with framesPerPacket 480 gives 480.
         */
        val frames = if (voice != null) {
            WirelessVoiceAudioPolicy.resolveFramesPerPacket(
                voice.sampleRate,
                spf,
                legacyFrames)
        } else {
            spf?.takeIf { it > 0 }
                ?: legacyFrames?.takeIf { it > 0 }
                ?: 0
        }
        /**
         * audioType comes from the matched advertised entry, so a request with no audioType
         * records that entry's own label.
         */
        return Selection(type, advertised["audioType"].toString(),
            selected, resolvedMicrophonePort, frames, voice)
    }

    fun validateAll(streams: List<Map<String, Any?>>): List<Selection> {
        val selected = streams.filter { (it["type"] as? Number)?.toLong() in 100L..102L }
        val types = selected.map { (it["type"] as Number).toInt() }
        require(types.size == types.distinct().size) { "Duplicate wireless audio stream type" }
        return selected.map(::validate)
    }
}
