/*
 * Runs the server half of an SRP-style exchange over SHA-512. Construction fixes the salt, a
 * random secret, the verifier and the padded public value, which are shared first. verify later
 * checks the client's proof and derives the shared session key. Every hash depends on exact byte
 * encodings, so the companion helpers decide where values are minimal and where they are padded.
 */
package com.evtavan.headunitrevived.carplay.airplay

import java.math.BigInteger
import java.security.MessageDigest
import java.security.SecureRandom
import kotlin.text.Charsets

internal class SrpServer(
    username: String = "Pair-Setup",
    password: String = "3939"
) {
    private val identity = username.toByteArray(Charsets.UTF_8)
    val salt: ByteArray = ByteArray(16).also(SecureRandom()::nextBytes)
    private val secret = ByteArray(32).also(SecureRandom()::nextBytes).positive()
    /**
     * x = H(salt, H(identity ':' password)), read as a non-negative number.
     */
    private val x = sha512(
        salt,
        sha512(identity, ":".toByteArray(Charsets.UTF_8), password.toByteArray(Charsets.UTF_8))
    ).positive()
    private val verifier = G.modPow(x, N)
    /**
     * The public value is (k·v + g^secret) mod N.
     */
    private val public = K.multiply(verifier).add(G.modPow(secret, N)).mod(N)
    val publicKey: ByteArray = public.pad()

    fun verify(clientPublicBytes: ByteArray, clientProof: ByteArray): Verification? {
        val clientPublic = clientPublicBytes.positive()
        // An A that is a multiple of N would make the shared secret zero whatever the password, so
        // it is rejected.
        if (clientPublic.mod(N).signum() == 0) return null
        // The scrambler u hashes both public values padded to 384 bytes.
        val u = sha512(clientPublic.pad(), public.pad()).positive()
        val base = clientPublic.multiply(verifier.modPow(u, N)).mod(N)
        // The session key hashes the shared secret in its minimal form, not padded, giving 64
        // bytes.
        val sessionKey = sha512(base.modPow(secret, N).unsigned())
        val groupHash = sha512(N.unsigned()).xor(sha512(G.unsigned()))
        val expected = sha512(groupHash, sha512(identity), salt, clientPublic.pad(), public.pad(), sessionKey)
        // The comparison is constant-time, and a proof of another length also fails.
        if (!MessageDigest.isEqual(expected, clientProof)) return null
        return Verification(sessionKey, sha512(clientPublic.pad(), clientProof, sessionKey))
    }

    data class Verification(val sessionKey: ByteArray, val serverProof: ByteArray)

    private companion object {
        private const val N_SIZE = 384
        private const val N_HEX =
            "FFFFFFFFFFFFFFFFC90FDAA22168C234C4C6628B80DC1CD129024E088A67CC74" +
            "020BBEA63B139B22514A08798E3404DDEF9519B3CD3A431B302B0A6DF25F1437" +
            "4FE1356D6D51C245E485B576625E7EC6F44C42E9A637ED6B0BFF5CB6F406B7ED" +
            "EE386BFB5A899FA5AE9F24117C4B1FE649286651ECE45B3DC2007CB8A163BF05" +
            "98DA48361C55D39A69163FA8FD24CF5F83655D23DCA3AD961C62F356208552BB" +
            "9ED529077096966D670C354E4ABC9804F1746C08CA18217C32905E462E36CE3B" +
            "E39E772C180E86039B2783A2EC07A28FB5C55DF06F4C52C9DE2BCBF695581718" +
            "3995497CEA956AE515D2261898FA051015728E5A8AAAC42DAD33170D04507A33" +
            "A85521ABDF1CBA64ECFB850458DBEF0A8AEA71575D060C7DB3970F85A6E1E4C7" +
            "ABF5AE8CDB0933D71E8C94E04A25619DCEE3D2261AD2EE6BF12FFA06D98A0864" +
            "D87602733EC86A64521F2B18177B200CBBE117577A615D6C770988C0BAD946E2" +
            "08E24FA074E5AB3143DB5BFCE0FD108E4B82D120A93AD2CAFFFFFFFFFFFFFFFF"
        val N = BigInteger(N_HEX, 16)
        val G = BigInteger.valueOf(5)
        val K = sha512(N.unsigned(), G.pad()).positive()

        fun sha512(vararg blocks: ByteArray): ByteArray =
            MessageDigest.getInstance("SHA-512").run {
                blocks.forEach(::update)
                digest()
            }

        /**
         * Signum 1 keeps a leading byte of 0x80 or more from making the number negative.
         */
        fun ByteArray.positive() = BigInteger(1, this)
        fun ByteArray.xor(other: ByteArray) = ByteArray(size) { this[it].toInt().xor(other[it].toInt()).toByte() }
        /**
         * Drops the sign byte that toByteArray adds when the top bit is set. For example, 255
         * gives [0x00, 0xFF] and becomes [0xFF], while zero stays [0x00].
         */
        fun BigInteger.unsigned(): ByteArray = toByteArray().let {
            if (it.size > 1 && it[0] == 0.toByte()) it.copyOfRange(1, it.size) else it
        }
        /**
         * Left-pads with zeros to the 384-byte length of N, so g becomes 383 zero bytes then 0x05;
         * longer arrays are returned as they are.
         */
        fun BigInteger.pad(): ByteArray = unsigned().let { if (it.size >= N_SIZE) it else ByteArray(N_SIZE - it.size) + it }
    }
}
