/*
 * Turns an update manifest JSON object into an immutable UpdateManifest, rejecting anything that
 * does not validate. parse first confirms every required key is present and non-null, then checks
 * each field in turn for length, characters, range and format. The first failure throws
 * UpdateException with INVALID_MANIFEST and the field name. JSON type errors and arithmetic errors
 * raised while reading are wrapped into the same error kind. Channel and version code are
 * validated before the download URL because its allowed path is built from them.
 */
package com.evtavan.headunitrevived.update

import android.content.Context
import androidx.core.content.pm.PackageInfoCompat
import java.net.URI
import java.util.Locale
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

data class UpdateManifest(
    val channel: String,
    val packageName: String,
    val versionCode: Long,
    val versionName: String,
    val minAndroidSdk: Int,
    val minSupportedVersionCode: Long,
    val mandatory: Boolean,
    val title: String,
    val summary: String,
    val features: List<String>,
    val fixes: List<String>,
    val downloadUrl: String,
    val sha256: String,
    val sizeBytes: Long,
    val signerSha256: String,
    val publishedAt: String
) {
    companion object {
        const val SCHEMA_VERSION = 1
        const val MAX_MANIFEST_BYTES = 64 * 1024
        /**
         * Upper bound for size_bytes: 150 MiB, which is 157,286,400 bytes.
         */
        const val MAX_APK_BYTES = 150L * 1024L * 1024L
        const val MAX_CHANGE_ITEMS = 20

        /**
         * A lowercase letter or digit, then up to 31 lowercase letters, digits or hyphens, so 1 to
         * 32 characters, matching the length limit applied to channel.
         */
        private val CHANNEL_PATTERN = Regex("[a-z0-9][a-z0-9-]{0,31}")
        private val SHA256_PATTERN = Regex("[0-9a-f]{64}")
        /**
         * Percent signs are excluded, so any percent-encoded path is refused.
         */
        private val SAFE_DOWNLOAD_PATH = Regex("/[A-Za-z0-9._~/-]+")

        @Throws(UpdateException::class)
        fun parse(context: Context, json: JSONObject, trustedOrigin: URI): UpdateManifest {
            return try {
                val required = listOf(
                    "schema_version", "channel", "package_name", "version_code", "version_name",
                    "min_android_sdk", "min_supported_version_code", "mandatory", "title",
                    "summary", "features", "fixes", "download_url", "sha256", "size_bytes",
                    "signer_sha256", "published_at"
                )
                // Checking presence first makes a missing or null key fail with its own name
                // instead of the generic "json" reason from a getter.
                required.forEach { requireField(json, it) }
                if (json.getInt("schema_version") != SCHEMA_VERSION) invalid("schema_version")

                val channel = boundedText(json.getString("channel"), 32, "channel")
                        .also { if (it != "qinplus" || !CHANNEL_PATTERN.matches(it)) invalid("channel") }
                val packageName = boundedText(json.getString("package_name"), 160, "package_name")
                        .also { if (it != context.packageName) invalid("package_name") }
                val versionCode = json.getLong("version_code").also {
                    val minimum = json.getLong("min_supported_version_code")
                    // Example: version 120 with minimum 100 passes, while minimum 130 or version 0
                    // fails; the minimum's failures are also reported as version_code.
                    if (it <= 0 || minimum < 0 || minimum > it) invalid("version_code")
                }
                val versionName = boundedText(json.getString("version_name"), 96, "version_name")
                val minAndroidSdk = json.getInt("min_android_sdk")
                        .also { if (it !in 16..10_000) invalid("min_android_sdk") }
                val title = boundedText(json.getString("title"), 160, "title")
                // Summary is the only single text field allowed to be blank.
                val summary = boundedText(json.getString("summary"), 2_000, "summary", allowBlank = true)
                val features = boundedList(json.getJSONArray("features"), "features")
                val fixes = boundedList(json.getJSONArray("fixes"), "fixes")
                val downloadUrl = validateDownloadUrl(
                    boundedText(json.getString("download_url"), 2_048, "download_url"),
                    trustedOrigin,
                    channel,
                    versionCode
                )
                val sha256 = digest(json.getString("sha256"), "sha256")
                val signerSha256 = digest(json.getString("signer_sha256"), "signer_sha256")
                val sizeBytes = json.getLong("size_bytes").also { if (it <= 0 || it > MAX_APK_BYTES) invalid("size_bytes") }
                val publishedAt = boundedText(json.getString("published_at"), 64, "published_at")

                UpdateManifest(
                    channel = channel,
                    packageName = packageName,
                    versionCode = versionCode,
                    versionName = versionName,
                    minAndroidSdk = minAndroidSdk,
                    minSupportedVersionCode = json.getLong("min_supported_version_code"),
                    mandatory = json.getBoolean("mandatory"),
                    title = title,
                    summary = summary,
                    features = features,
                    fixes = fixes,
                    downloadUrl = downloadUrl,
                    sha256 = sha256,
                    sizeBytes = sizeBytes,
                    signerSha256 = signerSha256,
                    publishedAt = publishedAt
                )
            } catch (error: JSONException) {
                // Raised, for example, when a field holds the wrong type, such as text in
                // version_code.
                throw UpdateException(UpdateError.INVALID_MANIFEST, "json", error)
            } catch (error: ArithmeticException) {
                throw UpdateException(UpdateError.INVALID_MANIFEST, "number", error)
            }
        }

        /**
         * PackageInfoCompat gives the long version code of this app's own package on every API
         * level.
         */
        fun installedVersionCode(context: Context): Long =
            PackageInfoCompat.getLongVersionCode(
                context.packageManager.getPackageInfo(context.packageName, 0)
            )

        private fun requireField(json: JSONObject, name: String) {
            if (!json.has(name) || json.isNull(name)) invalid(name)
        }

        // Trims the text and rejects blank (unless allowed), overlong, control or format characters.
        private fun boundedText(raw: String, maxLength: Int, field: String, allowBlank: Boolean = false): String {
            // Trimming first means surrounding whitespace counts toward neither the length limit
            // nor the blank check, so "  v1  " is stored as "v1".
            val value = raw.trim()
            if ((!allowBlank && value.isBlank()) || value.length > maxLength ||
                value.any { char -> char.isISOControl() || Character.getType(char).toByte() == Character.FORMAT }
            ) invalid(field)
            return value
        }

        private fun boundedList(array: JSONArray, field: String): List<String> {
            // The item count is checked before any item is read; each item is then trimmed,
            // non-blank and at most 500 characters, with failures named like "fixes[3]".
            if (array.length() > MAX_CHANGE_ITEMS) invalid(field)
            return (0 until array.length()).map { index ->
                boundedText(array.getString(index), 500, "$field[$index]")
            }
        }

        private fun digest(raw: String, field: String): String =
            raw.trim().lowercase(Locale.US).also { if (!SHA256_PATTERN.matches(it)) invalid(field) }

        // Accepts only an https URL on the trusted host and port under the channel/version download path.
        private fun validateDownloadUrl(
            raw: String,
            trustedOrigin: URI,
            channel: String,
            versionCode: Long
        ): String {
            val uri = try {
                URI(raw)
            } catch (error: Exception) {
                // URI syntax errors are reported against download_url, keeping the cause.
                throw UpdateException(UpdateError.INVALID_MANIFEST, "download_url", error)
            }
            // rawPath keeps percent escapes undecoded, so the checks below see the path exactly as
            // sent.
            val rawPath = uri.rawPath.orEmpty()
            val pathSegments = rawPath.split('/')
            val validOrigin = uri.scheme == "https" &&
                !uri.host.isNullOrBlank() &&
                uri.host.equals(trustedOrigin.host, ignoreCase = true) &&
                uri.port.effectivePort() == trustedOrigin.port.effectivePort() &&
                uri.userInfo == null &&
                uri.query == null &&
                uri.fragment == null &&
                uri.rawAuthority?.contains('@') != true
            // Example: channel qinplus and version 120 require the path to start with
            // /downloads/apk/qinplus/120/.
            val validPath = rawPath.startsWith("/downloads/apk/$channel/$versionCode/") &&
                !rawPath.contains("//") &&
                '\\' !in rawPath &&
                pathSegments.none { it == "." || it == ".." } &&
                SAFE_DOWNLOAD_PATH.matches(rawPath)
            if (!validOrigin || !validPath) invalid("download_url")
            return uri.toASCIIString()
        }

        /**
         * URI reports an absent port as -1, which is mapped to the https default.
         */
        private fun Int.effectivePort(): Int = if (this >= 0) this else 443

        /**
         * Returning Nothing lets this be called inside expressions and also blocks.
         */
        private fun invalid(field: String): Nothing =
            throw UpdateException(UpdateError.INVALID_MANIFEST, field)
    }
}
