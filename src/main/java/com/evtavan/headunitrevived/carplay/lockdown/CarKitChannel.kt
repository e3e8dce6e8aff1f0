/*
 * Bundles input and output streams and a device id with a usbmux TCP connection that stays private
 * and is closed by close().
 */
package com.evtavan.headunitrevived.carplay.lockdown

import com.evtavan.headunitrevived.carplay.usbmux.UsbMuxTcpConnection
import java.io.Closeable
import java.io.InputStream
import java.io.OutputStream

internal data class CarKitChannel(
    val input: InputStream,
    val output: OutputStream,
    val deviceId: String,
    private val connection: UsbMuxTcpConnection,
) : Closeable {
    override fun close() = connection.close()
}
