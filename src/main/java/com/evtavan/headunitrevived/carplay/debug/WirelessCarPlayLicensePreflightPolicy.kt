package com.evtavan.headunitrevived.carplay.debug

import com.evtavan.headunitrevived.security.ActivationApiClient

/**
 * Small, side-effect-free formulas for the Lab preflight/sync contract.
 */
internal object WirelessCarPlayLicensePreflightPolicy {
    /**
     * A refresh is allowed only while enforcement is on, the app is not activated and an
     * entitlement has been verified.
     */
    fun isRefreshEligible(
        enforcementEnabled: Boolean,
        isActivated: Boolean,
        hasVerifiedEntitlement: Boolean
    ): Boolean = enforcementEnabled && !isActivated && hasVerifiedEntitlement

    /**
     * A sync counts only if it returned Activated and projection is allowed afterwards. Either
     * condition alone is rejected, and so is a sync that timed out (null).
     */
    fun accepts(result: ActivationApiClient.SyncResult?, projectionAllowedAfterSync: Boolean): Boolean =
        result is ActivationApiClient.SyncResult.Activated && projectionAllowedAfterSync
}
