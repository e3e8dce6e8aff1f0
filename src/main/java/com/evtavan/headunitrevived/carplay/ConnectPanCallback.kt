/*
 * Profile-proxy callback that makes sure one iPhone is the managed PAN uplink: it first adopts a
 * matching device already connected on the proxy, and only when none matches picks one from the
 * adapter's bonded devices and asks the proxy to connect it. Whichever device wins is written into
 * WiredBluetoothPanUplink's shared managedPanDevice and cycleDeviceAddress fields, which
 * DisconnectManagedPanCallback reads later.
 */
package com.evtavan.headunitrevived.carplay

import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothProfile
import android.content.Context
import com.evtavan.headunitrevived.utils.AppLog

internal class ConnectPanCallback(
    private val activePhoneAddress: String?,
    private val context: Context,
    private val reason: String,
) : (BluetoothAdapter, BluetoothProfile) -> Unit {
    override fun invoke(adapter: BluetoothAdapter, proxy: BluetoothProfile) {
        // A failing connectedDevices query is treated as an empty list, so the callback falls
        // through to the bonded-device path instead of throwing.
        val connected =
            runCatching { proxy.connectedDevices }
                .getOrDefault(emptyList())
        val existing =
            WiredBluetoothPanUplink.selectIPhone(
                connected.toSet(),
                activePhoneAddress,
            )
        // Adopting an existing connection returns early, so no second connect request goes to a
        // device the profile already has.
        if (existing != null) {
            WiredBluetoothPanUplink.managedPanDevice = existing
            WiredBluetoothPanUplink.cycleDeviceAddress = existing.address
            WiredBluetoothPanUplink.rememberVehiclePhone(context, existing)
            AppLog.i("Wired Bluetooth PAN: managing existing iPhone uplink device=${existing.address} reason=$reason")
            return
        }

        // A null adapter ends the callback here with nothing logged.
        val bluetoothAdapter =
            WiredBluetoothPanUplink.bluetoothAdapter(context) ?: return
        val bonded =
            bluetoothAdapter.bondedDevices ?: emptySet()
        val candidate =
            WiredBluetoothPanUplink.selectIPhone(
                bonded,
                activePhoneAddress,
            )
        if (candidate == null) {
            // The warning logs only a count and a flag, no device addresses.
            AppLog.w(
                "Wired Bluetooth PAN: no safe iPhone candidate; " +
                    "bonded=${bonded.count { WiredBluetoothPanUplink.isBondedPhone(it) }} " +
                    "activeAudio=${activePhoneAddress != null}",
            )
            return
        }

        val accepted = WiredBluetoothPanUplink.invokeDeviceMethod(proxy, "connect", candidate)
        // Shared state changes only when the proxy accepted the request; a rejected request is
        // still logged below but leaves managedPanDevice as it was.
        if (accepted) {
            WiredBluetoothPanUplink.managedPanDevice = candidate
            WiredBluetoothPanUplink.cycleDeviceAddress = candidate.address
            WiredBluetoothPanUplink.rememberVehiclePhone(context, candidate)
        }
        AppLog.i(
            "Wired Bluetooth PAN: automatic request accepted=$accepted " +
                "device=${candidate.address} reason=$reason",
        )
    }
}
