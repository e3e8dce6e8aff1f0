/*
 * Finds a network link on which this device holds an IPv4 address inside an iPhone Personal
 * Hotspot subnet, so CarPlay can carry IP traffic over it. discover polls up to 15 times, 100 ms
 * apart. Each pass first checks ConnectivityManager's non-VPN Wi‑Fi networks, using the first IPv4
 * route gateway as the iPhone. It then falls back to listing NetworkInterface addresses against a
 * fixed gateway. CarPlayLanAddressPolicy decides the subnet match. The call blocks its thread and
 * returns null once every attempt fails.
 */
package com.evtavan.headunitrevived.carplay.net

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import com.evtavan.headunitrevived.utils.AppLog
import java.net.Inet4Address
import java.net.InetAddress
import java.net.NetworkInterface
import java.util.Collections

internal object CarPlayUsbAssistedLan {
    /**
     * Fixed gateway used only by the interface fallback, which has no route table to read the
     * iPhone's address from.
     */
    private val IPHONE_HOTSPOT_GATEWAY = InetAddress.getByAddress(byteArrayOf(172.toByte(), 20, 10, 1)) as Inet4Address
    private const val DISCOVERY_ATTEMPTS = 15
    private const val DISCOVERY_WAIT_MS = 100L

    fun discover(context: Context): CarPlayUsbAssistedLanLink? {
        // The hotspot link is used only as IP transport; iAP2 stays on the
        // direct USB CDC-NCM control channel.
        val connectivityManager =
            context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        // Worst case is 15 passes with 14 sleeps of 100 ms, about 1.4 s of blocking plus scan
        // time, before null is returned.
        repeat(DISCOVERY_ATTEMPTS) { attempt ->
            connectivityManager.allNetworks.forEach { network ->
                val capabilities = connectivityManager.getNetworkCapabilities(network) ?: return@forEach
                // VPN networks are excluded even when they also carry the Wi‑Fi transport flag.
                if (!capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) ||
                    capabilities.hasTransport(NetworkCapabilities.TRANSPORT_VPN)
                ) return@forEach
                val properties = connectivityManager.getLinkProperties(network) ?: return@forEach
                val interfaceName = properties.interfaceName?.takeIf { it.isNotBlank() } ?: return@forEach
                // Only the first IPv4 gateway among the routes is taken as the iPhone; a network
                // with no IPv4 gateway is skipped.
                val iphone = properties.routes
                    .mapNotNull { it.gateway as? Inet4Address }
                    .firstOrNull() ?: return@forEach
                // The first IPv4 link address that the policy places in the hotspot subnet of that
                // gateway wins. return@forEach moves on to the next network, while the plain
                // return below exits discover itself.
                val local = properties.linkAddresses
                    .filter { it.address is Inet4Address }
                    .map { it.address as Inet4Address to it.prefixLength }
                    .firstOrNull { (address, prefix) ->
                        CarPlayLanAddressPolicy.isIphonePersonalHotspot(address, prefix, iphone)
                    } ?: return@forEach
                return CarPlayUsbAssistedLanLink(interfaceName, local.first, iphone).also {
                    AppLog.i(
                        "CarPlay USB-assisted hotspot ready: " +
                            "interface=${it.interfaceName} local=${it.localAddress.hostAddress} " +
                            "iPhone=${it.gateway.hostAddress}; USB remains the iAP2 transport",
                    )
                }
            }
            // Runs after every ConnectivityManager pass, so a matching interface is still found
            // when no framework network reports it.
            discoverFromInterfaces()?.let { return it }
            // The final attempt skips the sleep, since nothing follows it.
            if (attempt + 1 < DISCOVERY_ATTEMPTS) Thread.sleep(DISCOVERY_WAIT_MS)
        }
        AppLog.i("CarPlay iPhone Personal Hotspot path is unavailable; continuing with direct USB CDC-NCM")
        return null
    }

    private fun discoverFromInterfaces(): CarPlayUsbAssistedLanLink? {
        val iphone = IPHONE_HOTSPOT_GATEWAY
        val interfaces = NetworkInterface.getNetworkInterfaces()?.toList() ?: return null
        for (networkInterface in interfaces) {
            // An interface whose state cannot be read is treated as down and skipped.
            if (runCatching { !networkInterface.isUp || networkInterface.isLoopback }.getOrDefault(true)) continue
            for (address in networkInterface.interfaceAddresses) {
                val local = address.address as? Inet4Address ?: continue
                // networkPrefixLength is a Short, widened here to Int.
                val prefix = address.networkPrefixLength.toInt()
                if (CarPlayLanAddressPolicy.isIphonePersonalHotspot(local, prefix, iphone)) {
                    return CarPlayUsbAssistedLanLink(networkInterface.name, local, iphone).also {
                        AppLog.i(
                            "CarPlay USB-assisted hotspot ready from interface fallback: " +
                                "interface=${it.interfaceName} local=${it.localAddress.hostAddress} " +
                                "iPhone=${it.gateway.hostAddress}; USB remains the iAP2 transport",
                        )
                    }
                }
            }
        }
        return null
    }
}
