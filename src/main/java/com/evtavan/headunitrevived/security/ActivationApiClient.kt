/*
 * Runs a device activation sync against a configured HTTPS server. It first requests a challenge
 * carrying the device identity and a device public key, then checks that the server's signing
 * payload matches one built locally, signs it, and posts the signature to get an entitlement. The
 * entitlement response updates the remote diagnostics policy and customer notices, and sets or
 * clears the stored activation token, which is kept only when the bundled public key verifies it
 * for this device. Apart from cancellation, every outcome and thrown error becomes a SyncResult.
 * sync always passes an authorization transport session, while postJson also has a direct
 * HttpsURLConnection path for calls without one.
 */
package com.evtavan.headunitrevived.security

import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.os.Build
import com.evtavan.headunitrevived.R
import com.evtavan.headunitrevived.diagnostics.RemoteDiagnostics
import com.evtavan.headunitrevived.utils.AppLog
import java.io.ByteArrayOutputStream
import java.io.IOException
import java.io.InputStream
import java.net.URI
import java.net.URL
import java.security.GeneralSecurityException
import java.util.concurrent.CancellationException
import javax.net.ssl.HttpsURLConnection
import javax.net.ssl.SSLException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONException
import org.json.JSONObject

class ActivationApiClient(context: Context) {

    private val appContext = context.applicationContext
    /**
     * The token, contact and notice stores are all built on the application context, which is also
     * used for resources and system services.
     */
    private val tokenStore = ActivationTokenStore(appContext)
    private val contactStore = CustomerContactStore(appContext)
    private val noticeStore = CustomerNoticeStore(appContext)

    /**
     * Runs on the IO dispatcher, so the blocking network, key and store calls below stay off the
     * caller's thread.
     */
    suspend fun sync(): SyncResult = withContext(Dispatchers.IO) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) return@withContext SyncResult.Failed("unsupported_android")
        // A missing or rejected server URL and a blank public key both yield NotConfigured before
        // any transport is opened.
        val server = validatedServerUrl() ?: return@withContext SyncResult.NotConfigured
        val publicKey = appContext.getString(R.string.tm_activation_public_key).trim()
        if (publicKey.isBlank()) return@withContext SyncResult.NotConfigured

        try {
            // AuthorizationTransport.open is evaluated inside the try, so its failures reach the
            // same catch chain as those from attempt.
            attempt(server, publicKey, AuthorizationTransport.open(appContext))
        } catch (error: CancellationException) {
            // Rethrown so that coroutine cancellation propagates instead of being turned into
            // Failed("client_error") by the final catch.
            throw error
        } catch (error: AuthorizationTransportFailure) {
            AppLog.w("Authorization transport failed kind=${error.kind} code=${error.code}")
            // connectionFailure is true only for transport failures of kind NETWORK; every other
            // kind reports just its code.
            if (error.code == CONTACT_PHONE_REQUIRED) SyncResult.ContactRequired
            else SyncResult.Failed(error.code, error.kind == AuthorizationFailureKind.NETWORK)
        } catch (error: ActivationHttpException) {
            AppLog.w("Activation sync rejected: ${error.code}")
            if (error.code == CONTACT_PHONE_REQUIRED) SyncResult.ContactRequired
            else SyncResult.Failed(error.code)
        } catch (error: SSLException) {
            AppLog.w("Activation sync TLS failure: ${error.javaClass.simpleName}")
            SyncResult.Failed("tls_error")
        } catch (error: java.io.IOException) {
            AppLog.w("Activation sync network failure: ${error.javaClass.simpleName}")
            SyncResult.Failed("network_error")
        } catch (error: JSONException) {
            AppLog.w("Activation sync invalid server response")
            SyncResult.Failed("invalid_server_response")
        } catch (error: GeneralSecurityException) {
            AppLog.w("Activation sync device security failure: ${error.javaClass.simpleName}")
            SyncResult.Failed("device_security_error")
        } catch (error: Exception) {
            AppLog.w("Activation sync client failure: ${error.javaClass.simpleName}")
            SyncResult.Failed("client_error")
        }
    }

    private fun attempt(
        server: String,
        activationPublicKey: String,
        transport: AuthorizationTransport.Session
    ): SyncResult {
        // Device id and license number go into both the challenge request and the signed payload,
        // tying the signature to this device.
        val deviceId = DeviceBinding.create(appContext)
        val licenseNumber = DeviceBinding.displayCode(appContext)
        val challengePayload = JSONObject()
            .put("device_id", deviceId)
            .put("license_number", licenseNumber)
            .put("device_public_key", DeviceProofKey.publicKeyBody())
            .put("app_package", appContext.packageName)
            .put("app_version", appVersion())
            .put("contact_phone_capability", true)
            .put("customer_notice_capability", true)
        // The contact phone is sent only when one is stored; otherwise the server may answer
        // contact_phone_required.
        contactStore.readPhone()?.let { challengePayload.put("contact_phone", it) }

        val challenge = postJson("$server/api/v1/challenges", challengePayload, transport)
        val challengeId = challenge.getString("challenge_id")
        val nonce = challenge.getString("nonce")
        // The server must echo exactly the payload this device is going to sign.
        val signingPayload = listOf(
            "tm-auto-device-proof-v1",
            challengeId,
            nonce,
            deviceId,
            licenseNumber
        ).joinToString("\n")
        // If anything differs, such as a changed nonce, the sync stops before any signature is
        // produced.
        if (challenge.getString("signing_payload") != signingPayload) {
            return SyncResult.Failed("invalid_server_challenge")
        }

        val response = postJson(
            "$server/api/v1/entitlements/sync",
            JSONObject()
                .put("challenge_id", challengeId)
                .put("signature", DeviceProofKey.sign(signingPayload)),
            transport
        )
        // The policy is applied only when the key is present, so a response without it leaves the
        // current diagnostics setting unchanged.
        if (response.has("remote_diagnostics_enabled")) {
            RemoteDiagnostics.applyServerPolicy(appContext, response.optBoolean("remote_diagnostics_enabled", false))
        }
        // Notices are updated before the activation check, so inactive responses refresh them too.
        noticeStore.updateFromEntitlement(response)
        if (!response.optBoolean("activated", false)) {
            // A response without activated=true clears any saved token and reports the server
            // state, defaulting to "inactive".
            tokenStore.clear()
            return SyncResult.Inactive(response.optString("state", "inactive"))
        }

        val token = response.optString("token")
        // On a blank token the call returns early, leaving whatever token is already stored
        // untouched.
        if (token.isBlank()) return SyncResult.Failed("missing_token")

        val verification = ActivationTokenVerifier(activationPublicKey)
            .verify(token, deviceId)
        // Only a Valid result that needs no online refresh is saved; any other verification result
        // clears the stored token below.
        if (verification is ActivationTokenVerifier.VerificationResult.Valid && !verification.needsOnlineRefresh) {
            tokenStore.save(token)
            tokenStore.saveMetadata(
                state = response.optString("state", "active"),
                isTrial = response.optBoolean("trial", false),
                serverTime = response.optString("server_time"),
                expiresAt = response.optString("expires_at")
            )
            return SyncResult.Activated(response.optBoolean("trial", false), response.optString("expires_at"))
        }

        tokenStore.clear()
        return SyncResult.Failed("invalid_entitlement")
    }

    private fun validatedServerUrl(): String? {
        val configured = appContext.getString(R.string.tm_activation_server_url).trim().trimEnd('/')
        if (configured.isBlank()) return null
        return try {
            val uri = URI(configured)
            // Accepts only https URLs that have a host and no user info, query or fragment; a URI
            // parse error also gives null.
            if (uri.scheme != "https" || uri.host.isNullOrBlank() ||
                uri.userInfo != null || uri.query != null || uri.fragment != null
            ) null else configured
        } catch (e: Exception) {
            null
        }
    }

    private fun appVersion(): String =
        appContext.packageManager.getPackageInfo(appContext.packageName, 0).versionName ?: "unknown"

    private fun postJson(
        url: String,
        body: JSONObject,
        transport: AuthorizationTransport.Session? = null
    ): JSONObject {
        if (transport != null) {
            // The transport path uses shorter timeouts (3500 ms connect, 6000 ms read) than the
            // direct path but the same response size cap.
            return transport.post(
                url = url,
                body = body,
                maximumResponseBytes = MAX_RESPONSE_BYTES,
                connectTimeoutMs = 3500,
                readTimeoutMs = 6000,
                userAgent = "TM-Auto-Android/${appVersion()}"
            )
        }

        val payload = body.toString().toByteArray(Charsets.UTF_8)
        // The connection is opened on the chosen network instead of the default route, so it goes
        // over a non-VPN network.
        val connection = (URL(url).let { selectPhysicalInternetNetwork().openConnection(it) } as HttpsURLConnection).apply {
            requestMethod = "POST"
            connectTimeout = CONNECT_TIMEOUT_MS
            readTimeout = READ_TIMEOUT_MS
            doOutput = true
            useCaches = false
            // Redirects are not followed, so a 3xx status is handled as an error below.
            instanceFollowRedirects = false
            setFixedLengthStreamingMode(payload.size)
            setRequestProperty("Content-Type", "application/json; charset=utf-8")
            setRequestProperty("Accept", "application/json")
            setRequestProperty("User-Agent", "TM-Auto-Android/${appVersion()}")
        }
        try {
            connection.outputStream.use { it.write(payload) }
            val status = connection.responseCode
            // errorStream can be null for error statuses; readLimited then returns an empty
            // string.
            val stream = if (status in 200..299) connection.inputStream else connection.errorStream
            val response = readLimited(stream)
            // A non-JSON body throws JSONException here, before the status check, and sync reports
            // it as invalid_server_response.
            val json = if (response.isBlank()) JSONObject() else JSONObject(response)
            // Uses the server's error field when present; for example, a 503 with an empty body
            // becomes "http_503".
            if (status !in 200..299) throw ActivationHttpException(json.optString("error", "http_$status"))
            return json
        } finally {
            // Disconnects on both success and failure, after the response has been fully read.
            connection.disconnect()
        }
    }

    // Picks the best non-VPN internet network: validated first, then ethernet > wifi > cellular > other.
    private fun selectPhysicalInternetNetwork(): Network {
        val manager = appContext.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        return manager.allNetworks
            .mapNotNull { network ->
                val capabilities = manager.getNetworkCapabilities(network) ?: return@mapNotNull null
                if (!capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) ||
                    !capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_NOT_VPN)) {
                    return@mapNotNull null
                }
                // For example, a validated wifi network scores 130 and beats an unvalidated
                // ethernet network at 40.
                var score = when {
                    capabilities.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET) -> 40
                    capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) -> 30
                    capabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) -> 20
                    else -> 10
                }
                if (capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)) score += 100
                network to score
            }
            .maxByOrNull { it.second }
            ?.first
            ?: throw IOException("no_physical_internet_network")
    }

    /**
     * Reads in 4096-byte chunks and checks the running total before writing, so 65,536 bytes pass
     * but 65,537 throw response_too_large.
     */
    private fun readLimited(stream: InputStream?): String {
        if (stream == null) return ""
        return stream.use { input ->
            val output = ByteArrayOutputStream()
            var total = 0
            val buffer = ByteArray(4096)
            while (true) {
                val read = input.read(buffer)
                if (read < 0) break
                total += read
                if (total > MAX_RESPONSE_BYTES) throw ActivationHttpException("response_too_large")
                output.write(buffer, 0, read)
            }
            // Decodes only after all bytes are read, so a multibyte UTF-8 character split across
            // chunks is still decoded correctly.
            output.toString(Charsets.UTF_8.name())
        }
    }

    /**
     * Carries a server or client error code; sync maps it to ContactRequired or Failed(code).
     */
    private class ActivationHttpException(val code: String) : Exception(code)

    sealed class SyncResult {
        data object NotConfigured : SyncResult()
        data class Activated(val isTrial: Boolean, val expiresAt: String) : SyncResult()
        data class Inactive(val state: String) : SyncResult()
        data object ContactRequired : SyncResult()
        /**
         * reason holds the server or client error code; connectionFailure defaults to false.
         */
        data class Failed(val reason: String, val connectionFailure: Boolean = false) : SyncResult()
    }

    private companion object {
        /**
         * 64 KiB, i.e. 65,536 bytes, applied to both the transport and the direct connection path.
         */
        const val MAX_RESPONSE_BYTES = 64 * 1024
        const val CONNECT_TIMEOUT_MS = 10_000
        const val READ_TIMEOUT_MS = 12_000
        const val CONTACT_PHONE_REQUIRED = "contact_phone_required"
    }
}
