/*
 * Derives an identifier for this installation by taking a SHA-256 digest over the package name,
 * the secure ANDROID_ID setting and a hash of the app's first signing certificate. create returns
 * the full digest as unpadded URL-safe Base64, and displayCode renders its first 80 bits as a
 * grouped base32 code. Both methods recompute the digest on every call, so they match while those
 * inputs stay unchanged.
 */
package com.evtavan.headunitrevived.security

import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import android.provider.Settings
import android.util.Base64

import java.nio.charset.StandardCharsets
import java.security.MessageDigest

object DeviceBinding {
    private const val DISPLAY_CODE_LENGTH = 16
    private const val BASE32_ALPHABET = "0123456789ABCDEFGHJKMNPQRSTVWXYZ"

    fun create(context: Context): String {
        // The 32 digest bytes encode to 43 characters without padding.
        return Base64.encodeToString(bindingDigest(context), Base64.URL_SAFE or Base64.NO_WRAP or Base64.NO_PADDING)
    }

    fun displayCode(context: Context): String {
        val encoded = base32(bindingDigest(context))
        // The sixteen characters split into four groups, giving TM- followed by four
        // dash-separated blocks of four.
        val grouped = encoded.chunked(4).joinToString("-")
        return "TM-$grouped"
    }

    private fun bindingDigest(context: Context): ByteArray {
        val androidId = Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID).orEmpty()
        val signingCertificateHash = sha256(currentSigningCertificate(context))
        // NUL separators keep neighbouring fields from running together into the same material.
        val material = buildString {
            append("tm-auto-device-v1")
            append('\u0000')
            append(context.packageName)
            append('\u0000')
            append(androidId)
            append('\u0000')
            append(signingCertificateHash.hex())
        }.toByteArray(StandardCharsets.UTF_8)
        return sha256(material)
    }

    private fun currentSigningCertificate(context: Context): ByteArray {
        val packageManager = context.packageManager
        val packageInfo = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            packageManager.getPackageInfo(
                context.packageName,
                PackageManager.GET_SIGNING_CERTIFICATES,
            )
        } else {
            @Suppress("DEPRECATION")
            packageManager.getPackageInfo(context.packageName, PackageManager.GET_SIGNATURES)
        }
        // Only the first signer is used. With no signer, an IllegalStateException propagates out
        // of both public methods.
        val signatures = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            packageInfo.signingInfo?.apkContentsSigners
        } else {
            @Suppress("DEPRECATION")
            packageInfo.signatures
        }
        return signatures?.firstOrNull()?.toByteArray()
            ?: throw IllegalStateException("TM Auto signing certificate is unavailable")
    }

    private fun sha256(value: ByteArray): ByteArray =
        MessageDigest.getInstance("SHA-256").digest(value)

    private fun ByteArray.hex(): String =
        joinToString(separator = "") { byte -> "%02x".format(byte.toInt() and 0xff) }

    // Encodes the leading bits of the digest, five at a time, until the display code length is reached.
    private fun base32(value: ByteArray): String {
        val output = StringBuilder(DISPLAY_CODE_LENGTH)
        var buffer = 0
        var bits = 0
        for (byte in value) {
            // Trace: after the first byte there are 8 bits, so one character is emitted and 3 bits
            // remain. The second byte raises that to 11 bits, so two characters are emitted and 1
            // bit remains. Masking off the emitted bits keeps the buffer small. Sixteen characters
            // need exactly 80 bits, so the loop stops after ten bytes.
            buffer = (buffer shl 8) or (byte.toInt() and 0xff)
            bits += 8
            while (bits >= 5 && output.length < DISPLAY_CODE_LENGTH) {
                bits -= 5
                output.append(BASE32_ALPHABET[(buffer shr bits) and 31])
            }
            buffer = if (bits == 0) 0 else buffer and ((1 shl bits) - 1)
            if (output.length == DISPLAY_CODE_LENGTH) break
        }
        return output.toString()
    }

}
