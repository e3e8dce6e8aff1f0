/*
 * Opens a USB device through the Android UsbManager and claims the first interface that has both a
 * bulk IN and a bulk OUT endpoint. It then moves protocol frames over that pair. open must succeed
 * before write or readFrame can do anything: until then, and after close, the connection and
 * endpoint fields are null, so write returns false and readFrame returns null. readFrame reads a
 * 16-byte header, parses it to learn the payload length, and then reads exactly that many bytes.
 * close clears the opened flag first, which also stops any readFully loop still running on another
 * thread. Writes are serialized by a lock, but reads are not.
 */
package com.evtavan.headunitrevived.carplay.adapter

import android.hardware.usb.UsbConstants
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbDeviceConnection
import android.hardware.usb.UsbEndpoint
import android.hardware.usb.UsbInterface
import android.hardware.usb.UsbManager
import android.os.Build

import com.evtavan.headunitrevived.utils.AppLog

import java.util.concurrent.atomic.AtomicBoolean

internal class CarlinkitUsbLink(
    private val manager: UsbManager,
    val device: UsbDevice
) : CarlinkitLink {
    /**
     * Set only after every endpoint field is assigned. readFully checks it on each pass, and close
     * uses getAndSet on it so that teardown runs only once.
     */
    private val opened = AtomicBoolean(false)
    /**
     * Makes bulk OUT transfers run one at a time, so two threads' packets never overlap on the
     * endpoint.
     */
    private val writeLock = Any()
    /**
     * These four fields are null before a successful open and are cleared again by close.
     */
    private var connection: UsbDeviceConnection? = null
    private var claimedInterface: UsbInterface? = null
    private var input: UsbEndpoint? = null
    private var output: UsbEndpoint? = null

    override val description: String
        get() = describe(device)

    override fun open(): Boolean {
        // Calling open again returns true at once, without checking permission again or choosing a
        // new interface.
        if (opened.get()) return true
        if (!manager.hasPermission(device)) {
            AppLog.w("AutoBox USB: permission missing for ${describe(device)}")
            return false
        }

        val localConnection = manager.openDevice(device)
        if (localConnection == null) {
            AppLog.e("AutoBox USB: UsbManager.openDevice returned null")
            return false
        }

        var selectedIndex = -1
        var selectedInterface: UsbInterface? = null
        var selectedInput: UsbEndpoint? = null
        var selectedOutput: UsbEndpoint? = null
        // Interfaces are tried in index order. One whose claim fails is skipped and the search
        // goes on, so the lowest-index claimable interface wins.
        for (i in 0 until device.interfaceCount) {
            val usbInterface = device.getInterface(i)
            var inEndpoint: UsbEndpoint? = null
            var outEndpoint: UsbEndpoint? = null
            for (j in 0 until usbInterface.endpointCount) {
                val endpoint = usbInterface.getEndpoint(j)
                // Non-bulk endpoints are ignored. If an interface has several bulk endpoints in
                // one direction, the last one seen is used.
                if (endpoint.type != UsbConstants.USB_ENDPOINT_XFER_BULK) continue
                if (endpoint.direction == UsbConstants.USB_DIR_IN) inEndpoint = endpoint else outEndpoint = endpoint
            }
            if (inEndpoint != null && outEndpoint != null) {
                // Passing true as the force argument asks Android to detach any kernel driver
                // bound to the interface.
                if (localConnection.claimInterface(usbInterface, true)) {
                    selectedIndex = i
                    selectedInterface = usbInterface
                    selectedInput = inEndpoint
                    selectedOutput = outEndpoint
                    break
                }
            }
        }

        // Nothing else holds this connection yet, so it must be closed here or it would be left
        // open.
        if (selectedInterface == null || selectedInput == null || selectedOutput == null) {
            localConnection.close()
            AppLog.e("AutoBox USB: no interface with BULK IN and BULK OUT endpoints")
            return false
        }

        connection = localConnection
        claimedInterface = selectedInterface
        input = selectedInput
        output = selectedOutput
        opened.set(true)
        AppLog.i(
            "AutoBox USB opened: ${describe(device)}, interface=$selectedIndex " +
            "in=0x${selectedInput.address.toString(16)} out=0x${selectedOutput.address.toString(16)} " +
            "maxPacketIn=${selectedInput.maxPacketSize} maxPacketOut=${selectedOutput.maxPacketSize}"
        )
        return true
    }

    override fun write(packet: ByteArray, timeoutMs: Int): Boolean {
        // Copying the fields into locals means a close on another thread cannot null them in the
        // middle of this call.
        val localConnection = connection ?: return false
        val localOutput = output ?: return false
        return synchronized(writeLock) {
            // An exception is turned into -1, so it is reported the same way as a short write.
            val written = try {
                localConnection.bulkTransfer(localOutput, packet, packet.size, timeoutMs)
            } catch (t: Throwable) {
                AppLog.e("AutoBox USB write failed", t)
                -1
            }
            // Any partial transfer counts as failure and the rest is not resent. For example, 64
            // of 100 bytes written returns false.
            if (written != packet.size) {
                AppLog.w("AutoBox USB short write: $written/${packet.size}")
                false
            } else {
                true
            }
        }
    }

    override fun readFrame(timeoutMs: Int): CarlinkitProtocol.Frame? {
        // The header always takes 16 bytes. Zero idle retries means a single empty or timed-out
        // read returns null, so the caller can poll again.
        val headerBuffer = ByteArray(16)
        if (!readFully(headerBuffer, timeoutMs, maximumIdleRetries = 0)) return null

        val header = CarlinkitProtocol.parseHeader(headerBuffer)
        if (header == null) {
            AppLog.w("AutoBox USB invalid header: ${headerBuffer.joinToString(" ") { "%02X".format(it) }}")
            return null
        }
        val payload = if (header.length == 0) ByteArray(0) else ByteArray(header.length)
        // The payload gets at least 5000 ms per transfer and two idle retries. For example, a
        // timeoutMs of 100 becomes 5000, so the body is given longer once a header has arrived.
        if (payload.isNotEmpty() && !readFully(payload, maxOf(timeoutMs, 5000), maximumIdleRetries = 2)) {
            AppLog.w("AutoBox USB incomplete payload: type=0x${header.type.toString(16)} expected=${header.length}")
            return null
        }
        return CarlinkitProtocol.Frame(header, payload)
    }

    /**
     * Returns true only when target is completely filled. A read that returns zero or less uses up
     * one retry, and any successful read resets the budget. With maximumIdleRetries of 2, the
     * third empty read in a row fails.
     */
    private fun readFully(target: ByteArray, timeoutMs: Int, maximumIdleRetries: Int): Boolean {
        val localConnection = connection ?: return false
        val localInput = input ?: return false
        var offset = 0
        var idleRetries = maximumIdleRetries
        while (offset < target.size && opened.get()) {
            // Each transfer asks for at most one chunk. A 40000-byte payload is requested as
            // 16384, 16384 and then 7232 bytes when each read comes back full.
            val requested = minOf(target.size - offset, USB_READ_CHUNK_SIZE)
            val read = try {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
                    localConnection.bulkTransfer(localInput, target, offset, requested, timeoutMs)
                } else {
                    // Pre-JB MR2 does not support the offset overload, so read into a temporary chunk.
                    val temp = ByteArray(requested)
                    localConnection.bulkTransfer(localInput, temp, requested, timeoutMs).also { result ->
                        if (result > 0) System.arraycopy(temp, 0, target, offset, result)
                    }
                }
            } catch (error: Throwable) {
                // Errors that occur after close has cleared the flag are not logged.
                if (opened.get()) AppLog.w("AutoBox USB read failed: ${error.message}")
                return false
            }
            if (read <= 0) {
                if (idleRetries-- <= 0) return false
                continue
            }
            offset += read
            idleRetries = maximumIdleRetries
        }
        return offset == target.size
    }

    override fun close() {
        // Only the first caller gets past this check. Clearing the flag also ends any readFully
        // loop in progress.
        if (!opened.getAndSet(false)) return
        val localConnection = connection
        val localInterface = claimedInterface
        // The interface is released before the connection is closed. runCatching swallows any
        // failure, so the fields below are still cleared.
        if (localInterface != null) runCatching { localConnection?.releaseInterface(localInterface) }
        runCatching { localConnection?.close() }
        connection = null
        claimedInterface = null
        input = null
        output = null
        AppLog.i("AutoBox USB closed")
    }

    companion object {
        private const val USB_READ_CHUNK_SIZE = 16 * 1024

        fun isSupported(device: UsbDevice): Boolean =
            CarlinkitProtocol.isSupported(device.vendorId, device.productId)

        /**
         * Returns the first supported device in the map's iteration order, or null if there is
         * none.
         */
        fun find(manager: UsbManager): UsbDevice? =
            manager.deviceList.values.firstOrNull { isSupported(it) }

        /**
         * A name lookup that throws or returns null shows as "?".
         */
        fun describe(device: UsbDevice): String = buildString {
            append("VID=0x${device.vendorId.toString(16)} PID=0x${device.productId.toString(16)}")
            append(" name=${runCatching { device.productName }.getOrNull() ?: "?"}")
            append(" manufacturer=${runCatching { device.manufacturerName }.getOrNull() ?: "?"}")
            append(" interfaces=${device.interfaceCount}")
        }
    }
}
