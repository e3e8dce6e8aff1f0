/*
 * Breaks ties left by a wrapped device comparator using connection state. When the wrapped order
 * gives 0, a device whose upper-cased address is in the connected set sorts before one whose
 * address is not.
 */
package com.evtavan.headunitrevived.carplay.debug

import android.bluetooth.BluetoothDevice
import java.util.LinkedHashSet
import java.util.Locale

internal class ConnectedAddressComparator(
    private val wrapped: Comparator<BluetoothDevice>,
    private val connectedAddresses: LinkedHashSet<String>
) : Comparator<BluetoothDevice> {

    override fun compare(a: BluetoothDevice, b: BluetoothDevice): Int {
        val byDeviceIdentity = wrapped.compare(a, b)
                return if (byDeviceIdentity == 0) {
                    val bConnected = connectedAddresses.contains(b.address.uppercase(Locale.US))
                    val aConnected = connectedAddresses.contains(a.address.uppercase(Locale.US))
                    // The operands are reversed so connected devices come first: if a is connected
                    // and b is not, false.compareTo(true) gives -1.
                    bConnected.compareTo(aConnected)
                } else {
                    byDeviceIdentity
                }
    }
}
