package com.evtavan.headunitrevived.utils

import android.view.View
import android.view.Window
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.WindowInsetsControllerCompat

object SystemUI {
    /**
     * NONE shows the status and navigation bars; IMMERSIVE hides both and STATUS_ONLY hides the
     * status bar. Hidden bars come back for a moment on a swipe from the edge.
     */
    fun apply(window: Window, root: View, mode: Settings.FullscreenMode) {
        val controller = WindowCompat.getInsetsController(window, root)
        controller.systemBarsBehavior = WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
        when (mode) {
            Settings.FullscreenMode.NONE -> controller.show(WindowInsetsCompat.Type.systemBars())
            Settings.FullscreenMode.IMMERSIVE -> controller.hide(WindowInsetsCompat.Type.systemBars())
            Settings.FullscreenMode.STATUS_ONLY -> {
                controller.show(WindowInsetsCompat.Type.navigationBars())
                controller.hide(WindowInsetsCompat.Type.statusBars())
            }
        }
    }
}
