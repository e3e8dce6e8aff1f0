package com.evtavan.headunitrevived.security

internal object ActivationRefreshPolicy {
    // Recommend a refresh two days before the offline period ends
    private const val REFRESH_LEAD_SECONDS = 2 * 24 * 60 * 60L

    fun shouldRefresh(entitlement: ActivationTokenVerifier.Entitlement, nowEpochSeconds: Long): Boolean {
        // Two days is 172,800 seconds. For example, offlineUntil 1,000,000 recommends refresh from
        // 827,200.
        return nowEpochSeconds >= entitlement.offlineUntilEpochSeconds - REFRESH_LEAD_SECONDS
    }
}
