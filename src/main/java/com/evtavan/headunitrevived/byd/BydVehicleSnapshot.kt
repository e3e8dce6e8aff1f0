package com.evtavan.headunitrevived.byd

/**
 * A read-only set of vehicle values.
 */
data class BydVehicleSnapshot(
    val source: Source,
    val batteryPercent: Int?,
    val speedKph: Int?,
    val openDoors: Int?,
    val insideTemperatureC: Double?,
    val airConditioningOn: Boolean?,
    /** Names of the modules that are available. */
    val availableModules: Set<String> = emptySet()
) {
    /**
     * Origin of the values in this snapshot; each nullable field may still be null.
     */
    enum class Source { BYD, DEMO, UNAVAILABLE }
}
