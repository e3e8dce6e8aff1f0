// Stand-in for the USB host stack under an opened Apple device (Robolectric's own shadow only records
// what is written): bulk OUT transfers go to the stand-in iPhone on the cable, bulk IN transfers read what it sends.
package stubs

import android.hardware.usb.UsbConstants
import android.hardware.usb.UsbDeviceConnection
import android.hardware.usb.UsbEndpoint
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowUsbDeviceConnection

@Implements(UsbDeviceConnection::class)
class ShadowAppleUsbConnection : ShadowUsbDeviceConnection() {
    @Implementation
    override fun bulkTransfer(endpoint: UsbEndpoint, buffer: ByteArray, offset: Int, length: Int, timeout: Int): Int {
        val phone = cable ?: return -1
        return if (endpoint.direction == UsbConstants.USB_DIR_IN) phone.hostReads(buffer, offset, length, timeout)
        else phone.hostWrites(buffer, offset, length)
    }

    @Implementation
    override fun bulkTransfer(endpoint: UsbEndpoint, buffer: ByteArray, length: Int, timeout: Int): Int =
        bulkTransfer(endpoint, buffer, 0, length, timeout)

    companion object {
        /** The phone at the other end of the cable. */
        @JvmStatic var cable: WiredIPhoneStandIn? = null
    }
}
