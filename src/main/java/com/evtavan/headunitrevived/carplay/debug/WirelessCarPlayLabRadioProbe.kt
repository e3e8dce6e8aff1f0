/*
 * Reports whether any network interface whose name starts with p2p, ignoring case, is up and has
 * at least one address.
 */
package com.evtavan.headunitrevived.carplay.debug

import com.evtavan.headunitrevived.utils.AppLog
import java.net.NetworkInterface
import java.util.Collections

internal object WirelessCarPlayLabRadioProbe {

    fun hasActiveP2pInterface(): Boolean {
        return runCatching {
            Collections.list(NetworkInterface.getNetworkInterfaces()).any { network ->
                network.name.startsWith("p2p", ignoreCase = true) &&
                    network.isUp &&
                    Collections.list(network.inetAddresses).isNotEmpty()
            }
        }.getOrElse { error ->
            AppLog.w("Wireless CarPlay Lab: P2P probe failed closed: ${error.message}")
            // A failed interface enumeration reports true, so callers treat the P2P radio as busy
            // rather than free.
            true
        }
    }
}
