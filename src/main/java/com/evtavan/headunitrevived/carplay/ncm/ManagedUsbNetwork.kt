/*
 * Pairs an Android Network with its release callback, which defaults to a no-op.
 */
package com.evtavan.headunitrevived.carplay.ncm

import android.net.Network

internal data class ManagedUsbNetwork(
    val network: Network,
    val release: () -> Unit = {}
)
