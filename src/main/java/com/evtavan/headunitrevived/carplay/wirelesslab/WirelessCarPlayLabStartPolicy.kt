/*
 * Decides whether a wireless CarPlay lab start may go ahead, from a snapshot of feature, request
 * and session-activity flags. evaluate returns either Allow or a Deny that carries the first
 * failing reason.
 */
package com.evtavan.headunitrevived.carplay.wirelesslab

object WirelessCarPlayLabStartPolicy {

    data class Snapshot(
        val featureEnabled: Boolean,
        val manualRequest: Boolean,
        val wiredCarPlayActive: Boolean,
        val androidAutoActive: Boolean,
        val carlinkitActive: Boolean,
        val wifiP2pActive: Boolean,
        val duplicateStart: Boolean
    )

    enum class Denial {
        FEATURE_DISABLED,
        MANUAL_REQUEST_REQUIRED,
        WIRED_CARPLAY_ACTIVE,
        ANDROID_AUTO_ACTIVE,
        CARLINKIT_ACTIVE,
        WIFI_P2P_ACTIVE,
        DUPLICATE_START
    }

    sealed class Decision {
        object Allow : Decision()
        data class Deny(val reason: Denial) : Decision()
    }

    /**
     * The checks run in a fixed order and only the first failing one is reported. For example, a
     * snapshot with the feature disabled and wired CarPlay active yields Deny(FEATURE_DISABLED).
     */
    fun evaluate(snapshot: Snapshot): Decision =
        when {
            !snapshot.featureEnabled -> Decision.Deny(Denial.FEATURE_DISABLED)
            !snapshot.manualRequest -> Decision.Deny(Denial.MANUAL_REQUEST_REQUIRED)
            snapshot.wiredCarPlayActive -> Decision.Deny(Denial.WIRED_CARPLAY_ACTIVE)
            snapshot.carlinkitActive -> Decision.Deny(Denial.CARLINKIT_ACTIVE)
            snapshot.duplicateStart -> Decision.Deny(Denial.DUPLICATE_START)
            else -> Decision.Allow
        }
}
