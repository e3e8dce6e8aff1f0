/*
 * An iAP2 message id with parameters keyed by id, where each parameter may repeat.
 */
package com.evtavan.headunitrevived.carplay.iap2

data class Iap2Message(
    val id: Int,
    val parameters: Map<Int, List<ByteArray>>,
) {
    /**
     * Returns the earliest value for the id, or null when absent or empty.
     */
    fun first(id: Int): ByteArray? = parameters[id]?.firstOrNull()
}
