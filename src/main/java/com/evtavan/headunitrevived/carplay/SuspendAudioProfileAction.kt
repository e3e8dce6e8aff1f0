/*
 * Disconnects devices from one Bluetooth audio profile, and can record them for a later restore.
 * It has the signature of the action that ProfileServiceListener runs on a connected proxy.
 * Targets are devices matching the preferred address, or a single bonded phone when nothing
 * matches.
 */
package com.evtavan.headunitrevived.carplay

import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothProfile

import com.evtavan.headunitrevived.utils.AppLog

internal class SuspendAudioProfileAction(
    private val preferredAddress: String?,
    private val profile: Int,
    private val label: String,
    private val rememberForRestore: Boolean
) : (BluetoothAdapter, BluetoothProfile) -> Unit {
    override fun invoke(adapter: BluetoothAdapter, proxy: BluetoothProfile) {
        // If querying connected devices fails, the result is treated as an empty list, so nothing
        // is disconnected.
        val connected = runCatching { proxy.connectedDevices }.getOrDefault(emptyList())
        // A null preferred address targets every connected device. Otherwise addresses are
        // compared case-insensitively, so a lower-case form of the same address still matches.
        val targets = connected.filter { device ->
            preferredAddress == null || device.address.equals(preferredAddress, ignoreCase = true)
        }.ifEmpty {
            // No address match: fall back to the only connected device if it is a bonded phone.
            connected.takeIf { it.size == 1 && WiredBluetoothPanUplink.isBondedPhone(it.first()) }.orEmpty()
        }
        targets.forEach { device ->
            val disconnected = WiredBluetoothPanUplink.invokeDeviceMethod(proxy, "disconnect", device)
            // Only accepted disconnects are remembered. Because entries are keyed by profile and
            // device, repeating a suspend replaces the entry instead of adding a second one.
            if (disconnected && rememberForRestore) {
                WiredBluetoothPanUplink.suspendedProfiles[WiredBluetoothPanUplink.profileKey(profile, device)] =
                    WiredBluetoothPanUplink.SuspendedProfile(profile, device)
            }
            AppLog.i("Wired Bluetooth $label: disconnect accepted=$disconnected device=${device.address}")
        }
    }
}
