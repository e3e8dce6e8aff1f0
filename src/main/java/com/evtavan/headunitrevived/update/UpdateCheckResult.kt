/*
 * Outcome of an update check: an available manifest, possibly marked required, or already up to
 * date.
 */
package com.evtavan.headunitrevived.update

sealed class UpdateCheckResult {
    data class Available(
        val manifest: UpdateManifest,
        val requiredForInstalledVersion: Boolean,
    ) : UpdateCheckResult()

    data class UpToDate(val installedVersionCode: Long) : UpdateCheckResult()
}
