/*
 * Reacts to each connection state to drive the auto-connect overlay and the shared MainActivity
 * flags. Connecting, Connected and StartingTransport mark the attempt as advanced and, during
 * auto-connect, show its UI. HandshakeComplete or TransportStarted ends auto-connect as a success.
 * Error ends it as a failure, while Disconnected does so only after an advance, and both clear
 * projectionLaunchRequested.
 */
package com.evtavan.headunitrevived.main

import com.evtavan.headunitrevived.connection.CommManager
import com.evtavan.headunitrevived.utils.AppLog
import kotlinx.coroutines.flow.FlowCollector

internal class ConnectionStateOverlayCollector(private val activity: MainActivity) : FlowCollector<CommManager.ConnectionState> {
    override suspend fun emit(value: CommManager.ConnectionState) {
        val state = value
        when (state) {
            is CommManager.ConnectionState.Connecting -> {
                MainActivity.hasAdvancedToActiveState = true
                if (MainActivity.autoConnectInProgress) activity.showAutoConnectUi()
            }

            is CommManager.ConnectionState.Connected -> {
                MainActivity.hasAdvancedToActiveState = true
                if (MainActivity.autoConnectInProgress) activity.showAutoConnectUi()
            }

            is CommManager.ConnectionState.StartingTransport -> {
                MainActivity.hasAdvancedToActiveState = true
                if (MainActivity.autoConnectInProgress) activity.showAutoConnectUi()
            }

            is CommManager.ConnectionState.HandshakeComplete,
            is CommManager.ConnectionState.TransportStarted -> {
                if (MainActivity.autoConnectInProgress) {
                    AppLog.i("Auto-connect overlay: handshake complete, handing off to projection")
                    activity.endAutoConnect(success = true)
                }
            }

            is CommManager.ConnectionState.Error -> {
                // Cleared whether or not auto-connect is running.
                activity.projectionLaunchRequested = false
                if (MainActivity.autoConnectInProgress) {
                    AppLog.w("Auto-connect overlay: connection error: ${state.message}")
                    activity.endAutoConnect(success = false)
                }
            }

            is CommManager.ConnectionState.Disconnected -> {
                activity.projectionLaunchRequested = false
                // Requiring hasAdvancedToActiveState means a Disconnected seen before any
                // Connecting, Connected or StartingTransport state does not end auto-connect.
                if (MainActivity.autoConnectInProgress && MainActivity.hasAdvancedToActiveState) {
                    AppLog.w("Auto-connect overlay: disconnected mid-attempt")
                    activity.endAutoConnect(success = false)
                }
            }
        }
    }
}
