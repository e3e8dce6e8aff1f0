/*
 * Builds the current activation state from the device binding, the stored token and a public key
 * read from string resources. Any missing input, verifier exception or non-Valid result yields an
 * unactivated snapshot instead of an error. Enforcement applies only when both the server URL and
 * the public key resources are non-blank. Projection is allowed when enforcement is off or the
 * snapshot reports activation.
 */
package com.evtavan.headunitrevived.security

import android.content.Context

import com.evtavan.headunitrevived.R

class ActivationManager(context: Context) {

    data class Snapshot(
        val deviceId: String,
        val licenseNumber: String,
        val isActivated: Boolean,
        val enforcementEnabled: Boolean,
        val entitlement: ActivationTokenVerifier.Entitlement?,
        val metadata: ActivationTokenStore.Metadata?,
        val verificationRequired: Boolean,
        val refreshRecommended: Boolean
    )

    private val appContext = context.applicationContext
    private val tokenStore = ActivationTokenStore(appContext)

    fun snapshot(): Snapshot {
        val deviceId = DeviceBinding.create(appContext)
        val licenseNumber = DeviceBinding.displayCode(appContext)
        val token = tokenStore.read()
        val publicKey = appContext.getString(R.string.tm_activation_public_key).trim()

        // With no token or key, metadata is left out and verificationRequired stays false, so
        // callers can tell "never activated" from "needs refresh".
        if (token.isNullOrBlank() || publicKey.isBlank()) {
            return Snapshot(
                deviceId = deviceId,
                licenseNumber = licenseNumber,
                isActivated = false,
                enforcementEnabled = isEnforcementEnabled(),
                entitlement = null,
                metadata = null,
                verificationRequired = false,
                refreshRecommended = false
            )
        }

        // Exceptions from a malformed key or token become null, which is then treated the same as
        // any non-Valid result.
        val verification = runCatching {
            ActivationTokenVerifier(publicKey).verify(token, deviceId)
        }.getOrNull()
        val result = verification as? ActivationTokenVerifier.VerificationResult.Valid

        // A valid token that needs an online refresh counts as not activated and sets
        // verificationRequired instead.
        return Snapshot(
            deviceId = deviceId,
            licenseNumber = licenseNumber,
            isActivated = result != null && !result.needsOnlineRefresh,
            enforcementEnabled = isEnforcementEnabled(),
            entitlement = result?.entitlement,
            metadata = tokenStore.readMetadata(),
            verificationRequired = result?.needsOnlineRefresh == true,
            refreshRecommended = result?.entitlement?.let {
                // Milliseconds become epoch seconds; with offlineUntil 1,000,000 the policy
                // recommends a refresh from 827,200 onward, which is 172,800 seconds (two days)
                // earlier.
                ActivationRefreshPolicy.shouldRefresh(it, System.currentTimeMillis() / 1000L)
            } ?: false
        )
    }

    suspend fun sync(): ActivationApiClient.SyncResult = ActivationApiClient(appContext).sync()

    fun isEnforcementEnabled(): Boolean {
        val serverUrl = appContext.getString(R.string.tm_activation_server_url)
        val publicKey = appContext.getString(R.string.tm_activation_public_key)
        return serverUrl.isNotBlank() && publicKey.isNotBlank()
    }

    /**
     * When enforcement is off, the snapshot and its token verification are skipped.
     */
    fun isProjectionAllowed(): Boolean = !isEnforcementEnabled() || snapshot().isActivated
}
