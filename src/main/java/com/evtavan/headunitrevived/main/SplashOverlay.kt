/*
 * Waits delayMs, skipped when zero or negative, then fades the overlay out over 300 ms and hides
 * it.
 */
package com.evtavan.headunitrevived.main

import android.view.View
import kotlinx.coroutines.delay

internal suspend fun showSplashWithDelay(
    overlay: View,
    delayMs: Long
) {
    if (delayMs > 0) delay(delayMs)
    overlay.animate()
        .alpha(0f)
        .setDuration(300)
        .withEndAction { overlay.visibility = View.GONE }
        .start()
}
