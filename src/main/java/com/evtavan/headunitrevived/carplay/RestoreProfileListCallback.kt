/*
 * Profile-proxy callback that reconnects each suspended device for one profile and logs the result
 * per device with the attempt number. It sets the caller's shared verificationNeeded flag whenever
 * some device was not already connected, so the caller can tell whether any connect request was
 * issued.
 */
package com.evtavan.headunitrevived.carplay

import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothProfile
import com.evtavan.headunitrevived.utils.AppLog
import kotlin.jvm.internal.Ref

internal class RestoreProfileListCallback(
    private val entries: List<WiredBluetoothPanUplink.SuspendedProfile>,
    private val verificationNeeded: Ref.BooleanRef,
    private val profile: Int,
    private val attempt: Int,
    private val reason: String,
) : (BluetoothAdapter, BluetoothProfile) -> Unit {
    override fun invoke(adapter: BluetoothAdapter, proxy: BluetoothProfile) {
        val connected =
            runCatching { proxy.connectedDevices }
                .getOrDefault(emptyList())
        // An empty entries list leaves verificationNeeded untouched.
        entries.forEach { entry ->
            val already =
                connected.any {
                    it.address.equals(
                        entry.device.address,
                        true,
                    )
                }
            // Short-circuit: an already-connected device gets no connect call and is logged as
            // accepted.
            val accepted =
                already ||
                    WiredBluetoothPanUplink.invokeDeviceMethod(
                        proxy,
                        "connect",
                        entry.device,
                    )
            // Only "already" is checked, so the flag is set even when the connect request was
            // rejected.
            if (!already) {
                verificationNeeded.element = true
            }
            AppLog.i(
                "Wired Bluetooth ${WiredBluetoothPanUplink.profileLabel(profile)}: restore accepted=$accepted " +
                    "alreadyConnected=$already attempt=$attempt " +
                    "device=${entry.device.address} reason=$reason",
            )
        }
    }
}
