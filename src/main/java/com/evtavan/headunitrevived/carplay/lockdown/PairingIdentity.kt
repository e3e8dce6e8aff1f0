/*
 * Builds and reloads an RSA certificate chain and its keys for a pair record, holding every item
 * only as PEM bytes. generate makes a self-signed root, then a host certificate and a device
 * certificate that are both signed by the root key, and encodes all five items. fromRecord
 * rebuilds the same set from a record map. The instance methods decode the stored PEM each time
 * they are called, so nothing parsed is cached.
 */
package com.evtavan.headunitrevived.carplay.lockdown

import java.io.ByteArrayInputStream
import java.io.StringWriter
import java.math.BigInteger
import java.security.KeyFactory
import java.security.KeyPairGenerator
import java.security.PrivateKey
import java.security.cert.CertificateFactory
import java.security.cert.X509Certificate
import java.security.spec.PKCS8EncodedKeySpec
import java.security.spec.RSAPublicKeySpec
import java.security.spec.X509EncodedKeySpec
import java.util.Date

import org.bouncycastle.asn1.pkcs.RSAPublicKey
import org.bouncycastle.asn1.x500.X500Name
import org.bouncycastle.asn1.x509.BasicConstraints
import org.bouncycastle.asn1.x509.Extension
import org.bouncycastle.asn1.x509.KeyUsage
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter
import org.bouncycastle.cert.jcajce.JcaX509ExtensionUtils
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder
import org.bouncycastle.jce.provider.BouncyCastleProvider
import org.bouncycastle.openssl.jcajce.JcaPEMWriter
import org.bouncycastle.operator.ContentSigner
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder
import org.bouncycastle.util.io.pem.PemObject
import org.bouncycastle.util.io.pem.PemReader

/**
 * Certificates and keys stored in a Lockdown pair record, all PEM encoded.
 *
 * @param hostCertificatePem Host certificate signed by the root.
 * @param hostPrivateKeyPem Private key matching [hostCertificatePem].
 * @param deviceCertificatePem Device certificate signed by the root.
 * @param rootCertificatePem Self-signed root certificate.
 * @param rootPrivateKeyPem Root private key.
 */
data class PairingIdentity(
    val hostCertificatePem: ByteArray,
    val hostPrivateKeyPem: ByteArray,
    val deviceCertificatePem: ByteArray,
    val rootCertificatePem: ByteArray,
    val rootPrivateKeyPem: ByteArray
) {

    /**
     * readPem strips the PEM armour, and the bytes are then read as PKCS#8 RSA. That matches what
     * toPrivateKeyPem writes, but a PKCS#1 "RSA PRIVATE KEY" body would fail here.
     */
    fun privateKey(): PrivateKey {
        val keyBytes = readPem(hostPrivateKeyPem)
        val keyFactory = KeyFactory.getInstance("RSA")
        return keyFactory.generatePrivate(PKCS8EncodedKeySpec(keyBytes))
    }

    /**
     * The full PEM text goes straight to the X.509 certificate factory, which accepts the armoured
     * form without readPem.
     */
    fun hostCertificate(): X509Certificate = parseCertificate(hostCertificatePem)

    fun rootCertificate(): X509Certificate = parseCertificate(rootCertificatePem)

    companion object {
        // Leap days are ignored, so this is 3650 days, or 315,360,000,000 ms, and a few days short
        // of ten calendar years.
        private const val TEN_YEARS_MS = 10L * 365L * 24L * 60L * 60L * 1000L
        // One provider instance serves both signing and parsing; passing it directly means it does
        // not have to be registered globally.
        private val cryptoProvider = BouncyCastleProvider()

        /**
         * Creates a root, host and device certificate set for one device.
         */
        fun generate(devicePublicKeyPem: ByteArray): PairingIdentity {
            val rootKeys = generateRsaKeyPair()
            val hostKeys = generateRsaKeyPair()
            // If the device key cannot be read in either format, this throws and no identity is
            // returned, though the two key pairs are already generated.
            val devicePublicKey = parseDevicePublicKey(devicePublicKeyPem)

            // All three certificates use this empty name as subject, and the two child
            // certificates also take it as issuer, so the chain is linked only by signatures.
            val noName = X500Name("")
            val now = System.currentTimeMillis()
            // Backdating by one minute keeps the certificates valid for a peer whose clock runs up
            // to a minute behind.
            val notBefore = Date(now - 60_000L)
            val notAfter = Date(now + TEN_YEARS_MS)

            // All three certificates share serial number 1.
            val rootHolder = JcaX509v3CertificateBuilder(
                noName,
                BigInteger.ONE,
                notBefore,
                notAfter,
                noName,
                rootKeys.public
            )
            // The critical CA flag marks the root as an issuer; it is self-signed with its own key
            // on the next line.
            rootHolder.addExtension(Extension.basicConstraints, true, BasicConstraints(true))
            val rootCert = sign(rootHolder, rootKeys.private)

            // Passing rootCert makes the builder copy the root's subject in as this certificate's
            // issuer.
            val hostHolder = JcaX509v3CertificateBuilder(
                rootCert,
                BigInteger.ONE,
                notBefore,
                notAfter,
                noName,
                hostKeys.public
            )
            // The host certificate is an end entity, not a CA, with critical key usage limited to
            // signing and key encipherment.
            hostHolder.addExtension(Extension.basicConstraints, true, BasicConstraints(false))
            hostHolder.addExtension(
                Extension.keyUsage,
                true,
                KeyUsage(KeyUsage.digitalSignature or KeyUsage.keyEncipherment)
            )
            val hostCert = sign(hostHolder, rootKeys.private)

            val deviceHolder = JcaX509v3CertificateBuilder(
                rootCert,
                BigInteger.ONE,
                notBefore,
                notAfter,
                noName,
                devicePublicKey
            )
            deviceHolder.addExtension(Extension.basicConstraints, true, BasicConstraints(false))
            deviceHolder.addExtension(
                Extension.keyUsage,
                true,
                KeyUsage(KeyUsage.digitalSignature or KeyUsage.keyEncipherment)
            )
            // Only the device certificate gets a subject key identifier; it is non-critical and
            // derived from the device public key.
            deviceHolder.addExtension(
                Extension.subjectKeyIdentifier,
                false,
                JcaX509ExtensionUtils().createSubjectKeyIdentifier(devicePublicKey)
            )
            // The host and device certificates are both signed with the root private key, so each
            // verifies against rootCert.
            val deviceCert = sign(deviceHolder, rootKeys.private)

            // Host and root private keys are exported; the device private key is never known here.
            return PairingIdentity(
                hostCertificatePem = hostCert.toPem(),
                hostPrivateKeyPem = hostKeys.private.toPrivateKeyPem(),
                deviceCertificatePem = deviceCert.toPem(),
                rootCertificatePem = rootCert.toPem(),
                rootPrivateKeyPem = rootKeys.private.toPrivateKeyPem()
            )
        }

        /**
         * Builds an identity from the binary fields of a pair record; fails if any field is missing.
         */
        fun fromRecord(record: Map<String, Any?>): PairingIdentity = PairingIdentity(
            hostCertificatePem = record.bytes("HostCertificate"),
            hostPrivateKeyPem = record.bytes("HostPrivateKey"),
            deviceCertificatePem = record.bytes("DeviceCertificate"),
            rootCertificatePem = record.bytes("RootCertificate"),
            rootPrivateKeyPem = record.bytes("RootPrivateKey")
        )

        // Each call makes a fresh 2048-bit RSA pair from the default provider.
        private fun generateRsaKeyPair() = KeyPairGenerator.getInstance("RSA").apply {
            initialize(2048)
        }.generateKeyPair()

        // Accepts either an X.509 SubjectPublicKeyInfo or a bare PKCS#1 RSA public key.
        private fun parseDevicePublicKey(pem: ByteArray): java.security.PublicKey {
            // Only the first PEM block is decoded, whatever its label says.
            val bytes = readPem(pem)
            // The key is tried first as SubjectPublicKeyInfo; any failure falls back to PKCS#1,
            // and if that also fails, its exception propagates.
            return runCatching {
                KeyFactory.getInstance("RSA")
                    .generatePublic(X509EncodedKeySpec(bytes))
            }.getOrElse {
                val key = RSAPublicKey.getInstance(bytes)
                KeyFactory.getInstance("RSA").generatePublic(
                    RSAPublicKeySpec(key.modulus, key.publicExponent)
                )
            }
        }

        private fun sign(
            holder: org.bouncycastle.cert.X509v3CertificateBuilder,
            privateKey: PrivateKey
        ): X509Certificate {
            // SHA256withRSA requires the signing key to be RSA.
            val signer: ContentSigner = JcaContentSignerBuilder("SHA256withRSA")
                .setProvider(cryptoProvider)
                .build(privateKey)
            // holder.build signs the TBS structure, and the converter turns the result into a JCA
            // certificate.
            return JcaX509CertificateConverter()
                .setProvider(cryptoProvider)
                .getCertificate(holder.build(signer))
        }

        private fun X509Certificate.toPem(): ByteArray {
            val writer = StringWriter()
            // use closes the PEM writer, which flushes it; without that, reading the StringWriter
            // could return partial text.
            JcaPEMWriter(writer).use { it.writeObject(this) }
            return writer.toString().toByteArray(Charsets.US_ASCII)
        }

        private fun PrivateKey.toPrivateKeyPem(): ByteArray {
            val writer = StringWriter()
            // For JCA RSA keys, encoded is PKCS#8, which matches the "PRIVATE KEY" label that
            // privateKey expects.
            JcaPEMWriter(writer).use { pem ->
                pem.writeObject(PemObject("PRIVATE KEY", encoded))
            }
            return writer.toString().toByteArray(Charsets.US_ASCII)
        }

        private fun parseCertificate(pem: ByteArray): X509Certificate {
            val factory = CertificateFactory.getInstance("X.509", cryptoProvider)
            return factory.generateCertificate(ByteArrayInputStream(pem)) as X509Certificate
        }

        // When no PEM block is found, readPemObject yields null, and reading content then throws.
        private fun readPem(pem: ByteArray): ByteArray {
            return PemReader(java.io.StringReader(String(pem, Charsets.US_ASCII)))
                .use { it.readPemObject().content }
        }

        // A missing key and a value that is not a ByteArray, such as a String, both raise
        // IllegalStateException.
        private fun Map<String, Any?>.bytes(key: String): ByteArray =
            this[key] as? ByteArray
                ?: error("Pair record misses $key")
    }
}
