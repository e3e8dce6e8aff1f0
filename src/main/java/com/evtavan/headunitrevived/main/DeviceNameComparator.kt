package com.evtavan.headunitrevived.main

import android.annotation.SuppressLint
import android.bluetooth.BluetoothDevice

class DeviceNameComparator<T> : Comparator<Any> {
    @SuppressLint("MissingPermission")
    override fun compare(o1: Any, o2: Any): Int {
        // Both casts are unchecked, so a non-BluetoothDevice element throws ClassCastException. A
        // null name sorts as empty, ahead of every named device.
        val d1 = o1 as BluetoothDevice
        val d2 = o2 as BluetoothDevice
        val n1 = d1.name ?: ""
        val n2 = d2.name ?: ""
        return n1.lowercase().compareTo(n2.lowercase())
    }
}
