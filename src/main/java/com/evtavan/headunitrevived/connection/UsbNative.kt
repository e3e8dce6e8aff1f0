package com.evtavan.headunitrevived.connection

import android.hardware.usb.UsbDeviceConnection
import com.evtavan.headunitrevived.carplay.ncm.NcmNativeUsb

/**
 * Bulk OUT transfers on a USB connection whose interfaces the caller has already claimed, written
 * through usbdevfs on the connection's descriptor (libtm_carplay).
 */
class UsbNative {
    private var fd = -1
    private var outAddress = 0

    /** Takes the connection's descriptor and OUT endpoint; false when there is no open descriptor. */
    @Suppress("UNUSED_PARAMETER")
    fun wrapPrepared(connection: UsbDeviceConnection, inAddress: Int, outAddress: Int): Boolean {
        fd = connection.fileDescriptor
        this.outAddress = outAddress
        return fd >= 0
    }

    /** Writes the first [length] bytes of [data]: the bytes written, or a negated errno. */
    fun write(data: ByteArray, length: Int, timeoutMs: Int): Int {
        check(fd >= 0) { "USB transport is closed" }
        return NcmNativeUsb.write(fd, outAddress, if (length == data.size) data else data.copyOf(length), timeoutMs)
    }

    /** Forgets the descriptor; the connection stays its owner's to close. */
    fun close() {
        fd = -1
    }
}
