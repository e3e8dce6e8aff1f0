package com.evtavan.headunitrevived.main

import android.annotation.SuppressLint
import android.bluetooth.BluetoothDevice

class DeviceNameComparator : Comparator<BluetoothDevice> {
    @SuppressLint("MissingPermission")
    override fun compare(d1: BluetoothDevice, d2: BluetoothDevice): Int {
        // A null name sorts as empty, ahead of every named device.
        val n1 = d1.name ?: ""
        val n2 = d2.name ?: ""
        return n1.lowercase().compareTo(n2.lowercase())
    }
}
