/*
 * Wraps the JNI socket calls of the tm_carplay library behind Kotlin functions that report failure
 * as negative integers rather than exceptions. peerAddress is the exception: it throws. The
 * library is loaded once, when the object initialises. Callers create a listener, read its port,
 * accept connections and read peer addresses through these functions, and turn negative results
 * into messages with errorText.
 */
package com.evtavan.headunitrevived.carplay.net

import java.net.Inet6Address
import java.net.InetAddress

/**
 * Native Linux socket implementation for CarPlay.
 *
 * Every call returns -10000 when the native library could not be loaded.
 */
internal object CarPlayNativeNetwork {
    /**
     * CarPlayTcpServer compares accept results directly against these values and treats them as
     * non-fatal instead of throwing.
     */
    const val ACCEPT_TIMEOUT = -110
    const val BAD_FILE_DESCRIPTOR = -9

    /**
     * runCatching captures loader errors, so a missing library leaves available false instead of
     * failing object initialisation.
     */
    private val available: Boolean = runCatching {
        System.loadLibrary("tm_carplay")
    }.isSuccess

    fun createTcpListener(
        interfaceName: String,
        address: ByteArray,
        scopeId: Int,
        port: Int
    ): Int = if (available) nativeCreateTcpListener(interfaceName, address, scopeId, port) else -10000

    fun localPort(fd: Int): Int = if (available) nativeLocalPort(fd) else -10000
    fun accept(fd: Int, timeoutMs: Int): Int = if (available) nativeAccept(fd, timeoutMs) else -10000
    fun bindToInterface(fd: Int, interfaceName: String): Int =
        if (available) nativeBindToInterface(fd, interfaceName) else -10000

    fun wifiFrequencyMhz(interfaceName: String): Int =
        if (available) nativeWifiFrequencyMhz(interfaceName) else -10000

    fun peerAddress(fd: Int, scopeId: Int): InetAddress {
        val bytes = if (available) nativePeerAddress(fd) else null
        // Only a 4-byte or 16-byte result forms an address. Null, which includes the
        // unavailable-library case, throws.
        if (bytes == null || (bytes.size != 4 && bytes.size != 16)) {
            throw IllegalStateException("Could not read the CarPlay peer address")
        }
        // The scope id is attached only to 16-byte addresses, so IPv6 link-local peers stay tied
        // to their interface.
        return if (bytes.size == 16) Inet6Address.getByAddress(null, bytes, scopeId)
        else InetAddress.getByAddress(bytes)
    }

    /**
     * Any other code is negated for display, so -13 becomes "errno=13".
     */
    fun errorText(result: Int): String =
        if (result == -10000) "native network library unavailable"
        else "errno=${-result}"

    private external fun nativeCreateTcpListener(
        interfaceName: String,
        address: ByteArray,
        scopeId: Int,
        port: Int
    ): Int

    private external fun nativeLocalPort(fd: Int): Int
    private external fun nativeAccept(fd: Int, timeoutMs: Int): Int
    private external fun nativeBindToInterface(fd: Int, interfaceName: String): Int
    private external fun nativeWifiFrequencyMhz(interfaceName: String): Int
    private external fun nativePeerAddress(fd: Int): ByteArray?
}
