package com.evtavan.headunitrevived.carplay.airplay

import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.security.GeneralSecurityException
import java.security.SecureRandom
import javax.crypto.Cipher
import javax.crypto.spec.IvParameterSpec
import javax.crypto.spec.SecretKeySpec
import org.bouncycastle.crypto.digests.SHA512Digest
import org.bouncycastle.crypto.generators.HKDFBytesGenerator
import org.bouncycastle.crypto.modes.ChaCha20Poly1305
import org.bouncycastle.crypto.params.AEADParameters
import org.bouncycastle.crypto.params.Ed25519PrivateKeyParameters
import org.bouncycastle.crypto.params.Ed25519PublicKeyParameters
import org.bouncycastle.crypto.params.HKDFParameters
import org.bouncycastle.crypto.params.KeyParameter
import org.bouncycastle.crypto.params.X25519PrivateKeyParameters
import org.bouncycastle.crypto.params.X25519PublicKeyParameters
import org.bouncycastle.crypto.signers.Ed25519Signer

/**
 * Thin façade over Bouncy Castle (Curve25519 / Ed25519 / HKDF) and a
 * platform-backed [Cipher] ("ChaCha20-Poly1305") for the AEAD. When the
 * platform cipher is unavailable or the platform call fails, the AEAD
 * falls through to Bouncy Castle's ChaCha20Poly1305.
 */
object CarPlayCrypto {

    private const val CHACHA_TRANSFORMATION = "ChaCha20-Poly1305"
    private const val CHACHA_KEY_ALGORITHM = "ChaCha20"

    /**
     * One [Cipher] per thread, re-initialised for every operation. If the
     * lookup fails the cipher stays null and the BC fallback handles it.
     */
    private val platformCipher = object : ThreadLocal<Cipher?>() {
        // A failed lookup yields null for this thread, and every AEAD call on it then goes to
        // Bouncy Castle.
        override fun initialValue(): Cipher? =
            runCatching { Cipher.getInstance(CHACHA_TRANSFORMATION) }.getOrNull()
    }

    /** HKDF-SHA-512. */
    fun hkdf(input: ByteArray, salt: String, info: String, size: Int = 32): ByteArray {
        val gen = HKDFBytesGenerator(SHA512Digest())
        gen.init(HKDFParameters(input, salt.toByteArray(Charsets.UTF_8), info.toByteArray(Charsets.UTF_8)))
        // HKDF-SHA-512 output is capped at 255 * 64 bytes, and a larger size makes generateBytes
        // throw.
        return ByteArray(size).also { gen.generateBytes(it, 0, it.size) }
    }

    /** ChaCha20-Poly1305: AEAD output = ciphertext || 16-byte tag. */
    fun seal(key: ByteArray, nonce: ByteArray, clear: ByteArray, aad: ByteArray? = null): ByteArray =
        aead(true, key, nonce, clear, 0, clear.size, aad)

    /**
     * Open an AEAD payload.
     *
     * Input is the encrypted buffer + 16-byte trailing tag. Returns the
     * clear bytes, or throws on tag mismatch.
     */
    fun open(key: ByteArray, nonce: ByteArray, encrypted: ByteArray, aad: ByteArray? = null): ByteArray =
        open(key, nonce, encrypted, 0, encrypted.size, aad)

    fun open(
        key: ByteArray,
        nonce: ByteArray,
        encrypted: ByteArray,
        offset: Int,
        length: Int,
        aad: ByteArray? = null
    ): ByteArray = aead(false, key, nonce, encrypted, offset, length, aad)

    private fun aead(
        encrypt: Boolean,
        key: ByteArray,
        nonce: ByteArray,
        input: ByteArray,
        offset: Int,
        length: Int,
        aad: ByteArray?
    ): ByteArray {
        // Written as offset <= size - length so that offset + length cannot overflow Int.
        require(offset >= 0 && length >= 0 && offset <= input.size - length) {
            "Invalid ChaCha20-Poly1305 input window: offset=$offset length=$length size=${input.size}"
        }

        // A platform tag failure also returns null, so bad ciphertext is decrypted a second time
        // by BC, and BC's exception is what callers see.
        platformAead(encrypt, key, nonce, input, offset, length, aad)?.let { return it }

        val cipher = ChaCha20Poly1305()
        // A 128-bit MAC is the 16-byte tag. A null AAD becomes empty, which adds nothing to the
        // tag.
        cipher.init(encrypt, AEADParameters(KeyParameter(key), 128, nonce, aad ?: ByteArray(0)))

        // BC's getOutputSize is a worst-case bound; doFinal may return fewer
        // bytes than that estimate. Hence the tracked outLen + shrink.
        var out = ByteArray(cipher.getOutputSize(length))
        // When decrypting, the trailing 16 tag bytes are held back, so part of the output may only
        // appear from doFinal.
        var outLen = cipher.processBytes(input, offset, length, out, 0)
        outLen += cipher.doFinal(out, outLen)
        // For example, opening 100 bytes yields 84.
        if (outLen != out.size) out = out.copyOf(outLen)
        return out
    }

    /**
     * Returns null when the platform path isn't usable (no platform cipher,
     * or any GeneralSecurityException including AEAD tag failure).
     * Callers treat null as "fall through to BC".
     *
     * AAD is passed to the platform `Cipher` via `updateAAD(...)` before
     * `doFinal(...)`.
     */
    private fun platformAead(
        encrypt: Boolean,
        key: ByteArray,
        nonce: ByteArray,
        input: ByteArray,
        offset: Int,
        length: Int,
        aad: ByteArray?
    ): ByteArray? {
        // The cipher is reused within this thread, so it is re-initialised on every call and never
        // shared across threads.
        val cipher = platformCipher.get() ?: return null
        val mode = if (encrypt) Cipher.ENCRYPT_MODE else Cipher.DECRYPT_MODE
        return try {
            // Any provider rejection of this key or nonce is a GeneralSecurityException and falls
            // through to BC.
            cipher.init(mode, SecretKeySpec(key, CHACHA_KEY_ALGORITHM), IvParameterSpec(nonce))
            // Skipping empty AAD matches BC, where an empty AAD leaves the tag unchanged.
            if (aad != null && aad.isNotEmpty()) {
                cipher.updateAAD(aad)
            }
            cipher.doFinal(input, offset, length)
        } catch (e: GeneralSecurityException) {
            null
        }
    }

    /** Ed25519 key generation → pair (rawPrivate, rawPublic). */
    fun ed25519Generate(): Pair<ByteArray, ByteArray> {
        val priv = Ed25519PrivateKeyParameters(SecureRandom())
        val pub = priv.generatePublicKey()
        // Both arrays are raw 32-byte encodings, the private one being the seed.
        return priv.encoded to pub.encoded
    }

    fun ed25519Sign(privateRaw: ByteArray, data: ByteArray): ByteArray {
        val signer = Ed25519Signer()
        // privateRaw must hold 32 bytes starting at offset 0, and a shorter array throws.
        signer.init(true, Ed25519PrivateKeyParameters(privateRaw, 0))
        signer.update(data, 0, data.size)
        return signer.generateSignature()
    }

    fun ed25519Verify(publicRaw: ByteArray, data: ByteArray, signature: ByteArray): Boolean {
        // A malformed key or signature reports false instead of throwing.
        return runCatching {
            val verifier = Ed25519Signer()
            verifier.init(false, Ed25519PublicKeyParameters(publicRaw, 0))
            verifier.update(data, 0, data.size)
            verifier.verifySignature(signature)
        }.getOrDefault(false)
    }

    /** Curve25519 key agreement (X25519). */
    data class X25519Keys(val privateKey: X25519PrivateKeyParameters, val publicRaw: ByteArray)

    fun x25519Generate(): X25519Keys {
        val priv = X25519PrivateKeyParameters(SecureRandom())
        val pub = priv.generatePublicKey()
        return X25519Keys(priv, pub.encoded)
    }

    fun x25519Shared(privateKey: X25519PrivateKeyParameters, peerPublic: ByteArray): ByteArray {
        val out = ByteArray(32)
        // peerPublic must hold 32 bytes from offset 0.
        privateKey.generateSecret(X25519PublicKeyParameters(peerPublic, 0), out, 0)
        return out
    }

    /** AirPlay nonce: 12 bytes = [4 zero bytes][8-byte little-endian counter]. */
    fun counterNonce(counter: Long): ByteArray =
        ByteBuffer.allocate(12).order(ByteOrder.LITTLE_ENDIAN).putInt(0).putLong(counter).array()

    /** AirPlay nonce: 12 bytes = [4 zero bytes][ASCII label]. */
    fun labelNonce(label: String): ByteArray {
        val out = ByteArray(12)
        val src = label.toByteArray(Charsets.US_ASCII)
        // Labels over 8 ASCII bytes throw IndexOutOfBoundsException, and shorter ones leave
        // trailing zeros. Non-ASCII characters become '?'.
        src.copyInto(out, 4)
        return out
    }

    fun concat(vararg values: ByteArray): ByteArray {
        val total = values.sumOf { it.size }
        val out = ByteArray(total)
        var pos = 0
        // Arrays are copied in argument order, and an empty call returns an empty array.
        for (v in values) { v.copyInto(out, pos); pos += v.size }
        return out
    }
}
