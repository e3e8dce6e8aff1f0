/*
 * Decides whether work must wait after a cold boot. It blocks until `minimumDelayMs` has passed
 * since start, while Wi-Fi is in a transitional or unknown state, and until the last state has
 * held for `stableWindowMs`. Both methods are synchronized so that state updates and checks can
 * come from different threads.
 */
package com.evtavan.headunitrevived.carplay.debug

import android.net.wifi.WifiManager

class BydColdBootWifiGate(
    private val startedAtMs: Long,
    initialWifiState: Int,
    initialObservationAtMs: Long = startedAtMs,
    private val minimumDelayMs: Long = 60_000L,
    private val stableWindowMs: Long = 6_000L
) {
    private var lastWifiState = initialWifiState
    private var lastStateChangedAtMs = initialObservationAtMs

    init {
        require(startedAtMs >= 0L)
        require(initialObservationAtMs >= startedAtMs)
        require(minimumDelayMs >= 0L)
        require(stableWindowMs >= 0L)
    }

    @Synchronized
    fun onWifiStateChanged(state: Int, nowMs: Long) {
        require(nowMs >= 0L)
        // A repeated state keeps its earlier timestamp, so duplicate events do not restart the
        // stable window.
        if (state == lastWifiState) return
        lastWifiState = state
        lastStateChangedAtMs = nowMs
    }

    @Synchronized
    fun isBlocking(nowMs: Long): Boolean {
        require(nowMs >= 0L)
        if (nowMs < startedAtMs + minimumDelayMs) return true
        // Transitional or unknown Wi-Fi states always block.
        if (lastWifiState == WifiManager.WIFI_STATE_ENABLING ||
            lastWifiState == WifiManager.WIFI_STATE_DISABLING ||
            lastWifiState == WifiManager.WIFI_STATE_UNKNOWN
        ) return true
        // Example: with a state change at 61_000 and a 6_000 window, calls block until `nowMs`
        // reaches 67_000.
        return nowMs - lastStateChangedAtMs < stableWindowMs
    }
}
