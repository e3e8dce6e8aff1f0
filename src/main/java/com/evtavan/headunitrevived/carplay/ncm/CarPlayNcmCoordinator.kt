/*
 * Decides how the app gets an NCM network link to a USB-attached device. It first looks for a
 * kernel network interface that matches the device's identity, and falls back to a tunnel run by a
 * VPN service. The VPN service registers itself through attach and detach, and openVpnLink starts
 * that service, then blocks on the shared monitor until an instance arrives or five seconds pass.
 * The kernel path polls the network interfaces up to 30 times, 100 ms apart, and then finds or
 * requests an Android USB-transport network for the matching interface. The three public entry
 * points differ in whether the existing USB connection is reused, whether the kernel path is tried
 * at all, and whether a kernel interface that Android does not manage is still returned.
 */
package com.evtavan.headunitrevived.carplay.ncm

import android.content.Context
import android.content.Intent
import android.hardware.usb.UsbManager
import android.net.ConnectivityManager
import android.net.LinkProperties
import android.net.Network
import android.net.NetworkCapabilities
import android.net.NetworkRequest
import android.net.VpnService
import android.os.Build

import androidx.core.content.ContextCompat

import com.evtavan.headunitrevived.carplay.usb.AppleUsbConnection
import com.evtavan.headunitrevived.utils.AppLog

import java.net.Inet6Address
import java.net.NetworkInterface
import java.util.concurrent.atomic.AtomicReference

internal object CarPlayNcmCoordinator {
    private const val SERVICE_WAIT_MS = 5_000L
    private const val KERNEL_NCM_WAIT_ATTEMPTS = 30
    private const val KERNEL_NCM_WAIT_MS = 100L
    private const val USB_NETWORK_WAIT_MS = 3_000L
    /**
     * Guards service and is the wait/notify object shared by attach, detach and openVpnLink.
     */
    private val monitor = Object()

    @Volatile
    private var service: CarPlayNcmVpnService? = null

    fun attach(instance: CarPlayNcmVpnService) {
        synchronized(monitor) {
            service = instance
            monitor.notifyAll()
        }
    }

    fun detach(instance: CarPlayNcmVpnService) {
        synchronized(monitor) {
            // Clears only if the departing instance is the registered one, so a late detach from
            // an old service cannot erase a newer one that already attached.
            if (service === instance) service = null
            monitor.notifyAll()
        }
    }

    /**
     * Discovers the identity afresh through UsbManager. An unmanaged kernel interface is rejected
     * here, which sends the call to the VPN tunnel without reusing the connection.
     */
    fun open(context: Context, usb: AppleUsbConnection): CarPlayNcmLink =
        openKernelLink(
            context,
            usb,
            reuseExistingConnection = false,
            preserveUnmanaged = false
        ) ?: openVpnLink(context, usb, reuseExistingConnection = false)

    /**
     * Reuses the existing USB connection for identity discovery, and accepts a kernel interface
     * even if Android does not manage it.
     */
    fun openShared(context: Context, usb: AppleUsbConnection): CarPlayNcmLink =
        openKernelLink(
            context,
            usb,
            reuseExistingConnection = true,
            preserveUnmanaged = true
        ) ?: openVpnLink(context, usb, reuseExistingConnection = true)

    /**
     * Skips the kernel probe and always opens the VPN tunnel, reusing the connection.
     */
    fun openDirectShared(context: Context, usb: AppleUsbConnection): CarPlayNcmLink =
        openVpnLink(context, usb, reuseExistingConnection = true)

    private fun openVpnLink(
        context: Context,
        usb: AppleUsbConnection,
        reuseExistingConnection: Boolean
    ): CarPlayNcmLink {
        // A non-null result from prepare means VPN consent is still missing; the consent intent is
        // not launched here, so approval must happen before this call.
        if (VpnService.prepare(context) != null) {
            throw IllegalStateException("Approve the TM Auto wired-network request, then reconnect the iPhone")
        }
        ContextCompat.startForegroundService(
            context,
            Intent(context, CarPlayNcmVpnService::class.java)
                .setAction("com.example.tmauto.carplay.ncm.START")
        )
        // The deadline is absolute, and each wait is recomputed from it and kept at least 1 ms,
        // because wait(0) would block without limit. The loop also absorbs spurious wakeups and
        // notifies sent by detach.
        val deadline = System.currentTimeMillis() + SERVICE_WAIT_MS
        val ready = synchronized(monitor) {
            while (service == null && System.currentTimeMillis() < deadline) {
                monitor.wait((deadline - System.currentTimeMillis()).coerceAtLeast(1L))
            }
            service
        } ?: throw IllegalStateException("TM Auto wired-network service did not start")
        return ready.openTunnel(usb, reuseExistingConnection)
    }

    private fun openKernelLink(
        context: Context,
        usb: AppleUsbConnection,
        reuseExistingConnection: Boolean,
        preserveUnmanaged: Boolean
    ): CarPlayNcmLink? {
        val usbManager = context.getSystemService(Context.USB_SERVICE) as UsbManager
        // Any failure while discovering the identity is logged and turned into null, so the caller
        // falls back to the VPN path.
        val identity = runCatching {
            if (reuseExistingConnection) NcmUsbLink.discoverIdentity(usb)
            else NcmUsbLink.discoverIdentity(usbManager, usb)
        }.onFailure { AppLog.w("CarPlay kernel NCM identity unavailable: ${it.message}") }.getOrNull()
            ?: return null
        repeat(KERNEL_NCM_WAIT_ATTEMPTS) { attempt ->
            if (attempt == 0 || (attempt + 1) % 10 == 0) {
                AppLog.i(
                    "CarPlay kernel NCM probe: " +
                        "attempt=${attempt + 1}/$KERNEL_NCM_WAIT_ATTEMPTS " +
                        "targetMac=${identity.macText} " +
                        "interfaces=${NetworkInterface.getNetworkInterfaces()?.toList().orEmpty().joinToString(
                            prefix = "[", postfix = "]"
                        ) { networkInterface ->
                            "${networkInterface.name}{up=${runCatching { networkInterface.isUp }.getOrDefault(false)},macMatch=${
                                runCatching {
                                    networkInterface.hardwareAddress
                                        ?.contentEquals(identity.localMac) == true
                                }.getOrDefault(false)
                            },addresses=[${networkInterface.inetAddresses.toList().joinToString {
                                it.hostAddress ?: it::class.java.simpleName
                            }}]}"
                        }}"
                )
            }
            val interfaces = NetworkInterface.getNetworkInterfaces()?.toList().orEmpty()
            // Only interfaces that are up and not loopback are candidates; an exception while
            // checking counts as not up.
            val link = interfaces.asSequence()
                .filter { runCatching { it.isUp && !it.isLoopback }.getOrDefault(false) }
                .firstNotNullOfOrNullCompat { networkInterface ->
                    val macMatches = runCatching {
                        networkInterface.hardwareAddress?.contentEquals(identity.localMac) == true
                    }.getOrDefault(false)
                    val address = networkInterface.inetAddresses.toList()
                        .filterIsInstance<Inet6Address>()
                        .firstOrNull { it.address.contentEquals(identity.localAddressBytes) }
                    // An interface qualifies if its MAC matches or its name starts with "usb".
                    // Either way it must also carry the IPv6 address equal to localAddressBytes;
                    // otherwise the search continues.
                    if (!macMatches && !networkInterface.name.startsWith("usb")) return@firstNotNullOfOrNullCompat null
                    address?.let {
                        KernelNcmLink(
                        interfaceName = networkInterface.name,
                        localAddress = it
                        )
                    }
                }
            if (link != null) {
                val connectivity =
                    context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
                // Prefers a network Android already has on this interface, and requests a USB
                // network only if there is none.
                val alreadyManaged = connectivity.allNetworks.firstOrNull { network ->
                    connectivity.getLinkProperties(network)?.interfaceName == link.interfaceName
                }
                val managedNetwork = alreadyManaged
                    ?.let { ManagedUsbNetwork(it) }
                    ?: requestUsbNetwork(connectivity, link.interfaceName)
                if (managedNetwork == null) {
                    // In shared mode the bare link is returned without an Android network or
                    // release action.
                    if (preserveUnmanaged) {
                        AppLog.i(
                            "CarPlay preserving kernel CDC-NCM ownership for USB eligibility: " +
                                "interface=${link.interfaceName} ipv6=${link.localAddress.hostAddress}; " +
                                "RTSP/media remain on iPhone Personal Hotspot"
                        )
                        return link
                    }
                    AppLog.w(
                        "CarPlay kernel NCM ${link.interfaceName} is unmanaged; using app-owned NCM after iAP2 activation"
                    )
                    // Null makes open fall back to the VPN tunnel.
                    return null
                }
                AppLog.i(
                    "CarPlay kernel NCM ready: " +
                        "interface=${link.interfaceName} network=${managedNetwork.network} " +
                        "mac=${identity.macText} ipv6=${link.localAddress.hostAddress}"
                )
                // Builds a new link carrying the Android network and its release action; for a
                // requested network, release unregisters the request callback.
                return KernelNcmLink(
                    interfaceName = link.interfaceName,
                    localAddress = link.localAddress,
                    androidNetwork = managedNetwork.network,
                    releaseNetwork = managedNetwork.release
                )
            }
            // Sleeps between attempts, so the whole probe waits about 3 s plus probing time before
            // giving up.
            Thread.sleep(KERNEL_NCM_WAIT_MS)
        }
        AppLog.w(
            "CarPlay kernel cdc_ncm did not expose ${identity.macText}; " +
                "falling back to userspace NCM"
        )
        return null
    }

    /** Returns the first non-null result of [transform] over the sequence, or null if there is none. */
    private inline fun <T, R : Any> Sequence<T>.firstNotNullOfOrNullCompat(transform: (T) -> R?): R? {
        for (element in this) {
            val result = transform(element)
            if (result != null) return result
        }
        return null
    }

    /**
     * Returns null when no USB-transport network for interfaceName appears within 3 s, and the
     * caller treats that as an unmanaged interface.
     */
    private fun requestUsbNetwork(
        connectivity: ConnectivityManager,
        interfaceName: String
    ): ManagedUsbNetwork? {
        // Below API level 31 no request is made, so the interface always counts as unmanaged.
        if (Build.VERSION.SDK_INT < 31) return null
        val selected = AtomicReference<Network>()
        // This local monitor shadows the object-level one, so waiting here never blocks attach or
        // detach.
        val monitor = Object()
        val callback = object : ConnectivityManager.NetworkCallback() {
            override fun onAvailable(network: Network) {
                maybeSelect(network, connectivity.getLinkProperties(network))
            }

            override fun onLinkPropertiesChanged(network: Network, properties: LinkProperties) {
                maybeSelect(network, properties)
            }

            private fun maybeSelect(network: Network, properties: LinkProperties?) {
                // Networks on other interfaces are ignored, even if they also use USB transport.
                if (properties?.interfaceName != interfaceName) return
                // compareAndSet keeps the first matching network if several callbacks arrive.
                selected.compareAndSet(null, network)
                // The network is published before the lock is taken, and the waiter checks it
                // under the same lock, so a notify sent before the wait starts is not lost.
                synchronized(monitor) { monitor.notifyAll() }
            }
        }
        // clearCapabilities drops the builder's default capabilities, so the request requires only
        // the USB transport.
        val request = NetworkRequest.Builder()
            .clearCapabilities()
            .addTransportType(NetworkCapabilities.TRANSPORT_USB)
            .build()
        return runCatching {
            // The request stays active until the callback is unregistered; each path below
            // unregisters it, or hands that job to the release action.
            connectivity.requestNetwork(request, callback)
            val deadline = System.currentTimeMillis() + USB_NETWORK_WAIT_MS
            synchronized(monitor) {
                while (selected.get() == null && System.currentTimeMillis() < deadline) {
                    monitor.wait((deadline - System.currentTimeMillis()).coerceAtLeast(1L))
                }
            }
            selected.get()?.let { network ->
                AppLog.i("Android USB Network activated: interface=$interfaceName network=$network")
                // Releasing the managed network unregisters the callback, which also withdraws the
                // request.
                ManagedUsbNetwork(network = network) {
                    runCatching { connectivity.unregisterNetworkCallback(callback) }
                }
            } ?: run {
                // On timeout the request is withdrawn at once, so no stray callback remains
                // registered.
                runCatching { connectivity.unregisterNetworkCallback(callback) }
                AppLog.w("Android USB NetworkOffer did not activate for $interfaceName")
                null
            }
        }.getOrElse { error ->
            runCatching { connectivity.unregisterNetworkCallback(callback) }
            // Any exception from requesting or waiting is logged after unregistering, and yields
            // null instead of propagating.
            AppLog.w("Could not request Android USB Network: ${error.message}")
            null
        }
    }
}
