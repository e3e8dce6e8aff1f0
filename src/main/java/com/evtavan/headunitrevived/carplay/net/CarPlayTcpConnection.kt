/*
 * Takes ownership of an accepted socket descriptor and exposes blocking streams over it, plus the
 * peer address read natively.
 */
package com.evtavan.headunitrevived.carplay.net

import android.os.ParcelFileDescriptor

import java.io.Closeable
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.InputStream
import java.io.OutputStream
import java.net.InetAddress

internal class CarPlayTcpConnection(
    fd: Int,
    scopeId: Int
) : Closeable {
    private val descriptor = ParcelFileDescriptor.adoptFd(fd)
    val input: InputStream = FileInputStream(descriptor.fileDescriptor)
    val output: OutputStream = FileOutputStream(descriptor.fileDescriptor)
    /**
     * This is read during construction and throws IllegalStateException when unreadable, so a
     * connection never exists without a peer address.
     */
    val peerAddress: InetAddress = CarPlayNativeNetwork.peerAddress(descriptor.fd, scopeId)

    override fun close() {
        // Close errors are swallowed, so closing never throws.
        runCatching { descriptor.close() }
    }
}
