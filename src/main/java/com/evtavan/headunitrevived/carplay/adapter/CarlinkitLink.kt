/*
 * Abstracts a transport to the adapter that can be opened, read frame by frame with timeouts,
 * written to, and closed.
 */
package com.evtavan.headunitrevived.carplay.adapter

import java.net.SocketException

internal interface CarlinkitLink {
    val description: String

    fun open(): Boolean

    @Throws(SocketException::class)
    fun readFrame(timeoutMs: Int = 1_000): CarlinkitProtocol.Frame?

    fun write(packet: ByteArray, timeoutMs: Int = 1_000): Boolean

    fun close()
}
