/*
 * Hands a verified update APK to the system package installer from an Activity. launch refuses
 * while ProjectionRadioCoordinator reports CarPlay active and runs UpdatePackageVerifier on the
 * file again. On Android O and later, if the app may not request installs, it returns
 * UnknownSourcesPermissionRequired instead of opening anything. openUnknownSourcesSettings opens
 * the per-app setting that grants that permission.
 */
package com.evtavan.headunitrevived.update

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.provider.Settings

import androidx.core.content.FileProvider

import com.evtavan.headunitrevived.connection.ProjectionRadioCoordinator

object UpdateInstaller {
    sealed class LaunchResult {
        data object InstallerOpened : LaunchResult()
        data object UnknownSourcesPermissionRequired : LaunchResult()
    }

    fun launch(activity: Activity, update: VerifiedUpdate): LaunchResult {
        if (ProjectionRadioCoordinator.isCarPlayActive()) {
            throw UpdateException(UpdateError.PROJECTION_ACTIVE)
        }

        // Re-checks path, size, package, version, channel and signer just before install; any
        // mismatch throws an UpdateException and nothing is launched.
        UpdatePackageVerifier.verify(activity, update.apk, update.manifest)

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O &&
            !activity.packageManager.canRequestPackageInstalls()
        ) {
            return LaunchResult.UnknownSourcesPermissionRequired
        }

        // The authority must match a FileProvider declared as packageName plus ".fileprovider"
        // whose paths cover the APK, or getUriForFile throws.
        val uri = FileProvider.getUriForFile(
            activity,
            "${activity.packageName}.fileprovider",
            update.apk,
        )
        val intent = Intent(Intent.ACTION_INSTALL_PACKAGE).apply {
            data = uri
            addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            // The read grant lets the installer open the content URI, and EXTRA_RETURN_RESULT
            // false asks for no result back.
            putExtra(Intent.EXTRA_RETURN_RESULT, false)
        }
        // A missing installer surfaces as INSTALLER_UNAVAILABLE rather than an
        // ActivityNotFoundException from startActivity.
        if (intent.resolveActivity(activity.packageManager) == null) {
            throw UpdateException(UpdateError.INSTALLER_UNAVAILABLE)
        }
        activity.startActivity(intent)
        return LaunchResult.InstallerOpened
    }

    fun openUnknownSourcesSettings(activity: Activity) {
        // Below O there is no per-app unknown-sources setting, so this returns without doing
        // anything.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return
        val intent = Intent(
            Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
            Uri.parse("package:${activity.packageName}"),
        )
        if (intent.resolveActivity(activity.packageManager) == null) {
            throw UpdateException(
                UpdateError.INSTALLER_UNAVAILABLE,
                detail = "unknown_sources_settings",
            )
        }
        activity.startActivity(intent)
    }
}
