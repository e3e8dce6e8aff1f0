/*
 * Wraps an open USB connection for bulk transfers: write sends to the output endpoint, and read
 * fills a buffer from the input endpoint, each returning bulkTransfer's result.
 */
package com.evtavan.headunitrevived.carplay.usb

import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbDeviceConnection
import android.hardware.usb.UsbEndpoint
import android.hardware.usb.UsbInterface

class AppleUsbConnection(
    val device: UsbDevice,
    val connection: UsbDeviceConnection,
    val usbInterface: UsbInterface,
    val input: UsbEndpoint,
    val output: UsbEndpoint,
    val descriptor: AppleUsbDescriptor
) : AutoCloseable {
    /**
     * Separate locks let a read and a write run at once while serializing calls in the same
     * direction.
     */
    private val writeLock = Any()
    private val readLock = Any()

    fun write(data: ByteArray, timeoutMs: Int = 2_000): Int {
        synchronized(writeLock) {
            return connection.bulkTransfer(output, data, data.size, timeoutMs)
        }
    }

    fun read(buffer: ByteArray, timeoutMs: Int = 1_000): Int {
        synchronized(readLock) {
            return connection.bulkTransfer(input, buffer, buffer.size, timeoutMs)
        }
    }

    override fun close() {
        // A failed release is swallowed so the connection still gets closed.
        runCatching { connection.releaseInterface(usbInterface) }
        connection.close()
    }
}
