/*
 * Models each phase of a CarPlay connection as a closed set of states. They run from Idle through
 * MFi discovery, USB permission and mode switching, iAP2 startup and authentication, to
 * Projecting, with Failed and Stopped as the end states.
 */
package com.evtavan.headunitrevived.carplay

sealed class CarPlayState {
    object Idle : CarPlayState()
    data class DiscoveringMfi(val usbSummary: String) : CarPlayState()
    data class WaitingForMfi(
        val reason: String,
        val diagnostic: String,
        val retryableConnectionFailure: Boolean = false,
    ) : CarPlayState()
    data class WaitingForUsbPermission(val deviceName: String) : CarPlayState()
    data class SwitchingUsbMode(val configurationIds: List<Int>) : CarPlayState()
    data class OpeningUsb(val deviceName: String) : CarPlayState()
    object StartingIap2 : CarPlayState()
    /**
     * Unlike retryableConnectionFailure, recoverable defaults to true when omitted.
     */
    data class Failed(val stage: String, val reason: String, val recoverable: Boolean = true) : CarPlayState()
    object Authenticating : CarPlayState()
    object StartingProjection : CarPlayState()
    data class Projecting(val phoneName: String?) : CarPlayState()
    object Stopped : CarPlayState()
}
