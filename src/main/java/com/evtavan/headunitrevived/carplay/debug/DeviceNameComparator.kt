/*
 * Breaks ties left by a wrapped device comparator using names, compared in lower case under the
 * default locale. A null name counts as empty, so an unnamed device sorts before a named one.
 */
package com.evtavan.headunitrevived.carplay.debug

import android.bluetooth.BluetoothDevice
import java.util.Locale

internal class DeviceNameComparator(
    private val wrapped: Comparator<BluetoothDevice>
) : Comparator<BluetoothDevice> {

    override fun compare(a: BluetoothDevice, b: BluetoothDevice): Int {
        val byAddress = wrapped.compare(a, b)
                    return if (byAddress == 0) {
                        (a.name ?: "").lowercase(Locale.getDefault())
                            .compareTo((b.name ?: "").lowercase(Locale.getDefault()))
                    } else {
                        byAddress
                    }
    }
}
