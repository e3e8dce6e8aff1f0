/*
 * Holds the local address, optional interface name and optional Android Network for one CarPlay
 * link, and opens sockets confined to them. TCP listening goes to CarPlayTcpServer with the same
 * settings. UDP sockets are built here: bound to the local address on an ephemeral port, then
 * pinned to the interface through the native call when a name exists and the SDK allows it. A
 * failed or skipped pin only logs and keeps the address-bound socket.
 */
package com.evtavan.headunitrevived.carplay.net

import android.net.Network
import android.os.Build
import android.os.ParcelFileDescriptor

import com.evtavan.headunitrevived.utils.AppLog

import java.net.DatagramSocket
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.SocketAddress
import java.util.concurrent.atomic.AtomicBoolean

internal class CarPlayNetworkBinding(
    val localAddress: InetAddress,
    val interfaceName: String?,
    private val androidNetwork: Network? = null,
    private val wildcardControlListener: Boolean = false
) {
    companion object {
        /**
         * This flag is shared by every instance, so the fallback message is logged at most once
         * per process, whichever branch triggers it.
         */
        private val udpBindWarningLogged = AtomicBoolean(false)
    }

    fun openTcpServer(port: Int = 0): CarPlayTcpServer =
        CarPlayTcpServer(
            localAddress,
            interfaceName,
            androidNetwork,
            port,
            wildcardControlListener
        )

    fun openDatagramSocket(timeoutMs: Int): DatagramSocket {
        // The socket is created unbound, so that reuseAddress and the Network binding can be
        // applied before bind.
        val socket = DatagramSocket(null as SocketAddress?)
        try {
            socket.reuseAddress = true
            androidNetwork?.bindSocket(socket)
            // Port 0 requests an ephemeral port. Binding to localAddress is what keeps the socket
            // scoped when the interface pin is skipped or fails.
            socket.bind(InetSocketAddress(localAddress, 0))
            socket.soTimeout = timeoutMs

            val iface = interfaceName
            if (iface != null) {
                if (!CarPlayUdpDescriptorPolicy.canUseTemporaryDescriptor(Build.VERSION.SDK_INT)) {
                    if (udpBindWarningLogged.compareAndSet(false, true)) {
                        AppLog.i("CarPlay UDP SO_BINDTODEVICE skipped on Android ${Build.VERSION.SDK_INT}; using scoped address ${localAddress.hostAddress}")
                    }
                } else {
                    // use closes this temporary descriptor after the bind call, while the socket
                    // itself stays open and is returned.
                    ParcelFileDescriptor.fromDatagramSocket(socket).use { descriptor ->
                        val result = CarPlayNativeNetwork.bindToInterface(descriptor.fd, iface)
                        if (result < 0 && udpBindWarningLogged.compareAndSet(false, true)) {
                            AppLog.i("CarPlay UDP SO_BINDTODEVICE unavailable ($result); using scoped address ${localAddress.hostAddress}")
                        }
                    }
                }
            }
            return socket
        } catch (error: Throwable) {
            socket.close()
            throw error
        }
    }
}
