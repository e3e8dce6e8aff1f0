/*
 * Applies the outcome of an asynchronous SoftAP startup for wireless Android Auto. A result that
 * no longer matches the current request is dropped, and any network it carries is closed. On
 * success the network is kept on the service and its credentials go to the handshake manager,
 * which is poked only while idle. On failure the Wi-Fi Direct quiet host is started instead.
 */
package com.evtavan.headunitrevived.aap

import com.evtavan.headunitrevived.App
import com.evtavan.headunitrevived.connection.AndroidAutoHotspotNetwork
import com.evtavan.headunitrevived.connection.CommManager
import com.evtavan.headunitrevived.utils.AppLog

internal fun AapService.handleAndroidAutoHotspotResult(
        generation: Int,
        result: Result<AndroidAutoHotspotNetwork>
) {
        // A mismatched generation means a newer startup replaced this one, for example result 1
        // arriving after the counter moved to 2.
        if (generation != androidAutoHotspotGeneration ||
                isDestroying ||
                isAndroidAutoSuspendedForCarPlay("SoftAP startup result") ||
                !isWirelessAndroidAutoSelected() ||
                App.provide(this).settings.wifiConnectionMode != 3
        ) {
                // A failure gives null here, so only a successful network gets closed.
                result.getOrNull()?.close()
                return
        }

        result.fold(
                onSuccess = { network ->
                        androidAutoHotspotNetwork = network
                        AppLog.i(
                                "AapService: NativeAA SoftAP credentials ready " +
                                        "(SSID=${network.ssid}, IP=${network.hostAddress})"
                        )
                        nativeAaHandshakeManager?.updateWifiCredentials(
                                network.ssid,
                                network.passphrase,
                                network.hostAddress,
                                network.bssid
                        )
                        if (
                                !commManager.isConnected &&
                                commManager.connectionState.value !is CommManager.ConnectionState.Connecting &&
                                !userExitedAA
                        ) {
                                // Poke only when no connection exists or is forming and the user
                                // has not exited.
                                nativeAaHandshakeManager?.triggerPoke()
                        }
                },
                onFailure = { error ->
                        AppLog.w(
                                "NativeAA SoftAP unavailable (${error.javaClass.simpleName}: " +
                                        "${error.message}); restoring Wi-Fi Direct fallback"
                        )
                        ensureWifiDirectManager().startNativeAaQuietHost()
                }
        )
}
