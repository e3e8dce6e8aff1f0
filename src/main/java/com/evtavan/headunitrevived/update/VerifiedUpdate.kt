/*
 * Pairs a manifest with the downloaded APK file that UpdateInstaller.launch verifies and installs.
 */
package com.evtavan.headunitrevived.update

import java.io.File

data class VerifiedUpdate(
    val manifest: UpdateManifest,
    val apk: File,
)
