/*
 * Checks an activation token of the form payload.signature against an EC public key supplied as
 * PEM, then validates the signed JSON payload and turns it into an Entitlement. The key is parsed
 * once in the constructor, so a blank or malformed PEM fails construction rather than verify.
 * verify runs its checks in a fixed order (format, signature, version, device, time window, clock,
 * expiry, license) and returns the reason of the first one that fails. Any exception raised while
 * decoding or parsing becomes "invalid_token".
 */
package com.evtavan.headunitrevived.security

import android.util.Base64
import java.nio.charset.StandardCharsets
import java.security.KeyFactory
import java.security.PublicKey
import java.security.Signature
import java.security.spec.X509EncodedKeySpec
import org.json.JSONObject

class ActivationTokenVerifier(publicKeyPem: String) {
    data class Entitlement(
        val licenseId: String,
        val deviceId: String,
        val issuedAtEpochSeconds: Long,
        val expiresAtEpochSeconds: Long,
        val offlineUntilEpochSeconds: Long,
        val features: Set<String>,
    )

    sealed class VerificationResult {
        data class Valid(
            val entitlement: Entitlement,
            val needsOnlineRefresh: Boolean,
        ) : VerificationResult()

        data class Invalid(val reason: String) : VerificationResult()
    }

    private val publicKey = KeyFactory.getInstance("EC").generatePublic(
        X509EncodedKeySpec(decodePem(publicKeyPem)),
    )

    fun verify(
        token: String,
        expectedDeviceId: String,
        nowEpochSeconds: Long = System.currentTimeMillis() / 1000,
    ): VerificationResult {
        return try {
            val parts = token.split('.')
            if (parts.size != 2) return VerificationResult.Invalid("malformed_token")

            // The signature is checked over the raw decoded payload bytes before any JSON is
            // parsed, so an altered payload never reaches the field checks.
            val payloadBytes = decodeUrl(parts[0])
            val signatureBytes = decodeUrl(parts[1])
            val signature = Signature.getInstance("SHA256withECDSA").apply {
                initVerify(publicKey)
                update(payloadBytes)
            }
            if (!signature.verify(signatureBytes)) {
                return VerificationResult.Invalid("invalid_signature")
            }

            val payload = JSONObject(String(payloadBytes, StandardCharsets.UTF_8))
            if (payload.optInt("version", -1) != 1) {
                return VerificationResult.Invalid("unsupported_version")
            }
            if (payload.optString("device_id") != expectedDeviceId) {
                return VerificationResult.Invalid("wrong_device")
            }
            val issuedAt = payload.optLong("issued_at", -1L)
            val expiresAt = payload.optLong("expires_at", -1L)
            val offlineUntil = payload.optLong("offline_until", -1L)
            // Missing time fields default to -1 and fail here. offline_until must lie within
            // issued_at..expires_at; for example, issued 1000 and expires 5000 accept offline 3000
            // but reject offline 6000.
            if (issuedAt <= 0 || expiresAt <= issuedAt || offlineUntil < issuedAt || offlineUntil > expiresAt) {
                return VerificationResult.Invalid("invalid_time_window")
            }
            // Allows 300 seconds of clock skew: with now at 1000, issued_at 1300 passes, while
            // 1301 returns clock_invalid.
            if (issuedAt > nowEpochSeconds + CLOCK_SKEW_SECONDS) {
                return VerificationResult.Invalid("clock_invalid")
            }
            // Expiry is inclusive, so a token is still accepted when now equals expires_at.
            if (nowEpochSeconds > expiresAt) {
                return VerificationResult.Invalid("expired")
            }

            val jsonFeatures = payload.optJSONArray("features")
            val features = buildSet {
                if (jsonFeatures != null) {
                    for (index in 0 until jsonFeatures.length()) {
                        // Blank entries are dropped, and duplicate names collapse because the
                        // result is a set.
                        jsonFeatures.optString(index).takeIf { it.isNotBlank() }?.let(::add)
                    }
                }
            }
            // getString throws when license_id is absent, which the catch turns into
            // invalid_token; only a present but blank value gives missing_license.
            val licenseId = payload.getString("license_id")
            if (licenseId.isBlank()) return VerificationResult.Invalid("missing_license")

            VerificationResult.Valid(
                Entitlement(
                    licenseId = licenseId,
                    deviceId = expectedDeviceId,
                    issuedAtEpochSeconds = issuedAt,
                    expiresAtEpochSeconds = expiresAt,
                    offlineUntilEpochSeconds = offlineUntil,
                    features = features,
                ),
                needsOnlineRefresh = nowEpochSeconds > offlineUntil,
            )
        } catch (e: Exception) {
            VerificationResult.Invalid("invalid_token")
        }
    }

    private fun decodePem(value: String): ByteArray {
        val base64 = value
            .replace("-----BEGIN PUBLIC KEY-----", "")
            .replace("-----END PUBLIC KEY-----", "")
            .replace(Regex("\\s"), "")
        // Stripping the PEM header, footer and all whitespace leaves only the Base64 body; if
        // nothing remains, construction throws.
        require(base64.isNotBlank()) { "Activation public key is missing" }
        return Base64.decode(base64, Base64.DEFAULT)
    }

    /**
     * Token parts use the URL-safe alphabet with no padding or line breaks, so decoding must use
     * the same flags.
     */
    private fun decodeUrl(value: String): ByteArray =
        Base64.decode(value, Base64.URL_SAFE or Base64.NO_PADDING or Base64.NO_WRAP)

    private companion object {
        const val CLOCK_SKEW_SECONDS = 300L
    }
}
