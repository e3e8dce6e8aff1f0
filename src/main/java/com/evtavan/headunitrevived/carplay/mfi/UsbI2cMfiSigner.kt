/*
 * Finds a USB-I2C bridge with a fixed vendor and product id, opens a bulk-transfer session to it
 * and probes two I2C addresses for a coprocessor that returns a usable certificate. A successful
 * probe yields a signer that keeps the certificate and the protocol major version and closes the
 * probe session. Each later signing call opens its own session, re-selects the stored address,
 * writes the challenge into registers and reads the response back. Every register access first
 * polls the bridge status, and transfer failures surface as exceptions.
 */
package com.evtavan.headunitrevived.carplay.mfi

import android.hardware.usb.UsbConstants
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbDeviceConnection
import android.hardware.usb.UsbEndpoint
import android.hardware.usb.UsbInterface
import android.hardware.usb.UsbManager

import com.evtavan.headunitrevived.utils.AppLog

import java.io.Closeable

/**
 * MFi signer backed by a USB-I2C bridge that talks to an authentication
 * coprocessor at I2C address 0x22 or 0x20. Only certificate reads and
 * challenge signing are supported.
 */
internal class UsbI2cMfiSigner private constructor(
    private val usbManager: UsbManager,
    private val device: UsbDevice,
    private val i2cAddress: Int,
    override val protocolMajor: Int,
    private val cachedCertificate: ByteArray
) : MfiSigner {
    /**
     * Vendor and product ids are hex, zero-padded to four digits; the address is unpadded, so
     * address 0x22 appends "22".
     */
    override val backendName: String =
        "usb-i2c:${device.vendorId.toString(16).padStart(4, '0')}:" +
            "${device.productId.toString(16).padStart(4, '0')}${i2cAddress.toString(16)}"

    /**
     * A copy is returned so callers cannot alter the cached certificate that discovery read.
     */
    override fun certificate(): ByteArray = cachedCertificate.copyOf()

    /**
     * Digests outside 1..128 bytes fail with IllegalArgumentException before any USB traffic.
     */
    override fun sign(digest: ByteArray): ByteArray {
        require(digest.isNotEmpty() && digest.size <= MAX_CHALLENGE_SIZE) {
            "Unsupported MFi challenge length: ${digest.size}"
        }
        // `use` closes the session on success and on any exception thrown by the address check or
        // the signing steps.
        return BridgeSession.open(usbManager, device).use { bridge ->
            check(bridge.selectAddress(i2cAddress)) {
                "MFi coprocessor did not acknowledge address 0x${i2cAddress.toString(16)}"
            }
            bridge.sign(digest)
        }
    }

    internal companion object {
        const val BRIDGE_VENDOR_ID = 0x1A86
        const val BRIDGE_PRODUCT_ID = 0x5512
        /**
         * Upper bound for a challenge; it keeps the tail chunk length in writeRegister below 0x80,
         * so setting the high bit leaves the length bits intact.
         */
        private const val MAX_CHALLENGE_SIZE = 128
        private const val MAX_CERTIFICATE_SIZE = 4096
        /**
         * Tried in this order, so a coprocessor answering at 0x22 wins over one at 0x20.
         */
        private val candidateAddresses = intArrayOf(0x22, 0x20)

        fun isSupportedBridge(device: UsbDevice): Boolean =
            device.vendorId == BRIDGE_VENDOR_ID && device.productId == BRIDGE_PRODUCT_ID

        fun findBridge(usbManager: UsbManager): UsbDevice? =
            usbManager.deviceList.values.firstOrNull { isSupportedBridge(it) }

        /**
         * Every outcome returns an MfiDiscovery, never throws, with a detail text describing why a
         * signer is or is not available.
         */
        fun discover(usbManager: UsbManager): MfiDiscovery {
            val device = findBridge(usbManager)
                ?: return MfiDiscovery(
                    signer = null,
                    detail = "USB MFi bridge ${BRIDGE_VENDOR_ID.hex()}:${BRIDGE_PRODUCT_ID.hex()} is not present"
                )
            val bridgeDetail = "USB MFi bridge ${device.deviceName} " +
                "${device.vendorId.hex()}:${device.productId.hex()}"
            // Without permission BridgeSession.open would fail its own check, so this case is
            // reported early with a clearer message.
            if (!usbManager.hasPermission(device)) {
                return MfiDiscovery(
                    signer = null,
                    detail = "$bridgeDetail detected; Android USB permission is required"
                )
            }
            // Any exception from opening the session or from a register transfer becomes a failed
            // discovery whose detail carries the exception message or class name.
            return runCatching {
                BridgeSession.open(usbManager, device).use { bridge ->
                    val attempts = mutableListOf(bridgeDetail)
                    // An address is accepted only if the bridge reports ready after selecting it
                    // and a certificate of 1..4096 bytes can be read; otherwise the reason is
                    // recorded and the next address is tried.
                    for (address in candidateAddresses) {
                        if (!bridge.selectAddress(address)) {
                            attempts += "no I2C acknowledgement at 0x${address.toString(16)}"
                            continue
                        }
                        val certificate = bridge.readCertificate()
                        if (certificate.isEmpty() || certificate.size > MAX_CERTIFICATE_SIZE) {
                            attempts += "invalid certificate at 0x${address.toString(16)}"
                            continue
                        }
                        val rawProtocolMajor = bridge.readProtocolMajor()
                        // readProtocolMajor yields -1 when the read fails, so failures and values
                        // other than 2 or 3 are all treated as protocol 3.
                        val protocolMajor = when (rawProtocolMajor) {
                            2, 3 -> rawProtocolMajor
                            else -> 3
                        }
                        val signer = UsbI2cMfiSigner(
                            usbManager = usbManager,
                            device = device,
                            i2cAddress = address,
                            protocolMajor = protocolMajor,
                            cachedCertificate = certificate
                        )
                        attempts += "MFi certificate: ${certificate.size} bytes, protocol $protocolMajor"
                        AppLog.i("CarPlay: discovered MFi signer ${signer.backendName}")
                        // Returns from the `use` block, so the probe session is closed before the
                        // signer is handed out; the signer reopens the bridge when signing.
                        return@use MfiDiscovery(signer, attempts.joinToString("\n"))
                    }
                    // Reached only when no candidate address produced a certificate; the detail
                    // lists each address's failure.
                    MfiDiscovery(null, attempts.joinToString("\n"))
                }
            }.getOrElse { error ->
                AppLog.w("CarPlay: USB MFi bridge discovery failed: ${error.message}")
                // A null message falls back to the exception's simple class name.
                MfiDiscovery(null, "$bridgeDetail failed: ${error.message ?: error.javaClass.simpleName}")
            }
        }

        /**
         * Zero-pads to four hex digits, e.g. 0x20 becomes "0020".
         */
        private fun Int.hex(): String = toString(16).padStart(4, '0')
    }

    private class BridgeSession(
        private val connection: UsbDeviceConnection,
        private val usbInterface: UsbInterface,
        private val outEndpoint: UsbEndpoint,
        private val inEndpoint: UsbEndpoint
    ) : Closeable {
        /**
         * Address used by every register command; selectAddress replaces it.
         */
        private var address = 0x22

        /**
         * The address is stored even when the bridge then reports not ready.
         */
        fun selectAddress(candidate: Int): Boolean {
            address = candidate
            return bridgeReady()
        }

        fun readProtocolMajor(): Int =
            runCatching { readRegister(register = 0x02, length = 1)[0].toInt() and 0xFF }
                .getOrDefault(-1)

        /**
         * Register 0x30 holds a big-endian length, and the body follows in 128-byte blocks from
         * register 0x31 upward. For 1000 bytes that is seven full blocks plus 104 bytes, read from
         * registers 0x31 through 0x38.
         */
        fun readCertificate(): ByteArray {
            val lengthBytes = readRegister(register = 0x30, length = 2)
            val length = lengthBytes.word()
            check(length in 1..MAX_CERTIFICATE_SIZE) {
                "Invalid MFi certificate length: $length"
            }

            val certificate = ByteArray(length)
            var offset = 0
            var register = 0x31
            while (offset < length) {
                val blockSize = minOf(128, length - offset)
                readRegister(register, blockSize).copyInto(certificate, offset)
                offset += blockSize
                register++
            }
            return certificate
        }

        /**
         * Writes the challenge length as two big-endian bytes (32 bytes gives 0x00, 0x20), the
         * challenge, then 0x01 to register 0x10. After a fixed 400 ms wait it reads a response
         * length from 0x11 and the response from 0x12.
         */
        fun sign(challenge: ByteArray): ByteArray {
            check(bridgeReady()) { "USB-I2C bridge is not ready" }
            writeRegister(
                register = 0x20,
                data = byteArrayOf((challenge.size shr 8).toByte(), challenge.size.toByte())
            )
            writeRegister(register = 0x21, data = challenge)
            writeRegister(register = 0x10, data = byteArrayOf(0x01))

            Thread.sleep(400)
            val responseLength = readRegister(register = 0x11, length = 2).word()
            check(responseLength in 1..1024) { "Invalid MFi response length: $responseLength" }
            return readRegister(register = 0x12, length = responseLength)
        }

        /**
         * The bridge counts as ready only when the high bit of the single status byte is clear.
         */
        private fun bridgeReady(): Boolean {
            bulkOut(ByteArray(0))
            bulkOut(ByteArray(0))
            val status = ByteArray(1)
            bulkIn(status)
            bulkOut(ByteArray(0))
            return status[0].toInt() and 0x80 == 0
        }

        /**
         * Sends one fixed command frame carrying the current address and register, then fetches
         * the result one byte at a time, each byte an empty OUT transfer followed by a one-byte IN
         * transfer.
         */
        private fun readRegister(register: Int, length: Int): ByteArray {
            check(length > 0) { "Read length must be positive" }
            check(bridgeReady()) { "USB-I2C bridge is not ready" }
            Thread.sleep(10)
            bulkOut(
                byteArrayOf(
                    0xAA.toByte(), 0x74, 0x81.toByte(), address.toByte(), 0x4A, 0x81.toByte(),
                    register.toByte(), 0x75, 0x00
                )
            )
            val result = ByteArray(length)
            val single = ByteArray(1)
            result.indices.forEach { index ->
                bulkOut(ByteArray(0))
                bulkIn(single)
                result[index] = single[0]
                Thread.sleep(0, 100_000)
            }
            return result
        }

        /**
         * Data is split into a first frame with up to 16 bytes and, if longer, a tail frame with
         * the rest. For a 20-byte challenge the first frame is 26 bytes ending in 0, and the tail
         * frame is 8 bytes: 0xAA, 4 or 0x80, four data bytes, 0x75, 0.
         */
        private fun writeRegister(register: Int, data: ByteArray) {
            check(bridgeReady()) { "USB-I2C bridge is not ready" }
            Thread.sleep(5)
            val firstLength = minOf(16, data.size)
            val hasTail = data.size > firstLength
            // Without a tail the frame needs two trailing bytes (0x75 and 0); with a tail only the
            // terminating 0, hence 11 versus 10 extra bytes.
            val first = ByteArray((if (hasTail) 10 else 11) + firstLength)
            byteArrayOf(
                0xAA.toByte(), 0x74, 0x81.toByte(), address.toByte(), 0x4A, 0x81.toByte(),
                register.toByte(), 0x4A, (firstLength or 0x80).toByte()
            ).copyInto(first)
            data.copyInto(first, destinationOffset = 9, startIndex = 0, endIndex = firstLength)
            if (hasTail) {
                first[firstLength + 9] = 0
            } else {
                first[firstLength + 9] = 0x75
                first[firstLength + 10] = 0
            }
            bulkOut(first)

            val tailLength = data.size - firstLength
            if (tailLength > 0) {
                val tail = ByteArray(tailLength + 4)
                tail[0] = 0xAA.toByte()
                tail[1] = (tailLength or 0x80).toByte()
                data.copyInto(tail, destinationOffset = 2, startIndex = firstLength)
                tail[tailLength + 2] = 0x75
                tail[tailLength + 3] = 0
                bulkOut(tail)
            }
            Thread.sleep(2)
        }

        /**
         * bulkTransfer returns a negative value on failure or a short count, so anything but the
         * full length throws IllegalStateException.
         */
        private fun bulkOut(bytes: ByteArray) {
            val written = connection.bulkTransfer(outEndpoint, bytes, bytes.size, USB_TIMEOUT_MS)
            check(written == bytes.size) {
                "USB-I2C write failed: $written/${bytes.size}"
            }
        }

        private fun bulkIn(bytes: ByteArray) {
            val read = connection.bulkTransfer(inEndpoint, bytes, bytes.size, USB_TIMEOUT_MS)
            check(read == bytes.size) {
                "USB-I2C read failed: $read/${bytes.size}"
            }
        }

        /**
         * A failed release is swallowed so the connection is still closed.
         */
        override fun close() {
            runCatching { connection.releaseInterface(usbInterface) }
            connection.close()
        }

        companion object {
            private const val USB_TIMEOUT_MS = 500

            /**
             * Uses interface 0 and requires OUT endpoint 0x02 and IN endpoint 0x82; a missing
             * endpoint, a device that will not open or an unclaimable interface throws.
             */
            fun open(usbManager: UsbManager, device: UsbDevice): BridgeSession {
                check(usbManager.hasPermission(device)) {
                    "USB permission is missing for ${device.deviceName}"
                }
                val usbInterface = device.getInterface(0)
                val outEndpoint = usbInterface.endpoints()
                    .firstOrNull { it.address == 0x02 && it.direction == UsbConstants.USB_DIR_OUT }
                    ?: error("USB-I2C OUT endpoint 0x02 is missing")
                val inEndpoint = usbInterface.endpoints()
                    .firstOrNull { it.address == 0x82 && it.direction == UsbConstants.USB_DIR_IN }
                    ?: error("USB-I2C IN endpoint 0x82 is missing")
                val connection = usbManager.openDevice(device)
                    ?: error("Unable to open USB-I2C bridge ${device.deviceName}")
                if (device.configurationCount > 0) {
                    // A configuration failure is ignored and opening continues with the claim.
                    runCatching { connection.setConfiguration(device.getConfiguration(0)) }
                }
                // Claims with force set, which detaches a kernel driver bound to the interface; on
                // failure the connection is closed before throwing so it is not leaked.
                if (!connection.claimInterface(usbInterface, true)) {
                    connection.close()
                    error("Unable to claim USB-I2C interface")
                }
                return BridgeSession(connection, usbInterface, outEndpoint, inEndpoint)
            }

            private fun UsbInterface.endpoints(): List<UsbEndpoint> =
                (0 until endpointCount).map { getEndpoint(it) }

            /**
             * Reads the first two bytes as a big-endian unsigned value, e.g. 0x03, 0x20 gives 800.
             */
            private fun ByteArray.word(): Int =
                ((this[0].toInt() and 0xFF) shl 8) or (this[1].toInt() and 0xFF)
        }
    }
}
