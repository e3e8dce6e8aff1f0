/*
 * Passes an H.264 Annex B config buffer to the activity's video decoder at the current frame size;
 * other codecs and empty buffers are skipped.
 */
package com.evtavan.headunitrevived.carplay

internal class VideoConfigDecodeAction(
    private val config: CarPlayMediaBus.VideoConfig,
    private val annexB: ByteArray,
    private val activity: CarPlayProjectionActivity,
) : () -> Unit {
    override fun invoke() {
        if (config.codec != CarPlayMediaBus.VideoCodec.H264 || annexB.isEmpty()) return
        activity.video.decode(
            data = annexB,
            offset = 0,
            length = annexB.size,
            width = activity.videoWidth,
            height = activity.videoHeight,
            presentationTimeUs = System.nanoTime() / 1000L,
        )
    }
}
