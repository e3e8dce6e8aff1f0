/*
 * Checks that a downloaded APK is an acceptable update for the running app before install. verify
 * compares the file against the UpdateManifest and the installed app in a fixed order: location
 * and size, package name, version code and name, minimum SDK, channel meta-data, then signing
 * certificates. It throws an UpdateException on the first mismatch. signerSha256 reduces the
 * signers of both the archive and the installed package to lowercase hex SHA-256 digests, so the
 * two sets compare directly.
 */
package com.evtavan.headunitrevived.update

import android.content.Context
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.content.pm.Signature
import android.os.Build

import androidx.core.content.pm.PackageInfoCompat

import java.io.File
import java.security.MessageDigest
import java.util.Locale

object UpdatePackageVerifier {
    /**
     * Meta-data key read from the archive's application info; its value must equal
     * manifest.channel.
     */
    const val UPDATE_CHANNEL_META_DATA = "com.example.tmauto.UPDATE_CHANNEL"

    fun verify(context: Context, apk: File, manifest: UpdateManifest) {
        val cacheRoot = context.cacheDir.canonicalFile
        val canonicalApk = apk.canonicalFile
        // Canonical paths resolve ".." segments and symlinks, so the prefix test means the APK
        // truly lies inside the cache dir; the trailing separator rejects a sibling directory such
        // as cache2.
        if (!canonicalApk.path.startsWith(cacheRoot.path + File.separator) ||
            !canonicalApk.isFile ||
            canonicalApk.length() != manifest.sizeBytes
        ) {
            throw UpdateException(UpdateError.INVALID_PACKAGE, "path_or_size")
        }

        val flags = PackageManager.GET_META_DATA or PackageManager.GET_SIGNATURES or
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                PackageManager.GET_SIGNING_CERTIFICATES
            } else {
                @Suppress("DEPRECATION")
                PackageManager.GET_SIGNATURES
            }
        val archive = context.packageManager.getPackageArchiveInfo(canonicalApk.path, flags)
            ?: throw UpdateException(UpdateError.INVALID_PACKAGE, "archive")

        if (archive.packageName != context.packageName ||
            archive.packageName != manifest.packageName
        ) {
            throw UpdateException(UpdateError.INVALID_PACKAGE, "package_name")
        }
        // The archive must match the manifest's version code and exceed the installed one, so
        // equal versions and downgrades both fail.
        if (
            PackageInfoCompat.getLongVersionCode(archive) != manifest.versionCode ||
                manifest.versionCode <= UpdateManifest.installedVersionCode(context)
        ) {
            throw UpdateException(UpdateError.INVALID_VERSION, "version_code")
        }
        if (archive.versionName != manifest.versionName) {
            throw UpdateException(UpdateError.INVALID_VERSION, "version_name")
        }
        // ApplicationInfo.minSdkVersion exists only from N, so older devices skip this check.
        if (
            Build.VERSION.SDK_INT >= Build.VERSION_CODES.N &&
                archive.applicationInfo?.minSdkVersion != manifest.minAndroidSdk
        ) {
            throw UpdateException(UpdateError.INVALID_PACKAGE, "min_sdk")
        }
        if (archive.applicationInfo?.metaData?.getString(UPDATE_CHANNEL_META_DATA) != manifest.channel) {
            throw UpdateException(UpdateError.INVALID_CHANNEL, "archive_channel")
        }

        val installedSigners = installedSignerSha256(context)
        val archiveSigners = signerSha256(archive)
        // Exactly one installed signer is required, and the archive must have the identical set
        // containing the manifest digest; e.g. installed {abc} and archive {abc} pass only when
        // manifest.signerSha256 is abc.
        if (installedSigners.size != 1 ||
            archiveSigners != installedSigners ||
            manifest.signerSha256 !in archiveSigners
        ) {
            throw UpdateException(UpdateError.INVALID_SIGNER, "archive_signer")
        }
    }

    /**
     * Digests of the running app's own signers, fetched with both flags on P+ so signerSha256 can
     * fall back to the legacy signatures.
     */
    fun installedSignerSha256(context: Context): Set<String> {
        val flags = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            @Suppress("DEPRECATION")
            PackageManager.GET_SIGNING_CERTIFICATES or PackageManager.GET_SIGNATURES
        } else {
            @Suppress("DEPRECATION")
            PackageManager.GET_SIGNATURES
        }
        val packageInfo = context.packageManager.getPackageInfo(context.packageName, flags)
        return signerSha256(packageInfo)
    }

    private fun signerSha256(packageInfo: PackageInfo): Set<String> {
        // On P+ prefer the signing certificates, falling back to the legacy signatures when none are reported
        val signatures = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            packageInfo.signingInfo
                ?.apkContentsSigners
                ?.takeIf(Array<Signature>::isNotEmpty)
                ?: packageInfo.signatures
        } else {
            @Suppress("DEPRECATION")
            packageInfo.signatures
        } ?: emptyArray()
        // linkedSetOf keeps first-seen order and drops duplicate digests; each byte becomes two
        // hex digits, giving 64 characters per digest.
        return signatures.mapTo(linkedSetOf()) { signature ->
            MessageDigest.getInstance("SHA-256")
                .digest(signature.toByteArray())
                .joinToString("") { byte -> "%02x".format(Locale.US, byte) }
        }
    }
}
