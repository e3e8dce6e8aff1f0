/*
 * Opens a native TCP listener for a CarPlay link, optionally bound to an Android Network, and
 * hands out accepted connections. Construction creates the descriptor, adopts it, binds it to the
 * Network, then reads the real port. Each failure after adoption closes the descriptor before
 * throwing. accept waits up to a timeout and returns null on timeout or once the listener is
 * closed, so a loop can keep calling it until close ends it.
 */
package com.evtavan.headunitrevived.carplay.net

import android.net.Network
import android.os.ParcelFileDescriptor

import com.evtavan.headunitrevived.utils.AppLog

import java.io.Closeable
import java.net.Inet6Address
import java.net.InetAddress
import java.net.SocketException

internal class CarPlayTcpServer(
    private val localAddress: InetAddress,
    interfaceName: String?,
    androidNetwork: Network?,
    requestedPort: Int,
    wildcardListener: Boolean
) : Closeable {
    /**
     * This owns the listening fd. Closing it makes later accept calls return null.
     */
    private val descriptor: ParcelFileDescriptor
    /**
     * This is the port actually bound, which is the one to use when requestedPort was 0.
     */
    val port: Int

    init {
        val listenerAddressBytes = CarPlayListenerPolicy.listenerAddress(localAddress, wildcardListener)
        // In wildcard mode the address, interface name and scope id are all cleared, leaving only
        // the port to the native call.
        val listenerInterface = if (wildcardListener) "" else interfaceName.orEmpty()
        val listenerScopeId = if (wildcardListener) 0 else (localAddress as? Inet6Address)?.scopeId ?: 0
        val fd = CarPlayNativeNetwork.createTcpListener(
            listenerInterface,
            listenerAddressBytes,
            listenerScopeId,
            requestedPort
        )
        // A negative fd is an error code. Nothing has been adopted yet, so there is nothing to
        // close.
        if (fd < 0) {
            throw IllegalStateException(
                "Could not open the CarPlay listener on ${localAddress.hostAddress}: ${CarPlayNativeNetwork.errorText(fd)}"
            )
        }
        descriptor = ParcelFileDescriptor.adoptFd(fd)
        if (androidNetwork != null) {
            try {
                androidNetwork.bindSocket(descriptor.fileDescriptor)
            } catch (error: Throwable) {
                descriptor.close()
                throw SocketException("Could not bind CarPlay TCP to Android USB network: ${error.message}")
            }
        }

        val detectedPort = CarPlayNativeNetwork.localPort(descriptor.fd)
        // Zero counts as failure too, since a bound listener must report a real port.
        if (detectedPort <= 0) {
            descriptor.close()
            throw IllegalStateException("Could not read the CarPlay listener port: ${CarPlayNativeNetwork.errorText(detectedPort)}")
        }
        port = detectedPort
        // In wildcard mode the listener still advertises localAddress; only this log shows the
        // wider bind.
        if (wildcardListener) {
            val wildcard = if (localAddress is Inet6Address) "[::]" else "0.0.0.0"
            AppLog.i("CarPlay TCP compatibility listener active on $wildcard:$port; advertised address remains ${localAddress.hostAddress}")
        }
    }

    fun accept(timeoutMs: Int): CarPlayTcpConnection? {
        // descriptor.fd throws once the descriptor is closed, which turns a close from elsewhere
        // into a null result instead of an error.
        val listenerFd = try { descriptor.fd } catch (_: IllegalStateException) { return null }
        val accepted = CarPlayNativeNetwork.accept(listenerFd, timeoutMs)
        when {
            accepted == CarPlayNativeNetwork.ACCEPT_TIMEOUT -> return null
            // A bad descriptor is handled like a closed listener: the method returns null rather
            // than throwing.
            accepted == CarPlayNativeNetwork.BAD_FILE_DESCRIPTOR -> return null
            accepted < 0 -> throw SocketException("CarPlay accept failed: ${CarPlayNativeNetwork.errorText(accepted)}")
        }

        return try {
            val scopeId = (localAddress as? Inet6Address)?.scopeId ?: 0
            CarPlayTcpConnection(accepted, scopeId)
        } catch (error: Throwable) {
            // If building the connection fails, for example because the peer address is
            // unreadable, the accepted fd is closed here before rethrowing.
            runCatching { ParcelFileDescriptor.adoptFd(accepted).close() }
            throw error
        }
    }

    override fun close() {
        runCatching { descriptor.close() }
    }
}
