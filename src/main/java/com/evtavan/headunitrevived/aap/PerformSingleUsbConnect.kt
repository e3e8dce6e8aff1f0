package com.evtavan.headunitrevived.aap

import android.hardware.usb.UsbDevice
import com.evtavan.headunitrevived.connection.UsbAccessoryMode
import com.evtavan.headunitrevived.utils.AppLog

/**
 * Handles auto-connect for a single USB device.
 */
internal fun AapService.performSingleUsbConnect(usbMode: UsbAccessoryMode, device: UsbDevice, deviceName: String) {
    // A false result only logs a warning. The finally block clears isSwitchingToAccessory even if
    // connectAndSwitch throws.
    try {
        val switched = usbMode.connectAndSwitch(device, settings.useLibusb)
        if (switched) {
            AppLog.i("Successfully requested switch to accessory mode for single USB device. Waiting for re-enumeration...")
        } else {
            AppLog.w("Single USB auto-connect: connectAndSwitch failed for $deviceName")
        }
    } finally {
        // Always clear the switching flag, whether or not the switch request succeeded.
        isSwitchingToAccessory.set(false)
    }
}
