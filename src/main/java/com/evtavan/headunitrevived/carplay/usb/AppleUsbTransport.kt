/*
 * Opens an Apple USB device as a bulk IN/OUT link. `open` checks the vendor id and USB permission,
 * records the device layout with `describe`, then opens a connection. On Lollipop and later, if no
 * configuration has `CARPLAY_CONFIGURATION_ID`, it sends a vendor control request and throws
 * `CarPlayUsbReenumerationRequired` to the caller. Otherwise it selects that configuration, ranks
 * its interfaces, claims the first one with both bulk directions, and returns an
 * `AppleUsbConnection`. Any failure after `openDevice` closes the connection before the exception
 * leaves `open`.
 */
package com.evtavan.headunitrevived.carplay.usb

import android.hardware.usb.UsbConfiguration
import android.hardware.usb.UsbConstants
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbEndpoint
import android.hardware.usb.UsbInterface
import android.hardware.usb.UsbManager
import android.os.Build
import com.evtavan.headunitrevived.utils.AppLog

class AppleUsbTransport(private val usbManager: UsbManager) {
    fun open(device: UsbDevice): AppleUsbConnection {
        require(isAppleDevice(device)) { "Not an Apple USB device" }
        require(usbManager.hasPermission(device)) { "USB permission not granted" }
        // Taken before any control request, so the configuration ids describe the device as it was
        // first seen, and the re-enumeration exception can carry them.
        val descriptor = describe(device)

        val connection = usbManager.openDevice(device) ?: error("UsbManager.openDevice returned null")
        try {
            // Stays null below Lollipop, so both SDK-guarded blocks below are skipped and
            // `interfacesFor` falls back to the device's own interface list.
            val carPlayConfiguration =
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    carPlayConfiguration(device)
                } else {
                    null
                }
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && carPlayConfiguration == null) {
                // Vendor request asking the iPhone to expose its extended USB configurations
                val result = connection.controlTransfer(0xC0, 0x52, 0, 4, ByteArray(1), 1, 3_000)
                AppLog.i("CarPlay USB: requested extended configurations, result=$result")
                // A negative result means the control transfer failed; `error` throws
                // `IllegalStateException`, which the catch below turns into a closed connection.
                if (result < 0) {
                    error("iPhone rejected the extended USB configuration request ($result)")
                }
                // Reached even when the request succeeded, so `open` never returns in this case;
                // the catch still closes this connection on the way out.
                throw CarPlayUsbReenumerationRequired(descriptor.configurationIds)
            }

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && carPlayConfiguration != null) {
                val configured = connection.setConfiguration(carPlayConfiguration)
                AppLog.i("CarPlay USB: set configuration ${carPlayConfiguration.id}: $configured")
                AppLog.i("CarPlay USB: preserving kernel CDC-NCM ownership after configuration ${carPlayConfiguration.id}")
            }

            // Lower rank sorts first, and `sortedWith` is stable, so equal ranks keep descriptor
            // order. Interface 1 with endpoint addresses 0x04 and 0x85 ranks 0. Interface 1
            // without both of them ranks 1. Any other interface ranks 2.
            val candidates = interfacesFor(device, carPlayConfiguration).sortedWith(
                compareBy<UsbInterface> { iface ->
                    val endpoints = iface.endpoints().map { it.address }.toSet()
                    when {
                        iface.id == 1 && 0x04 in endpoints && 0x85 in endpoints -> 0
                        iface.id == 1 -> 1
                        else -> 2
                    }
                }
            )
            // Walks the ranked list and stops at the first interface that has both a bulk IN and a
            // bulk OUT endpoint. Within it, the first endpoint of each direction is used. If no
            // interface qualifies, `open` fails.
            val endpoints = candidates.firstNotNullOfOrNullCompat { iface ->
                val bulkIn = iface.endpoints().firstOrNull { it.type == UsbConstants.USB_ENDPOINT_XFER_BULK && it.direction == UsbConstants.USB_DIR_IN }
                val bulkOut = iface.endpoints().firstOrNull { it.type == UsbConstants.USB_ENDPOINT_XFER_BULK && it.direction == UsbConstants.USB_DIR_OUT }
                if (bulkIn != null && bulkOut != null) Triple(iface, bulkIn, bulkOut) else null
            } ?: error("No Apple USBMux bulk endpoint pair found")

            // Passing true for force lets Android detach a kernel driver bound to this interface
            // so the claim can succeed.
            val claimed = connection.claimInterface(endpoints.first, true)
            if (!claimed) error("Could not claim Apple interface ${endpoints.first.id}")
            AppLog.i("CarPlay USB opened: iface=${endpoints.first.id} in=0x${endpoints.second.address.toString(16)} out=0x${endpoints.third.address.toString(16)}")
            return AppleUsbConnection(device, connection, endpoints.first, endpoints.second, endpoints.third, descriptor)
        } catch (t: Throwable) {
            // Runs for every throwable raised after `openDevice`. Rethrowing the same object keeps
            // its type, so `CarPlayUsbReenumerationRequired` still reaches the caller as itself.
            connection.close()
            throw t
        }
    }

    private fun interfacesFor(device: UsbDevice, configuration: UsbConfiguration?): List<UsbInterface> =
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && configuration != null) {
            (0 until configuration.interfaceCount).map { configuration.getInterface(it) }
        } else {
            (0 until device.interfaceCount).map { device.getInterface(it) }
        }

    private fun UsbInterface.endpoints(): List<UsbEndpoint> =
        (0 until endpointCount).map { getEndpoint(it) }

    companion object {
        const val APPLE_VENDOR_ID = 1452
        const val CARPLAY_CONFIGURATION_ID = 6

        fun isAppleDevice(device: UsbDevice): Boolean = device.vendorId == APPLE_VENDOR_ID

        /**
         * Always false before Lollipop, because `carPlayConfiguration` returns null there.
         */
        fun hasCarPlayConfiguration(device: UsbDevice): Boolean =
            Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && carPlayConfiguration(device) != null

        private fun carPlayConfiguration(device: UsbDevice): UsbConfiguration? =
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                (0 until device.configurationCount).map { device.getConfiguration(it) }
                    .firstOrNull { it.id == CARPLAY_CONFIGURATION_ID }
            } else {
                null
            }

        /**
         * Builds text for diagnostics. Each endpoint renders as its hex address and type, joined
         * with ", ". For example, a bulk endpoint at 0x85 prints as "0x85/2". Below Lollipop,
         * `configurationIds` is empty and interfaces are listed without endpoints.
         */
        fun describe(device: UsbDevice): AppleUsbDescriptor = AppleUsbDescriptor(
            deviceName = device.deviceName,
            productId = device.productId,
            configurationIds = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                (0 until device.configurationCount).map { device.getConfiguration(it).id }
            } else {
                emptyList()
            },
            interfaces = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                (0 until device.configurationCount).flatMap { configIndex ->
                    val configuration = device.getConfiguration(configIndex)
                    (0 until configuration.interfaceCount).map { ifaceIndex ->
                        val iface = configuration.getInterface(ifaceIndex)
                        val endpoints = (0 until iface.endpointCount).joinToString {
                            val ep = iface.getEndpoint(it)
                            "0x${ep.address.toString(16)}/${ep.type}"
                        }
                        "cfg=${configuration.id} if=${iface.id} class=${iface.interfaceClass} sub=${iface.interfaceSubclass} proto=${iface.interfaceProtocol} ep=[$endpoints]"
                    }
                }
            } else {
                (0 until device.interfaceCount).map { index ->
                    val iface = device.getInterface(index)
                    "if=${iface.id} class=${iface.interfaceClass} sub=${iface.interfaceSubclass} proto=${iface.interfaceProtocol}"
                }
            }
        )

        /**
         * Returns the first non-null result of `transform` and stops evaluating the rest. It
         * returns null for an empty iterable or when every result is null.
         */
        private inline fun <T, R : Any> Iterable<T>.firstNotNullOfOrNullCompat(transform: (T) -> R?): R? {
            for (element in this) {
                val result = transform(element)
                if (result != null) {
                    return result
                }
            }
            return null
        }
    }
}
