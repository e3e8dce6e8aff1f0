// Stand-in infrastructure for the servers the app talks to over HTTPS (licence, updates): an HTTPS
// server on this machine with a certificate it makes for itself, and the client TLS context that
// trusts it. Used by the tests and StartApp only.
package stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import java.math.BigInteger
import java.net.InetAddress
import java.net.InetSocketAddress
import java.security.KeyPairGenerator
import java.security.KeyStore
import java.security.cert.X509Certificate
import java.util.Date
import javax.net.ssl.HttpsURLConnection
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import javax.net.ssl.TrustManagerFactory
import org.bouncycastle.asn1.x500.X500Name
import org.bouncycastle.asn1.x509.Extension
import org.bouncycastle.asn1.x509.GeneralName
import org.bouncycastle.asn1.x509.GeneralNames
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder

open class StandInHttpsServer(hostName: String, port: Int, handle: (HttpExchange) -> Unit) : AutoCloseable {
    private val server: HttpsServer
    val port: Int get() = server.address.port

    /** TLS that trusts this server only; the tests install it as the default. */
    val clientContext: SSLContext

    init {
        val keys = KeyPairGenerator.getInstance("RSA").apply { initialize(2048) }.generateKeyPair()
        val name = X500Name("CN=$hostName")
        val now = System.currentTimeMillis()
        val certificate: X509Certificate = JcaX509CertificateConverter().getCertificate(
            JcaX509v3CertificateBuilder(name, BigInteger.valueOf(now), Date(now - 60_000), Date(now + 86_400_000), name, keys.public)
                .addExtension(
                    Extension.subjectAlternativeName, false,
                    GeneralNames(arrayOf(GeneralName(GeneralName.dNSName, hostName), GeneralName(GeneralName.iPAddress, "127.0.0.1")))
                )
                .build(JcaContentSignerBuilder("SHA256withRSA").build(keys.private))
        )
        val store = KeyStore.getInstance(KeyStore.getDefaultType()).apply {
            load(null)
            setKeyEntry("server", keys.private, CharArray(0), arrayOf(certificate))
            setCertificateEntry("trusted", certificate)
        }
        val serverContext = SSLContext.getInstance("TLS").apply {
            init(KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm()).apply { init(store, CharArray(0)) }.keyManagers, null, null)
        }
        clientContext = SSLContext.getInstance("TLS").apply {
            init(null, TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm()).apply { init(store) }.trustManagers, null)
        }
        server = HttpsServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0).apply {
            httpsConfigurator = HttpsConfigurator(serverContext)
            createContext("/") { exchange -> exchange.use { handle(it) } }
            start()
        }
    }

    /** Makes this server's certificate the one that HTTPS connections in this process trust. */
    fun trustInThisProcess() {
        HttpsURLConnection.setDefaultSSLSocketFactory(clientContext.socketFactory)
        SSLContext.setDefault(clientContext)
    }

    override fun close() = server.stop(0)

    companion object {
        fun reply(exchange: HttpExchange, status: Int, body: ByteArray, type: String = "application/json") {
            exchange.responseHeaders.add("Content-Type", type)
            exchange.sendResponseHeaders(status, if (body.isEmpty()) -1 else body.size.toLong())
            if (body.isNotEmpty()) exchange.responseBody.use { it.write(body) }
        }
    }
}
