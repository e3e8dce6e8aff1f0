/*
 * Profile-proxy callback that stores, in the caller's ObjectRef, the first connected device
 * passing isBondedPhone, or null when none matches or the connected-device query fails.
 */
package com.evtavan.headunitrevived.carplay

import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothProfile
import kotlin.jvm.internal.Ref

internal class FindActivePhoneAddressCallback(
    private val selected: Ref.ObjectRef<BluetoothDevice?>,
) : (BluetoothAdapter, BluetoothProfile) -> Unit {
    override fun invoke(adapter: BluetoothAdapter, proxy: BluetoothProfile) {
        val connected =
            runCatching { proxy.connectedDevices }
                .getOrDefault(emptyList())
        selected.element =
            connected.firstOrNull { WiredBluetoothPanUplink.isBondedPhone(it) }
    }
}
