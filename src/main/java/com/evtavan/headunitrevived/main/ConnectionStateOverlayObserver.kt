/*
 * Routes every connection state into a ConnectionStateOverlayCollector for this activity.
 */
package com.evtavan.headunitrevived.main

import com.evtavan.headunitrevived.App

internal suspend fun MainActivity.observeConnectionStateForOverlay() {
    App.provide(this).commManager.connectionState.collect(ConnectionStateOverlayCollector(this))
}
