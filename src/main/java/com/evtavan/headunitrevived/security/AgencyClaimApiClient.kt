package com.evtavan.headunitrevived.security

import android.content.Context
import com.evtavan.headunitrevived.R
import com.evtavan.headunitrevived.utils.AppLog
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * Asks the licence server for a short-lived link with which a dealer claims this unit. The unit proves
 * it holds its device key exactly as in an activation sync.
 */
class AgencyClaimApiClient(context: Context) {
    sealed class Result {
        data class Created(val claimUrl: String, val expiresAtEpochMs: Long) : Result()
        data class Failed(val reason: String, val connectionFailure: Boolean = false) : Result()
    }

    private val appContext = context.applicationContext

    suspend fun createClaim(): Result = withContext(Dispatchers.IO) {
        try {
            val session = AuthorizationTransport.open(appContext)
            val deviceId = DeviceBinding.create(appContext)
            val licenseNumber = DeviceBinding.displayCode(appContext)
            val challenge = post(
                session, "/api/v1/agency/device-claims/challenges",
                JSONObject()
                    .put("device_id", deviceId)
                    .put("license_number", licenseNumber)
                    .put("device_public_key", DeviceProofKey.publicKeyBody())
            )
            val challengeId = challenge.getString("challenge_id")
            val signingPayload = listOf("tm-auto-device-proof-v1", challengeId, challenge.getString("nonce"), deviceId, licenseNumber)
                .joinToString("\n")
            if (challenge.getString("signing_payload") != signingPayload) return@withContext Result.Failed("invalid_server_challenge")
            val claim = post(
                session, "/api/v1/agency/device-claims",
                JSONObject().put("challenge_id", challengeId).put("signature", DeviceProofKey.sign(signingPayload))
            )
            Result.Created(claim.getString("claim_url"), claim.optLong("expires_at_ms", 0L))
        } catch (error: CancellationException) {
            throw error
        } catch (error: AuthorizationTransportFailure) {
            AppLog.w("Agency claim failed kind=${error.kind} code=${error.code}")
            Result.Failed(error.code, error.kind == AuthorizationFailureKind.NETWORK)
        } catch (error: Exception) {
            AppLog.w("Agency claim client failure: ${error.javaClass.simpleName}")
            Result.Failed("client_error")
        }
    }

    private fun post(session: AuthorizationTransport.Session, path: String, body: JSONObject): JSONObject =
        session.post(
            url = appContext.getString(R.string.tm_activation_server_url).trimEnd('/') + path,
            body = body,
            maximumResponseBytes = 64 * 1024,
            connectTimeoutMs = 3500,
            readTimeoutMs = 6000,
            userAgent = "TM-Auto-Android/${appContext.packageManager.getPackageInfo(appContext.packageName, 0).versionName}"
        )
}
