package com.evtavan.headunitrevived.update

import android.content.Context
import android.os.Build
import com.evtavan.headunitrevived.BuildConfig
import com.evtavan.headunitrevived.connection.ProjectionRadioCoordinator
import com.evtavan.headunitrevived.security.AuthorizationTransport
import com.evtavan.headunitrevived.utils.Settings
import java.io.File
import java.io.IOException
import java.io.InputStream
import java.net.URI
import java.net.URL
import java.security.MessageDigest
import javax.net.ssl.HttpsURLConnection
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * Checks the update server for a newer build of this channel and downloads it. Trust rests on HTTPS
 * to the one origin in [Settings.updateOrigin], the size and SHA-256 the manifest names, and the APK's
 * signer being the installed app's.
 */
class SecureUpdateClient(context: Context) {
    private val appContext = context.applicationContext
    private val origin = URI(Settings(appContext).updateOrigin.trimEnd('/'))

    suspend fun check(): UpdateCheckResult = withContext(Dispatchers.IO) {
        requireOnline()
        val url = "$origin/updates/${BuildConfig.TM_UPDATE_CHANNEL}/manifest.json"
        val body = get(url).use { readLimited(it, UpdateManifest.MAX_MANIFEST_BYTES.toLong()) }
        val manifest = try {
            UpdateManifest.parse(appContext, JSONObject(body.decodeToString()), origin)
        } catch (error: org.json.JSONException) {
            throw UpdateException(UpdateError.INVALID_MANIFEST, "json", error)
        }
        val installed = UpdateManifest.installedVersionCode(appContext)
        when {
            manifest.versionCode <= installed -> UpdateCheckResult.UpToDate(installed)
            manifest.minAndroidSdk > Build.VERSION.SDK_INT -> throw UpdateException(UpdateError.INCOMPATIBLE_ANDROID)
            else -> UpdateCheckResult.Available(manifest, manifest.mandatory || installed < manifest.minSupportedVersionCode)
        }
    }

    /** Downloads the APK into the cache, reporting bytes as they come, and verifies it. */
    suspend fun downloadAndVerify(manifest: UpdateManifest, onProgress: (downloaded: Long, total: Long) -> Unit): VerifiedUpdate =
        withContext(Dispatchers.IO) {
            if (ProjectionRadioCoordinator.isCarPlayActive()) throw UpdateException(UpdateError.PROJECTION_ACTIVE)
            requireOnline()
            val apk = File(File(appContext.cacheDir, "updates"), "${manifest.versionCode}.apk")
            try {
                apk.parentFile?.mkdirs()
                apk.delete()
            } catch (error: SecurityException) {
                throw UpdateException(UpdateError.STORAGE, cause = error)
            }
            val digest = MessageDigest.getInstance("SHA-256")
            var downloaded = 0L
            get(manifest.downloadUrl).use { input ->
                val output = try {
                    apk.outputStream()
                } catch (error: IOException) {
                    throw UpdateException(UpdateError.STORAGE, cause = error)
                }
                output.use {
                    val buffer = ByteArray(64 * 1024)
                    while (true) {
                        ensureActive()
                        val read = input.read(buffer)
                        if (read < 0) break
                        downloaded += read
                        if (downloaded > manifest.sizeBytes) throw UpdateException(UpdateError.DOWNLOAD_SIZE)
                        digest.update(buffer, 0, read)
                        it.write(buffer, 0, read)
                        onProgress(downloaded, manifest.sizeBytes)
                    }
                }
            }
            if (downloaded != manifest.sizeBytes) throw UpdateException(UpdateError.DOWNLOAD_SIZE)
            val sha256 = digest.digest().joinToString("") { "%02x".format(it) }
            if (sha256 != manifest.sha256) {
                apk.delete()
                throw UpdateException(UpdateError.DOWNLOAD_DIGEST)
            }
            UpdatePackageVerifier.verify(appContext, apk, manifest)
            VerifiedUpdate(manifest, apk)
        }

    private fun requireOnline() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) throw UpdateException(UpdateError.UNSUPPORTED_ANDROID)
        if (!AuthorizationTransport.hasValidatedPhysicalInternet(appContext)) throw UpdateException(UpdateError.NO_PHYSICAL_INTERNET)
    }

    /** A GET on the update origin that follows no redirect; anything but 200 is an HTTP error. */
    private fun get(url: String): InputStream {
        val connection = try {
            (URL(url).openConnection() as HttpsURLConnection).apply {
                connectTimeout = 10_000
                readTimeout = 20_000
                instanceFollowRedirects = false
                setRequestProperty("User-Agent", "TM-Auto-Android/${BuildConfig.VERSION_NAME}")
            }
        } catch (error: ClassCastException) {
            throw UpdateException(UpdateError.NETWORK, "not_https", error)
        }
        val status = try {
            connection.responseCode
        } catch (error: IOException) {
            throw UpdateException(UpdateError.NETWORK, error.javaClass.simpleName, error)
        }
        if (status != 200) {
            connection.disconnect()
            throw UpdateException(UpdateError.HTTP, "http_$status")
        }
        return connection.inputStream
    }

    private fun readLimited(input: InputStream, limit: Long): ByteArray {
        val output = java.io.ByteArrayOutputStream()
        val buffer = ByteArray(8 * 1024)
        while (true) {
            val read = input.read(buffer)
            if (read < 0) return output.toByteArray()
            if (output.size() + read > limit) throw UpdateException(UpdateError.INVALID_MANIFEST, "too_large")
            output.write(buffer, 0, read)
        }
    }
}
