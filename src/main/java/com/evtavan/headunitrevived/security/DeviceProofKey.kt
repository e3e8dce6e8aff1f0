/*
 * Keeps one P-256 signing key in the Android Keystore under a fixed alias, creating it on first
 * use. Both public functions go through keyEntry, so either may be called first.
 */
package com.evtavan.headunitrevived.security

import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import android.util.Base64
import java.security.KeyPairGenerator
import java.security.KeyStore
import java.security.Signature
import java.security.spec.ECGenParameterSpec

object DeviceProofKey {
    private const val ALIAS = "tm_auto_activation_device_v1"
    private const val ANDROID_KEYSTORE = "AndroidKeyStore"

    fun publicKeyBody(): String {
        val certificate = keyEntry().certificate
        return Base64.encodeToString(certificate.publicKey.encoded, Base64.NO_WRAP)
    }

    /**
     * Signs the UTF-8 bytes of the payload with ECDSA over SHA-256 using the keystore private key.
     */
    fun sign(payload: String): String {
        val entry = keyEntry()
        val signature = Signature.getInstance("SHA256withECDSA").apply {
            initSign(entry.privateKey)
            update(payload.toByteArray(Charsets.UTF_8))
        }
        // The signature uses URL-safe, unpadded Base64, unlike the standard padded Base64 of
        // publicKeyBody.
        return Base64.encodeToString(signature.sign(), Base64.URL_SAFE or Base64.NO_PADDING or Base64.NO_WRAP)
    }

    private fun keyEntry(): KeyStore.PrivateKeyEntry {
        // load(null) must run before the Android Keystore can be queried.
        val keyStore = KeyStore.getInstance(ANDROID_KEYSTORE).apply { load(null) }
        // An entry under the alias that is not a private key entry falls through to generation.
        keyStore.getEntry(ALIAS, null).let { entry ->
            if (entry is KeyStore.PrivateKeyEntry) return entry
        }

        val generator = KeyPairGenerator.getInstance(KeyProperties.KEY_ALGORITHM_EC, ANDROID_KEYSTORE)
        val spec = KeyGenParameterSpec.Builder(ALIAS, KeyProperties.PURPOSE_SIGN)
            .setAlgorithmParameterSpec(ECGenParameterSpec("secp256r1"))
            .setDigests(KeyProperties.DIGEST_SHA256)
            .setUserAuthenticationRequired(false)
            .build()
        generator.initialize(spec)
        // The provider stores the new pair under the alias, so it is read back as an entry that
        // also carries the certificate.
        generator.generateKeyPair()
        return keyStore.getEntry(ALIAS, null) as KeyStore.PrivateKeyEntry
    }
}
