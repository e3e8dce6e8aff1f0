// Stand-in for the Apple authentication coprocessor (the MFi chip), a device that can't be had here:
// an EC P-256 key and a self-signed certificate that it makes itself; it signs the digest it is given.
package stubs

import com.evtavan.headunitrevived.carplay.mfi.MfiSigner
import java.math.BigInteger
import java.security.KeyPairGenerator
import java.security.Signature
import java.util.Date
import org.bouncycastle.asn1.x500.X500Name
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder

class MfiSignerStandIn(override val protocolMajor: Int = 3) : MfiSigner {
    private val keys = KeyPairGenerator.getInstance("EC").apply { initialize(256) }.generateKeyPair()
    private val certificate = JcaX509CertificateConverter().getCertificate(
        JcaX509v3CertificateBuilder(X500Name("CN=MFi stand-in"), BigInteger.TEN, Date(0), Date(4_102_444_800_000), X500Name("CN=MFi stand-in"), keys.public)
            .build(JcaContentSignerBuilder("SHA256withECDSA").build(keys.private))
    )

    override val backendName = "stand-in"

    override fun certificate(): ByteArray = certificate.encoded

    override fun sign(digest: ByteArray): ByteArray =
        Signature.getInstance("NONEwithECDSA").apply { initSign(keys.private); update(digest) }.sign()

    /** What the phone checks: the signature over [digest] with the certificate's key. */
    fun verify(digest: ByteArray, signature: ByteArray): Boolean =
        Signature.getInstance("NONEwithECDSA").apply { initVerify(certificate.publicKey); update(digest) }.verify(signature)
}
