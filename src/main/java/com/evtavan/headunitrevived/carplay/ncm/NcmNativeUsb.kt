/*
 * Wraps native USB helpers in `tm_carplay` for bulk writes and for detaching and reattaching the
 * kernel driver on a device file descriptor. The library loads once, when the object is first
 * used. If loading fails, every call returns -10000 instead of throwing.
 */
package com.evtavan.headunitrevived.carplay.ncm

internal object NcmNativeUsb {
    private const val LIBRARY_UNAVAILABLE = 10_000

    /**
     * runCatching also catches UnsatisfiedLinkError, so a missing library leaves `available` false
     * rather than failing initialization.
     */
    private val available = runCatching {
        System.loadLibrary("tm_carplay")
        true
    }.getOrDefault(false)

    fun write(fd: Int, endpoint: Int, data: ByteArray, timeoutMs: Int): Int =
        if (available) bulkWrite(fd, endpoint, data, timeoutMs) else -LIBRARY_UNAVAILABLE

    fun disconnectKernelDriver(fd: Int, interfaceNumber: Int): Int =
        if (available) setKernelDriverConnected(fd, interfaceNumber, false) else -LIBRARY_UNAVAILABLE

    fun reconnectKernelDriver(fd: Int, interfaceNumber: Int): Int =
        if (available) setKernelDriverConnected(fd, interfaceNumber, true) else -LIBRARY_UNAVAILABLE

    private external fun bulkWrite(fd: Int, endpoint: Int, data: ByteArray, timeoutMs: Int): Int
    private external fun setKernelDriverConnected(fd: Int, interfaceNumber: Int, connected: Boolean): Int
}
