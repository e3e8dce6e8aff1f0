/*
 * Failure categories carried by UpdateException; the installer and verifier throw
 * PROJECTION_ACTIVE, INSTALLER_UNAVAILABLE, INVALID_PACKAGE, INVALID_VERSION, INVALID_CHANNEL and
 * INVALID_SIGNER.
 */
package com.evtavan.headunitrevived.update

enum class UpdateError {
    UNSUPPORTED_ANDROID,
    NO_PHYSICAL_INTERNET,
    NETWORK,
    HTTP,
    INVALID_MANIFEST,
    INCOMPATIBLE_ANDROID,
    DOWNLOAD_SIZE,
    DOWNLOAD_DIGEST,
    INVALID_PACKAGE,
    INVALID_CHANNEL,
    INVALID_VERSION,
    INVALID_SIGNER,
    PROJECTION_ACTIVE,
    STORAGE,
    INSTALLER_UNAVAILABLE,
}
