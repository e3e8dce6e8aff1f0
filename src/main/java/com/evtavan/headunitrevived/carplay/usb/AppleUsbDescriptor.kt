/*
 * Holds an Apple USB device's identifying details; toString gives a summary line with the product
 * id in hex, then one line per interface string.
 */
package com.evtavan.headunitrevived.carplay.usb

data class AppleUsbDescriptor(
    val deviceName: String,
    val productId: Int,
    val configurationIds: List<Int>,
    val interfaces: List<String>
) {
    override fun toString(): String = buildString {
        append("Apple USB pid=0x")
        append(productId.toString(16))
        append(" configs=")
        append(configurationIds)
        interfaces.forEach { append("\n").append(it) }
    }
}
