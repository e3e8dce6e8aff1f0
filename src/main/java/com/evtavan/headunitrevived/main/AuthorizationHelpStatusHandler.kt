/*
 * Decides, for one authorization status, whether to dismiss the connection-help dialog or offer
 * it. A running request resets the shown flag and dismisses the dialog, and a status the policy
 * rejects only dismisses it. Help is offered only for the authorization_connection_required error,
 * after a 750 ms pause and a re-check of the latest status, and only while no CarPlay or adapter
 * session is active and commManager is Disconnected or in Error.
 */
package com.evtavan.headunitrevived.main

import com.evtavan.headunitrevived.App
import com.evtavan.headunitrevived.carplay.CarPlayMediaBus
import com.evtavan.headunitrevived.carplay.adapter.CarlinkitMediaBus
import com.evtavan.headunitrevived.connection.CommManager
import com.evtavan.headunitrevived.security.AuthorizationConnectionHelpPolicy
import com.evtavan.headunitrevived.security.AuthorizationTransport
import kotlinx.coroutines.delay

internal suspend fun MainActivity.handleAuthorizationHelpStatus(status: AuthorizationTransport.Status) {
    if (status.requestRunning) {
        // Clearing the flag lets help be offered again once this request ends.
        authorizationHelpShown = false
        authorizationHelpDialog?.dismiss()
        return
    }

    val shouldOffer = AuthorizationConnectionHelpPolicy.shouldOffer(
        authorizationRequired = status.error == "authorization_connection_required",
        failureKind = status.failureKind,
        route = status.route
    )
    if (!shouldOffer) {
        authorizationHelpDialog?.dismiss()
        return
    }

    if (status.error != "authorization_connection_required" || status.requestRunning || authorizationHelpShown) {
        return
    }

    // Re-check the latest status after a short delay before offering help.
    delay(750)
    // Reading the current value, not the argument, catches status changes made during the pause.
    val latest = AuthorizationTransport.status.value
    val latestShouldOffer = AuthorizationConnectionHelpPolicy.shouldOffer(
        authorizationRequired = latest.error == "authorization_connection_required",
        failureKind = latest.failureKind,
        route = latest.route
    )
    if (!authorizationHelpShown && !latest.requestRunning && latestShouldOffer) {
        val aaState = App.provide(this).commManager.connectionState.value
        if (!CarPlayMediaBus.connectionActive && !CarPlayMediaBus.sessionActive && !CarlinkitMediaBus.isAdapterSessionActive &&
            (aaState is CommManager.ConnectionState.Disconnected || aaState is CommManager.ConnectionState.Error)) {
            showAuthorizationConnectionHelp()
        }
    }
}
