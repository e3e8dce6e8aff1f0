/*
 * Chooses a non-VPN internet network, opens a Session tied to it, and POSTs size-limited JSON to
 * one allowed HTTPS host, publishing progress and errors through a shared StateFlow. open() must
 * run off the main thread. It scores networks in physicalNetwork, asks AuthorizationRoutePolicy
 * for a route, and keeps the network handle only for SCREEN_INTERNET. Session.post checks the URL
 * against a path allowlist, marks the request running, and records each
 * AuthorizationTransportFailure from directPost through reportFailure. directPost turns TLS, JSON
 * and I/O errors into such failures, each with a kind and a short code.
 */
package com.evtavan.headunitrevived.security

import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.os.Build
import android.os.Looper
import com.evtavan.headunitrevived.utils.AppLog
import java.io.ByteArrayOutputStream
import java.io.IOException
import java.io.InputStream
import java.net.URI
import java.net.URL
import javax.net.ssl.HttpsURLConnection
import javax.net.ssl.SSLException
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlin.text.Charsets
import org.json.JSONException
import org.json.JSONObject

object AuthorizationTransport {
    /**
     * Used both as the status error and as the failure code whenever no usable network exists.
     */
    const val CONNECTION_REQUIRED = "authorization_connection_required"

    /**
     * With all defaults this means no request and no error. requestRunning is true only while
     * Session.post is between start and finish.
     */
    data class Status(
        val route: AuthorizationRoute? = null,
        val error: String? = null,
        val requestRunning: Boolean = false,
        val failureKind: AuthorizationFailureKind? = null
    )

    /**
     * network is null unless open() chose SCREEN_INTERNET. In that case stillAvailable returns
     * false and directPost fails with CONNECTION_REQUIRED.
     */
    class Session(
        val route: AuthorizationRoute,
        private val network: Network?
    ) {
        /**
         * Returns false once the network has no capabilities left, or when it lacks internet or
         * counts as a VPN.
         */
        fun stillAvailable(context: Context): Boolean {
            val manager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
            val selected = network ?: return false
            val capabilities = manager.getNetworkCapabilities(selected) ?: return false
            return isPhysicalInternet(capabilities)
        }

        fun post(
            url: String,
            body: JSONObject,
            maximumResponseBytes: Int,
            connectTimeoutMs: Int,
            readTimeoutMs: Int,
            userAgent: String
        ): JSONObject {
            // Runs before the status changes, so a URL that is not allowed throws and leaves the
            // previous status untouched.
            val operation = operationFor(url)
            _status.value = Status(route, requestRunning = true)
            AppLog.i("AUTH_ROUTE operation=$operation route=${route.name}")
            return try {
                directPost(url, body, maximumResponseBytes, connectTimeoutMs, readTimeoutMs, userAgent).also {
                    _status.value = Status(route)
                    AppLog.i("AUTH_ROUTE completed operation=$operation route=${route.name}")
                }
            } catch (error: AuthorizationTransportFailure) {
                // Records the failure in status, then rethrows so the caller still sees it.
                reportFailure(route, error.code, error.kind)
                throw error
            }
        }

        private fun directPost(
            url: String,
            body: JSONObject,
            maximumResponseBytes: Int,
            connectTimeoutMs: Int,
            readTimeoutMs: Int,
            userAgent: String
        ): JSONObject {
            val bytes = body.toString().toByteArray(Charsets.UTF_8)
            // The size is checked on the UTF-8 bytes before any connection opens. For example,
            // "{}" is 2 bytes and passes, while a 5000-byte body is refused.
            if (bytes.size !in 1..4096) {
                throw AuthorizationTransportFailure(AuthorizationFailureKind.SECURITY, "invalid_request_size")
            }
            val selected = network ?: throw AuthorizationTransportFailure(
                AuthorizationFailureKind.NETWORK,
                CONNECTION_REQUIRED
            )
            var openedConnection: HttpsURLConnection? = null
            // Stays true unless a 2xx body was read and parsed. In that case the connection is not
            // disconnected, so its socket may be reused.
            var shouldDisconnect = true
            // Kept outside the try so the IOException branch can tell whether a status line was
            // already received.
            var responseCode: Int? = null
            return try {
                // Opening through the Network sends the request over that network even when
                // another network is the default.
                val connection = selected.openConnection(URL(url)) as HttpsURLConnection
                connection.requestMethod = "POST"
                connection.connectTimeout = connectTimeoutMs
                connection.readTimeout = readTimeoutMs
                connection.doOutput = true
                connection.useCaches = false
                // A 3xx answer is not followed. It is treated as a non-2xx rejection.
                connection.instanceFollowRedirects = false
                connection.setFixedLengthStreamingMode(bytes.size)
                connection.setRequestProperty("Content-Type", "application/json; charset=utf-8")
                connection.setRequestProperty("Accept", "application/json")
                connection.setRequestProperty("User-Agent", userAgent)
                // Assigned only after setup, so finally disconnects only a connection that was
                // fully configured.
                openedConnection = connection
                connection.outputStream.use { it.write(bytes) }
                val code = connection.responseCode
                responseCode = code
                if (code !in 200..299) {
                    // Any problem reading the error body is swallowed: a missing stream, non-JSON
                    // text, too many bytes, or a blank "error" field. For example, a 403 with
                    // {"error":"device_blocked"} gives device_blocked, and a 500 with HTML gives
                    // http_500.
                    val rejection = runCatching {
                        JSONObject(readLimited(connection.errorStream, maximumResponseBytes)).optString("error")
                            .ifBlank { null }
                    }.getOrNull()
                    throw AuthorizationTransportFailure(
                        AuthorizationFailureKind.SERVER_REJECTION,
                        safeCode(rejection ?: "http_$code")
                    )
                }
                // A blank 2xx body becomes an empty JSONObject. A non-object body throws
                // JSONException and is reported as invalid_server_response.
                val result = readLimited(connection.inputStream, maximumResponseBytes)
                    .takeIf { it.isNotBlank() }
                    ?.let(::JSONObject)
                    ?: JSONObject()
                shouldDisconnect = false
                result
            } catch (error: SSLException) {
                throw AuthorizationTransportFailure(AuthorizationFailureKind.TLS, "tls_error", error)
            } catch (error: JSONException) {
                throw AuthorizationTransportFailure(
                    AuthorizationFailureKind.INVALID_RESPONSE,
                    "invalid_server_response",
                    error
                )
            } catch (error: AuthorizationTransportFailure) {
                // Passes failures raised in this try (rejections, response_too_large) through
                // unchanged.
                throw error
            } catch (error: IOException) {
                // An interrupted worker thread is reported as a cancellation, not as a network
                // fault.
                if (Thread.currentThread().isInterrupted) {
                    throw AuthorizationTransportFailure(
                        AuthorizationFailureKind.CANCELLED,
                        "request_cancelled",
                        error
                    )
                }
                val code = responseCode
                // If a non-2xx status was already read, the failure keeps that code, e.g.
                // http_503.
                if (code != null && code !in 200..299) {
                    throw AuthorizationTransportFailure(
                        AuthorizationFailureKind.SERVER_REJECTION,
                        "http_$code",
                        error
                    )
                }
                throw AuthorizationTransportFailure(
                    AuthorizationFailureKind.NETWORK,
                    CONNECTION_REQUIRED,
                    error
                )
            } finally {
                if (shouldDisconnect) openedConnection?.disconnect()
            }
        }
    }

    /**
     * The object is a singleton, so all sessions write this one status.
     */
    private val _status = MutableStateFlow(Status())
    val status: StateFlow<Status> = _status.asStateFlow()

    fun availability(context: Context): AuthorizationAvailability =
        availability(physicalNetwork(context, requiredTransport = null))

    /**
     * The first flag means some physical internet network exists. The second means the chosen one
     * is validated.
     */
    private fun availability(physical: Physical?): AuthorizationAvailability =
        AuthorizationAvailability(physical != null, physical?.validated == true)

    fun hasCandidate(context: Context): Boolean =
        AuthorizationRoutePolicy.choose(availability(context)) != null

    fun open(
        context: Context,
        requireBluetoothInternet: Boolean = false
    ): Session {
        // The request does blocking network I/O, so a call from the main looper is refused.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            throw IllegalStateException("authorization_requires_worker_thread")
        }
        val physical = physicalNetwork(
            context,
            requiredTransport = if (requireBluetoothInternet) NetworkCapabilities.TRANSPORT_BLUETOOTH else null
        )
        val route = AuthorizationRoutePolicy.choose(availability(physical))
        if (route == null) {
            // The error is published to status before the throw, so observers see why open()
            // failed.
            _status.value = Status(error = CONNECTION_REQUIRED, failureKind = AuthorizationFailureKind.NETWORK)
            throw AuthorizationTransportFailure(AuthorizationFailureKind.NETWORK, CONNECTION_REQUIRED)
        }
        // Only SCREEN_INTERNET receives the network. Any other route gets a Session whose post
        // fails with connection_required.
        return Session(route, if (route == AuthorizationRoute.SCREEN_INTERNET) physical?.network else null)
    }

    fun hasValidatedPhysicalInternet(context: Context): Boolean {
        return physicalNetwork(context, requiredTransport = null)?.validated == true
    }

    fun hasValidatedBluetoothInternet(context: Context): Boolean {
        return physicalNetwork(
            context,
            requiredTransport = NetworkCapabilities.TRANSPORT_BLUETOOTH
        )?.validated == true
    }

    /**
     * Replaces the whole status, so requestRunning is cleared and the route, code and kind are
     * recorded.
     */
    fun reportFailure(
        route: AuthorizationRoute?,
        code: String,
        kind: AuthorizationFailureKind? = null
    ) {
        _status.value = Status(route = route, error = code, failureKind = kind)
    }

    /**
     * Requires INTERNET and NOT_VPN, and rejects networks that carry a VPN transport.
     */
    private fun isPhysicalInternet(capabilities: NetworkCapabilities): Boolean =
        capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) &&
            capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_NOT_VPN) &&
            !capabilities.hasTransport(NetworkCapabilities.TRANSPORT_VPN)

    private data class Physical(
        val network: Network,
        val validated: Boolean,
        val score: Int
    )

    // Picks the best non-VPN internet network: wired over Wi-Fi over cellular, validated ones first.
    @Suppress("DEPRECATION")
    private fun physicalNetwork(
        context: Context,
        requiredTransport: Int?
    ): Physical? {
        // Below API 23 no network is reported, so availability is (false, false).
        if (Build.VERSION.SDK_INT < 23) return null
        val manager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        return manager.allNetworks.mapNotNull { network ->
            val capabilities = manager.getNetworkCapabilities(network) ?: return@mapNotNull null
            if (!isPhysicalInternet(capabilities)) return@mapNotNull null
            if (requiredTransport != null && !capabilities.hasTransport(requiredTransport)) {
                return@mapNotNull null
            }
            val validated = capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
            // Validation adds 100 to the score. For example, validated Wi-Fi scores 130 and beats
            // unvalidated Ethernet at 40. When a network has several transports, the first
            // matching branch sets its score.
            val transportScore = when {
                capabilities.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET) -> 40
                capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) -> 30
                capabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) -> 20
                else -> 10
            }
            // maxByOrNull returns null when no network qualifies. On a tie it keeps the first
            // network listed.
            Physical(network, validated, transportScore + if (validated) 100 else 0)
        }.maxByOrNull { it.score }
    }

    private fun readLimited(stream: InputStream?, maximumResponseBytes: Int): String {
        if (stream == null) return ""
        stream.use { source ->
            val output = ByteArrayOutputStream()
            val buffer = ByteArray(4096)
            while (true) {
                val count = source.read(buffer)
                if (count < 0) break
                // The check runs before writing, so exactly maximumResponseBytes bytes are
                // allowed. For example, with a limit of 4096, a 4097th byte throws
                // response_too_large.
                if (output.size() + count > maximumResponseBytes) {
                    throw AuthorizationTransportFailure(
                        AuthorizationFailureKind.INVALID_RESPONSE,
                        "response_too_large"
                    )
                }
                output.write(buffer, 0, count)
            }
            // Bytes are decoded as UTF-8 only after the whole body fits within the limit.
            return output.toString(Charsets.UTF_8.name())
        }
    }

    private fun safeCode(value: String): String {
        // Only 1 to 80 letters, digits or underscores are kept. For example, "rate-limited"
        // becomes server_rejected.
        return value.takeIf { it.matches(Regex("[a-zA-Z0-9_]{1,80}")) } ?: "server_rejected"
    }

    private const val AUTHORIZATION_HOST = "authorization-server.example"

    /**
     * The checks require exactly https, this host, no explicit port (so ":443" fails), and no user
     * info, query or fragment. require throws IllegalArgumentException, and error() throws
     * IllegalStateException. post does not catch either one.
     */
    private fun operationFor(url: String): String {
        val uri = URI(url)
        require(
            uri.scheme == "https" &&
                uri.host == AUTHORIZATION_HOST &&
                uri.port == -1 &&
                uri.userInfo == null &&
                uri.query == null &&
                uri.fragment == null
        ) { "authorization_host_not_allowed" }
        // Paths must match exactly, so "/api/v1/challenges/" with a trailing slash is rejected.
        return when (uri.rawPath) {
            "/api/v1/challenges" -> "activation_challenge"
            "/api/v1/entitlements/sync" -> "entitlement_sync"
            "/api/v1/handshake/certificate" -> "handshake_certificate"
            "/api/v1/handshake/sign" -> "handshake_sign"
            "/api/v1/agency/device-claims" -> "agency_claim_create"
            "/api/v1/agency/device-claims/challenges" -> "agency_claim_challenge"
            else -> error("authorization_path_not_allowed")
        }
    }
}
