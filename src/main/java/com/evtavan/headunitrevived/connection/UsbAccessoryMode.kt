package com.evtavan.headunitrevived.connection

import android.hardware.usb.UsbConstants
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbDeviceConnection
import android.hardware.usb.UsbManager
import com.evtavan.headunitrevived.utils.AppLog

/**
 * Switches an attached Android phone into Android Open Accessory mode (AOA 1.0): the phone then comes
 * back on the bus as an accessory with the Android Auto identity below.
 */
class UsbAccessoryMode(private val usbManager: UsbManager) {
    private companion object {
        const val GET_PROTOCOL = 51
        const val SEND_STRING = 52
        const val START = 53
        const val TIMEOUT_MS = 1_000
        val IDENTITY = listOf("Android", "Android Auto", "Android Auto", "2.0.1", "https://www.android.com/auto/", "HU-AAAAAA001")
    }

    /**
     * True once the phone has been asked to restart as an accessory. libusb is not part of this app,
     * so both settings use the platform's control transfers.
     */
    @Suppress("UNUSED_PARAMETER")
    fun connectAndSwitch(device: UsbDevice, useLibusb: Boolean): Boolean {
        val connection = usbManager.openDevice(device) ?: return false.also { AppLog.w("AOA: could not open ${device.deviceName}") }
        try {
            val protocol = ByteArray(2)
            val read = connection.controlTransfer(UsbConstants.USB_DIR_IN or UsbConstants.USB_TYPE_VENDOR, GET_PROTOCOL, 0, 0, protocol, 2, TIMEOUT_MS)
            val version = (protocol[0].toInt() and 0xff) or ((protocol[1].toInt() and 0xff) shl 8)
            if (read < 2 || version < 1) return false.also { AppLog.w("AOA: ${device.deviceName} does not support accessory mode") }
            IDENTITY.forEachIndexed { index, value -> if (!sendString(connection, index, value)) return false }
            return connection.controlTransfer(UsbConstants.USB_DIR_OUT or UsbConstants.USB_TYPE_VENDOR, START, 0, 0, null, 0, TIMEOUT_MS) >= 0
        } finally {
            connection.close()
        }
    }

    private fun sendString(connection: UsbDeviceConnection, index: Int, value: String): Boolean {
        val bytes = (value + "\u0000").toByteArray(Charsets.UTF_8)
        return connection.controlTransfer(UsbConstants.USB_DIR_OUT or UsbConstants.USB_TYPE_VENDOR, SEND_STRING, 0, index, bytes, bytes.size, TIMEOUT_MS) >= 0
    }
}
