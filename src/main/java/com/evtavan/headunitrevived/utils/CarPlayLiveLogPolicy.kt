/*
 * Decides whether a single log message should be kept, using only case-insensitive substring
 * checks against two fixed lists. shouldInclude applies three checks in order: it rejects tap
 * lines, then it rejects blocked sources, then it requires at least one connection marker. It
 * keeps no state, so calls are independent.
 */
package com.evtavan.headunitrevived.utils

object CarPlayLiveLogPolicy {
    private val excludedSources = arrayOf(
        "App.onCreate",
        "NetworkDiscovery",
        "UsbMuxTcpConnection.onPacket",
        "UsbMuxHost.sendTcp"
    )

    private val connectionMarkers = arrayOf(
        "CarPlay",
        "AppleUsb",
        "Apple USB",
        "USBMux",
        "iAP2",
        "MFi",
        "RemoteMfiSigner",
        "LockdownClient",
        "PairingIdentity",
        "pair-setup",
        "pair setup",
        "pair-verify",
        "pair verify",
        "CarKit",
        "iPhone",
        "CDC-NCM",
        "NCM",
        "RTSP",
        "AirPlay",
        "Bonjour",
        "ScreenStream",
        "AudioStream",
        "MicUplink",
        "TimingSync",
        "EventChannel",
        "TouchHid",
        "HidTransport",
        "CPC200"
    )

    fun shouldInclude(message: String): Boolean {
        // A message naming CarPlaySyslogTap is dropped unless it also carries the trace prefix; a
        // message with both goes on to the later checks.
        if (message.contains("CarPlaySyslogTap", ignoreCase = true) &&
            !message.contains("iPhone CarPlay trace:", ignoreCase = true)
        ) {
            return false
        }
        // The blocklist wins over the markers, so a NetworkDiscovery message that mentions iPhone
        // is still rejected.
        if (excludedSources.any { message.contains(it, ignoreCase = true) }) return false
        return connectionMarkers.any { message.contains(it, ignoreCase = true) }
    }
}
