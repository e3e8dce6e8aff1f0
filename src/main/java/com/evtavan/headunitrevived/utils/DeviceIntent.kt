/*
 * Reads the UsbDevice from an intent's EXTRA_DEVICE extra. It uses the typed lookup on API 33 and
 * later and the untyped call before that, and a null intent gives null.
 */
package com.evtavan.headunitrevived.utils

import android.content.Intent
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbManager
import android.os.Build

class DeviceIntent(private val intent: Intent?) {
    fun getDevice(): UsbDevice? {
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            intent?.getParcelableExtra(UsbManager.EXTRA_DEVICE, UsbDevice::class.java)
        } else {
            @Suppress("DEPRECATION")
            intent?.getParcelableExtra(UsbManager.EXTRA_DEVICE)
        }
    }
}
