/*
 * Stateless rules for wireless video frames that run late. A frame counts as late once it is at
 * least 150 ms behind nowUs, and a presentation time of zero or less never counts. Skipping also
 * needs at least 3 frames in flight: with pts 1_000_000 and now 1_150_000 the frame is coalesced,
 * but it is skipped only if inFlightFrames is at least 3.
 */
package com.evtavan.headunitrevived.carplay.video

internal object WirelessVideoOutputPolicy {
    const val LATE_COALESCE_THRESHOLD_US = 150_000L
    const val MAX_COALESCE_FRAMES = 12
    const val MIN_IN_FLIGHT_WITH_NEWER_FRAME = 3L

    fun shouldCoalesce(presentationTimeUs: Long, nowUs: Long): Boolean =
        presentationTimeUs > 0L &&
            nowUs - presentationTimeUs >= LATE_COALESCE_THRESHOLD_US

    fun shouldSkipStalePresentation(
        presentationTimeUs: Long,
        nowUs: Long,
        inFlightFrames: Long
    ): Boolean =
        shouldCoalesce(presentationTimeUs, nowUs) &&
            inFlightFrames >= MIN_IN_FLIGHT_WITH_NEWER_FRAME
}
