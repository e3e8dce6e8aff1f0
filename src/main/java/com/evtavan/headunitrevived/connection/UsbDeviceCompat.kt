package com.evtavan.headunitrevived.connection

import android.hardware.usb.UsbConstants
import android.hardware.usb.UsbDevice

object UsbDeviceCompat {
    private const val GOOGLE_VENDOR_ID = 0x18D1
    private const val APPLE_VENDOR_ID = 0x05AC

    /**
     * An Android phone: already in accessory mode (Google 2D00-2D05), or offering the ADB or MTP
     * interface that Android phones show on USB.
     */
    fun isAndroidDevice(device: UsbDevice): Boolean {
        if (device.vendorId == GOOGLE_VENDOR_ID && device.productId in 0x2D00..0x2D05) return true
        if (device.vendorId == APPLE_VENDOR_ID) return false
        return (0 until device.interfaceCount).map { device.getInterface(it) }.any {
            (it.interfaceClass == UsbConstants.USB_CLASS_VENDOR_SPEC && it.interfaceSubclass == 0x42 && it.interfaceProtocol == 1) ||
                (it.interfaceClass == UsbConstants.USB_CLASS_STILL_IMAGE && it.interfaceSubclass == 1 && it.interfaceProtocol == 1)
        }
    }
}
