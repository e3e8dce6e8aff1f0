package com.evtavan.headunitrevived.utils

import android.content.Context
import android.util.DisplayMetrics

/** The projection size negotiated with the phone, from [Settings.resolutionId]. */
object HeadUnitScreenConfig {
    private var width = 0
    private var height = 0

    /**
     * 1 is 800x480, 2 is 1280x720 and 3 is 1920x1080, turned to portrait on a portrait display;
     * 0 (automatic) and unknown ids leave the size at 0, so callers take the display's own size.
     */
    @Suppress("UNUSED_PARAMETER")
    fun init(context: Context, metrics: DisplayMetrics, settings: Settings) {
        val (w, h) = when (settings.resolutionId) {
            1 -> 800 to 480
            2 -> 1280 to 720
            3 -> 1920 to 1080
            else -> 0 to 0
        }
        val portrait = metrics.heightPixels > metrics.widthPixels
        width = if (portrait) h else w
        height = if (portrait) w else h
    }

    fun getNegotiatedWidth(): Int = width

    fun getNegotiatedHeight(): Int = height
}
