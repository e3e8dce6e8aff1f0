/*
 * Puts any device whose address matches the given effective address, ignoring case, first. Every
 * other pair compares as equal, which leaves their order to whatever comparator wraps this one.
 */
package com.evtavan.headunitrevived.carplay.debug

import android.bluetooth.BluetoothDevice
import kotlin.text.equals

internal class EffectiveAddressFirstComparator(
    private val effectiveAddress: String
) : Comparator<BluetoothDevice> {

    override fun compare(a: BluetoothDevice, b: BluetoothDevice): Int {
        val aKnown = a.address.equals(effectiveAddress, ignoreCase = true)
                    val bKnown = b.address.equals(effectiveAddress, ignoreCase = true)
                    return bKnown.compareTo(aKnown)
    }
}
