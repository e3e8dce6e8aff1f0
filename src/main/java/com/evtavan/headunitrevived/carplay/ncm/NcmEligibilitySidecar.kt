/*
 * Brings the iPhone's CDC-NCM function into its active data state on an already-open USB
 * connection. `start` finds configuration 6 and picks the lowest-numbered NCM control interface
 * with its paired data interface, then claims both. It resets the data alternate setting,
 * negotiates NTB16 framing and the input size, activates data, and finally sets the packet filter.
 * If any step fails, it selects alternate setting 0, releases both interfaces and rethrows. On
 * success the returned object owns the claimed interfaces, and `close` undoes the same steps once.
 */
package com.evtavan.headunitrevived.carplay.ncm

import android.hardware.usb.UsbConfiguration
import android.hardware.usb.UsbConstants
import android.hardware.usb.UsbInterface
import com.evtavan.headunitrevived.carplay.usb.AppleUsbConnection
import com.evtavan.headunitrevived.utils.AppLog
import java.io.Closeable
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.concurrent.atomic.AtomicBoolean

/**
 * Activates the iPhone's CDC-NCM data path on an existing USB connection
 * without assigning an IP address; RTSP stays on the iPhone Personal Hotspot.
 */
internal class NcmEligibilitySidecar private constructor(
    private val usb: AppleUsbConnection,
    private val control: UsbInterface,
    private val dataInactive: UsbInterface,
    private val dataActive: UsbInterface
) : Closeable {
    /**
     * Guards teardown so that repeated or concurrent `close` calls release the interfaces only
     * once.
     */
    private val closed = AtomicBoolean(false)

    override fun close() {
        // Alternate setting 0 is selected before release to stop the data path, and each step is
        // wrapped so that one failure does not skip the rest.
        if (!closed.compareAndSet(false, true)) return
        runCatching { usb.connection.setInterface(dataInactive) }
        runCatching { usb.connection.releaseInterface(dataInactive) }
        runCatching { usb.connection.releaseInterface(control) }
        AppLog.i("CarPlay NCM eligibility sidecar stopped")
    }

    companion object {
        /**
         * Throws IllegalStateException when configuration 6, the control interface or either data
         * setting is missing, or when any claim, setInterface or control transfer fails.
         */
        fun start(usb: AppleUsbConnection): NcmEligibilitySidecar {
            AppLog.i("CarPlay NCM eligibility sidecar: activating on existing USB connection")
            val configuration = carPlayConfiguration(usb)
            val interfaces = List(configuration.interfaceCount, configuration::getInterface)
            // Subclass 0x0d identifies a CDC Network Control Model interface; when several match,
            // the lowest id wins.
            val control = interfaces.filter {
                it.interfaceClass == UsbConstants.USB_CLASS_COMM && it.interfaceSubclass == 0x0d
            }.sortedBy { it.id }.firstOrNull()
                ?: throw IllegalStateException("Primary iPhone CDC-NCM control interface is unavailable")
            // The data interface is paired by number (control id plus one), and each alternate
            // setting shows up as its own UsbInterface entry with that same id.
            val data = interfaces.filter {
                it.interfaceClass == UsbConstants.USB_CLASS_CDC_DATA && it.id == control.id + 1
            }
            // The active setting is any nonzero alternate setting that has endpoints, while
            // alternate setting 0 serves as the idle state.
            val dataActive = data.firstOrNull { it.endpointCount > 0 && it.alternateSetting != 0 }
                ?: throw IllegalStateException("Primary iPhone CDC-NCM active data interface is unavailable")
            val dataInactive = data.firstOrNull { it.alternateSetting == 0 }
                ?: throw IllegalStateException("Primary iPhone CDC-NCM inactive data interface is unavailable")
            val connection = usb.connection
            // Passing force=true detaches any kernel driver bound to the interface.
            check(connection.claimInterface(control, true)) {
                "Could not claim iPhone NCM control interface ${control.id}"
            }
            // Everything after the control claim sits inside this block, so the catch below can
            // release what was claimed.
            try {
                check(connection.claimInterface(dataInactive, true)) {
                    "Could not claim iPhone NCM data interface ${dataInactive.id}"
                }
                // Reset the data interface through alternate setting 1 and back
                // to 0 before asking the iPhone for NTB parameters.
                check(connection.setInterface(dataActive)) {
                    "Could not select iPhone NCM data alternate setting 1 for reset"
                }
                check(connection.setInterface(dataInactive)) {
                    "Could not reset iPhone NCM data interface to alternate setting 0"
                }

                // Request type 0xa1 is a device-to-host, class, interface-recipient request; only
                // the first 8 bytes of the reply are parsed, but a reply shorter than 16 bytes is
                // rejected.
                val parameters = ByteArray(28)
                val parametersRead = connection.controlTransfer(
                    0xa1,
                    0x80, // GET_NTB_PARAMETERS
                    0,
                    control.id,
                    parameters,
                    parameters.size,
                    2000
                )
                check(parametersRead >= 16) { "NCM GET_NTB_PARAMETERS failed: $parametersRead" }
                val values = ByteBuffer.wrap(parameters).order(ByteOrder.LITTLE_ENDIAN)
                // Skips wLength.
                values.short // length
                // Formats is a bitmap: bit 0 means NTB16 is supported and bit 1 means NTB32 is
                // supported.
                val formats = values.short.toInt() and 0xffff
                // Masking reads the field as unsigned, so bytes ff ff ff ff give 4294967295 rather
                // than -1.
                val phoneToHostMax = values.int.toLong() and 0xffff_ffffL
                check(formats and 1 != 0) {
                    "iPhone NCM does not support NTB16 (formats=0x${formats.toString(16)})"
                }

                // Only when NTB32 is also offered is NTB16 chosen explicitly, using wValue 0; a
                // transfer with no data stage returns 0 on success.
                if (formats and 2 != 0) {
                    val formatResult = connection.controlTransfer(
                        0x21,
                        0x84, // SET_NTB_FORMAT
                        0,
                        control.id,
                        null,
                        0,
                        2000
                    )
                    check(formatResult == 0) { "NCM SET_NTB_FORMAT failed: $formatResult" }
                }

                // For example, a reported 65536 becomes 16384, and a reported 32 becomes 64.
                val inputSize = phoneToHostMax.coerceIn(
                    64L,
                    16384L
                ).toInt()
                // Encodes a 4-byte little-endian size; 16384 becomes 00 40 00 00.
                val sizePayload = ByteBuffer.allocate(4)
                    .order(ByteOrder.LITTLE_ENDIAN)
                    .putInt(inputSize)
                    .array()
                val sizeResult = connection.controlTransfer(
                    0x21,
                    0x86, // SET_NTB_INPUT_SIZE
                    0,
                    control.id,
                    sizePayload,
                    sizePayload.size,
                    2000
                )
                // Success means all 4 payload bytes were sent.
                check(sizeResult == sizePayload.size) {
                    "NCM SET_NTB_INPUT_SIZE($inputSize) failed: $sizeResult"
                }

                // Activate the data alternate setting before arming the packet filter.
                check(connection.setInterface(dataActive)) {
                    "Could not activate iPhone NCM data interface"
                }

                val filterResult = connection.controlTransfer(
                    0x21,
                    0x43, // SET_ETHERNET_PACKET_FILTER
                    0x000e, // all multicast, directed, and broadcast
                    control.id,
                    null,
                    0,
                    2000
                )
                // A transfer with no data stage reports 0 on success.
                check(filterResult == 0) {
                    "NCM SET_ETHERNET_PACKET_FILTER failed: $filterResult"
                }

                // Ownership of both claimed interfaces moves to the returned object, and the
                // caller must close it.
                return NcmEligibilitySidecar(
                    usb = usb,
                    control = control,
                    dataInactive = dataInactive,
                    dataActive = dataActive
                ).also {
                    AppLog.i(
                        "CarPlay NCM eligibility sidecar ready: " +
                            "control=${control.id} data=${dataActive.id}/alt${dataActive.alternateSetting} " +
                            "NTB16=$inputSize; RTSP remains on iPhone Personal Hotspot"
                    )
                }
            } catch (error: Throwable) {
                // This mirrors `close`, with cleanup errors suppressed so the original error is
                // the one rethrown.
                runCatching { connection.setInterface(dataInactive) }
                runCatching { connection.releaseInterface(dataInactive) }
                runCatching { connection.releaseInterface(control) }
                throw error
            }
        }

        /**
         * Selects the configuration by its id, 6, not by its index.
         */
        private fun carPlayConfiguration(usb: AppleUsbConnection): UsbConfiguration {
            val device = usb.device
            val configurations = List(device.configurationCount, device::getConfiguration)
            return configurations.firstOrNull { it.id == 6 }
                ?: throw IllegalStateException("iPhone CarPlay USB configuration 6 is unavailable")
        }
    }
}
