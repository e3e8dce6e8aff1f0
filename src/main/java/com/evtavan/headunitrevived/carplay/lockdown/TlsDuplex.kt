package com.evtavan.headunitrevived.carplay.lockdown

import java.io.EOFException
import java.io.InputStream
import java.io.OutputStream
import java.nio.ByteBuffer
import java.security.KeyStore
import java.security.cert.X509Certificate
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import javax.net.ssl.SSLEngine
import javax.net.ssl.SSLEngineResult
import javax.net.ssl.X509TrustManager

/**
 * TLS over a pair of streams, as lockdown and its services switch to it mid-connection. This side is
 * the client and shows the host certificate of the pair record; the phone is trusted because the
 * pairing already proved it.
 */
internal object TlsDuplex {
    class Streams(val inputStream: InputStream, val outputStream: OutputStream)

    fun connect(input: InputStream, output: OutputStream, identity: PairingIdentity): Streams {
        val keys = KeyStore.getInstance(KeyStore.getDefaultType()).apply {
            load(null)
            setKeyEntry("host", identity.privateKey(), CharArray(0), arrayOf(identity.hostCertificate()))
        }
        val managers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm()).apply { init(keys, CharArray(0)) }
        val pairedPhone = object : X509TrustManager {
            override fun checkClientTrusted(chain: Array<out X509Certificate>, authType: String) = Unit
            override fun checkServerTrusted(chain: Array<out X509Certificate>, authType: String) = Unit
            override fun getAcceptedIssuers(): Array<X509Certificate> = emptyArray()
        }
        val engine = SSLContext.getInstance("TLS").apply { init(managers.keyManagers, arrayOf(pairedPhone), null) }
            .createSSLEngine().apply { useClientMode = true }
        return Session(engine, input, output).also { it.handshake() }.streams
    }

    private class Session(private val engine: SSLEngine, private val input: InputStream, private val output: OutputStream) {
        private var network = ByteBuffer.allocate(engine.session.packetBufferSize).apply { flip() }
        private var clear = ByteBuffer.allocate(engine.session.applicationBufferSize).apply { flip() }
        private val sealed = ByteBuffer.allocate(engine.session.packetBufferSize)

        val streams = Streams(
            object : InputStream() {
                override fun read(): Int {
                    val one = ByteArray(1)
                    return if (read(one, 0, 1) < 0) -1 else one[0].toInt() and 0xff
                }

                override fun read(b: ByteArray, off: Int, len: Int): Int = synchronized(this@Session) {
                    while (!clear.hasRemaining()) if (!unwrap()) return -1
                    val count = minOf(len, clear.remaining())
                    clear.get(b, off, count)
                    count
                }
            },
            object : OutputStream() {
                override fun write(b: Int) = write(byteArrayOf(b.toByte()), 0, 1)

                override fun write(b: ByteArray, off: Int, len: Int) = synchronized(sealed) {
                    val data = ByteBuffer.wrap(b, off, len)
                    do wrap(data) while (data.hasRemaining())
                }

                override fun flush() = output.flush()
            }
        )

        fun handshake() {
            engine.beginHandshake()
            while (true) {
                when (engine.handshakeStatus) {
                    SSLEngineResult.HandshakeStatus.NEED_WRAP -> wrap(ByteBuffer.allocate(0))
                    SSLEngineResult.HandshakeStatus.NEED_UNWRAP -> if (!unwrap()) throw EOFException("TLS handshake ended early")
                    SSLEngineResult.HandshakeStatus.NEED_TASK -> generateSequence { engine.delegatedTask }.forEach { it.run() }
                    else -> return
                }
            }
        }

        private fun wrap(data: ByteBuffer) {
            sealed.clear()
            engine.wrap(data, sealed)
            sealed.flip()
            output.write(sealed.array(), 0, sealed.limit())
            output.flush()
        }

        /** Reads and decrypts one more record; false at the end of the stream. */
        private fun unwrap(): Boolean {
            while (true) {
                clear.compact()
                val result = engine.unwrap(network, clear)
                clear.flip()
                when (result.status) {
                    SSLEngineResult.Status.OK -> return true
                    SSLEngineResult.Status.CLOSED -> return false
                    SSLEngineResult.Status.BUFFER_OVERFLOW ->
                        clear = ByteBuffer.allocate(clear.capacity() * 2).put(clear).apply { flip() }
                    SSLEngineResult.Status.BUFFER_UNDERFLOW -> {
                        network.compact()
                        if (network.remaining() == 0) network = ByteBuffer.allocate(network.capacity() * 2).put(network.flip())
                        val read = input.read(network.array(), network.position(), network.remaining())
                        if (read < 0) return false
                        network.position(network.position() + read)
                        network.flip()
                    }
                    else -> return false
                }
            }
        }
    }
}
