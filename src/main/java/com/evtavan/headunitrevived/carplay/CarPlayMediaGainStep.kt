/*
 * Animates the media gain linearly from startGain to target over durationMs. Each step applies its
 * value under the audio lock and reposts itself every 20 ms until the fraction reaches 1.
 */
package com.evtavan.headunitrevived.carplay

import android.os.SystemClock
import kotlin.jvm.internal.Ref

internal class CarPlayMediaGainStep(
    private val startedAt: Long,
    private val durationMs: Long,
    private val startGain: Ref.FloatRef,
    private val target: Float,
    private val activity: CarPlayProjectionActivity,
    private val animation: Ref.LongRef,
) : Runnable {
    override fun run() {
        val elapsed = SystemClock.uptimeMillis() - startedAt
        val fraction = (elapsed.toFloat() / durationMs.coerceAtLeast(1L)).coerceIn(0f, 1f)
        val gain = startGain.element + (target - startGain.element) * fraction
        synchronized(activity.audio) {
            // A newer ramp changes the shared token, so a stale step exits without applying or
            // reposting.
            if (animation.element != activity.carPlayMediaGainAnimation) return
            activity.applyCarPlayMediaGainLocked(gain)
        }
        if (fraction < 1f) activity.systemBarsHandler.postDelayed(this, 20L)
    }
}
