/*
 * Tracks whether an automatic wireless CarPlay launch must be a visible start, using a sticky boot
 * flag and a transient one. requireTransientStart sets the transient flag, onWake updates both
 * flags for each wake reason, and required reports their union, all synchronized on the instance.
 */
package com.evtavan.headunitrevived.carplay.debug

import com.evtavan.headunitrevived.carplay.wirelesslab.WirelessCarPlayAutoLaunchPolicy

internal class WirelessCarPlayAutoVisibleStartGate {

    /**
     * Set only by a boot wake at API level 35 or above; only a user wake clears it.
     */
    private var platformBootStartRequired = false
    private var transientStartRequired = false

    @get:Synchronized
    val required: Boolean
        get() = platformBootStartRequired || transientStartRequired

    @Synchronized
    fun onWake(
        wake: WirelessCarPlayAutoLaunchPolicy.Wake,
        apiLevel: Int,
        newCycleGranted: Boolean,
    ) {
        val userIntent =
            wake == WirelessCarPlayAutoLaunchPolicy.Wake.USER_ENABLE ||
                wake == WirelessCarPlayAutoLaunchPolicy.Wake.USER_RETRY
        if (userIntent) {
            // An explicit user action clears every pending visible-start requirement.
            platformBootStartRequired = false
            transientStartRequired = false
            return
        }
        // A boot wake on API level 35 and above keeps requiring a visible start until the user acts.
        if (wake == WirelessCarPlayAutoLaunchPolicy.Wake.BOOT && apiLevel >= 35) {
            platformBootStartRequired = true
        }
        val passiveBoundary =
            wake == WirelessCarPlayAutoLaunchPolicy.Wake.BOOT ||
                wake == WirelessCarPlayAutoLaunchPolicy.Wake.IGNITION ||
                wake == WirelessCarPlayAutoLaunchPolicy.Wake.SCREEN_ON
        // A granted new cycle at a passive wake drops only the transient flag.
        if (newCycleGranted && passiveBoundary) {
            transientStartRequired = false
        }
    }

    @Synchronized
    fun requireTransientStart() {
        transientStartRequired = true
    }
}
