package com.evtavan.headunitrevived.carplay.crypto

import com.evtavan.headunitrevived.carplay.airplay.CarPlayCrypto
import com.evtavan.headunitrevived.carplay.mfi.MfiSigner
import java.io.ByteArrayOutputStream
import java.io.DataOutputStream
import java.security.MessageDigest
import javax.crypto.Cipher
import javax.crypto.spec.IvParameterSpec
import javax.crypto.spec.SecretKeySpec

/**
 * The MFi answer to /auth-setup. The phone sends a type byte and its X25519 key; the reply is our
 * X25519 key, the accessory certificate and the coprocessor's signature over both keys, each of the
 * last two behind a big-endian length, the signature encrypted with AES-128-CTR under keys derived
 * from the shared secret.
 */
internal class CarPlayAuthSetup(private val mfi: MfiSigner) {
    fun respond(body: ByteArray): ByteArray {
        require(body.size >= 33) { "auth-setup needs a type byte and a 32-byte key" }
        val peer = body.copyOfRange(body.size - 32, body.size)
        val ours = CarPlayCrypto.x25519Generate()
        val shared = CarPlayCrypto.x25519Shared(ours.privateKey, peer)
        val digest = MessageDigest.getInstance(if (mfi.protocolMajor >= 3) "SHA-256" else "SHA-1")
            .digest(CarPlayCrypto.concat(ours.publicRaw, peer))
        val signature = encrypt(shared, mfi.sign(digest))
        val certificate = mfi.certificate()
        val out = ByteArrayOutputStream()
        DataOutputStream(out).apply {
            write(ours.publicRaw)
            writeInt(certificate.size)
            write(certificate)
            writeInt(signature.size)
            write(signature)
        }
        return out.toByteArray()
    }

    companion object {
        /** AES-128-CTR with key SHA-1("AES-KEY" + shared) and IV SHA-1("AES-IV" + shared), first 16 bytes each. */
        fun encrypt(shared: ByteArray, data: ByteArray): ByteArray {
            fun derive(label: String) = MessageDigest.getInstance("SHA-1").digest(label.toByteArray() + shared).copyOf(16)
            return Cipher.getInstance("AES/CTR/NoPadding").apply {
                init(Cipher.ENCRYPT_MODE, SecretKeySpec(derive("AES-KEY"), "AES"), IvParameterSpec(derive("AES-IV")))
            }.doFinal(data)
        }
    }
}
