/*
 * Decides whether wireless Android Auto may use Bluetooth, and turns selected device addresses
 * into a clean, ordered list.
 */
package com.evtavan.headunitrevived.connection

internal object AndroidAutoWirelessSafetyPolicy {
    private val bluetoothAddress = Regex("^(?:[0-9A-F]{2}:){5}[0-9A-F]{2}$")

    fun mayUseBluetooth(
        androidAutoSelected: Boolean,
        projectionRadioBlocked: Boolean
    ): Boolean = androidAutoSelected && !projectionRadioBlocked

    /**
     * Trims and uppercases each entry, drops anything that is not six colon-separated hex pairs,
     * then removes duplicates and sorts; " aa:bb:cc:dd:ee:ff " becomes "AA:BB:CC:DD:EE:FF".
     */
    fun normalizedSelectedAddresses(addresses: Collection<String>): List<String> =
        addresses.asSequence()
            .map { it.trim().uppercase() }
            .filter { bluetoothAddress.matches(it) }
            .distinct()
            .sorted()
            .toList()
}
