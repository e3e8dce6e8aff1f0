/*
 * Releases the iPhone PAN uplink: it picks which connected device to drop, asks the proxy to
 * disconnect it, then polls for up to about three seconds until the device leaves the profile. The
 * calling thread is blocked while polling, and the released address is left in cycleDeviceAddress.
 */
package com.evtavan.headunitrevived.carplay

import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothProfile
import android.os.SystemClock
import com.evtavan.headunitrevived.utils.AppLog

internal class DisconnectManagedPanCallback(
    private val reason: String,
) : (BluetoothAdapter, BluetoothProfile) -> Unit {
    override fun invoke(adapter: BluetoothAdapter, proxy: BluetoothProfile) {
        val connected =
            runCatching { proxy.connectedDevices }
                .getOrDefault(emptyList())
        // The remembered managedPanDevice is used only if it still appears among connected
        // devices; otherwise selectIPhone chooses among them, with cycleDeviceAddress as the
        // preferred address.
        val device =
            (
                WiredBluetoothPanUplink.managedPanDevice
                    ?.takeIf { managed -> connected.any { it.address.equals(managed.address, true) } }
                    ?: WiredBluetoothPanUplink.selectIPhone(connected.toSet(), WiredBluetoothPanUplink.cycleDeviceAddress)
            )
                ?: run {
                    AppLog.i("Wired Bluetooth PAN: no active iPhone uplink to release ($reason)")
                    // With nothing to release, the stale managed device is cleared.
                    WiredBluetoothPanUplink.managedPanDevice = null
                    return
                }
        WiredBluetoothPanUplink.cycleDeviceAddress =
            device.address
        val accepted =
            WiredBluetoothPanUplink.invokeDeviceMethod(proxy, "disconnect", device)
        // Example: a disconnect accepted at elapsed time 10_000 ms gives a deadline of 13_000, so
        // at most about 15 sleeps of 200 ms run; a rejected request skips the loop entirely.
        val deadline =
            SystemClock.elapsedRealtime() + 3_000
        // Wait until the device drops off the profile or the deadline passes
        while (accepted &&
            SystemClock.elapsedRealtime() < deadline &&
            runCatching {
                // A failing query yields false and ends the wait early.
                proxy.connectedDevices.any { it.address.equals(device.address, true) }
            }.getOrDefault(false)
        ) {
            SystemClock.sleep(200)
        }
        // Checked again because the loop can end on the deadline with the device still present; a
        // failed query here counts as disconnected.
        val stillConnected =
            runCatching { proxy.connectedDevices }
                .getOrDefault(emptyList())
                .any { it.address.equals(device.address, true) }
        AppLog.i(
            "Wired Bluetooth PAN: temporary uplink release accepted=$accepted " +
                "disconnected=${!stillConnected} device=${device.address} reason=$reason",
        )
    }
}
