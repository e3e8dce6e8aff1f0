/*
 * Limits the temporary-descriptor interface binding in CarPlayNetworkBinding to SDK 29 and later.
 */
package com.evtavan.headunitrevived.carplay.net

internal object CarPlayUdpDescriptorPolicy {
    fun canUseTemporaryDescriptor(sdkInt: Int): Boolean = sdkInt >= 29
}
