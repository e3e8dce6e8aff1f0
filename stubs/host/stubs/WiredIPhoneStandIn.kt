// Stand-in for an iPhone on the USB cable, a device that can't be had here. It speaks the phone's side of
// usbmux (version, then TCP-like streams that it relays to its own loopback services), lockdown (device
// values, Pair with the host's pair record, a TLS session with the issued device certificate, StartService)
// and the accessory's iAP2 link on the carkit service (link SYN, identification, the MFi certificate and
// challenge checked, CarPlay availability once the accessory offers power). What it saw is in [seen].
package stubs

import com.dd.plist.NSObject
import com.dd.plist.PropertyListParser
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.Closeable
import java.io.DataInputStream
import java.io.InputStream
import java.io.OutputStream
import java.io.StringReader
import java.io.StringWriter
import java.net.InetAddress
import java.net.ServerSocket
import java.net.Socket
import java.nio.ByteBuffer
import java.security.KeyPairGenerator
import java.security.KeyStore
import java.security.SecureRandom
import java.security.Signature
import java.security.cert.CertificateFactory
import java.security.cert.X509Certificate
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import javax.net.ssl.SSLSocket
import javax.net.ssl.X509TrustManager
import kotlin.concurrent.thread
import org.bouncycastle.openssl.jcajce.JcaPEMWriter
import org.bouncycastle.util.io.pem.PemObject
import org.bouncycastle.util.io.pem.PemReader

class WiredIPhoneStandIn(val udid: String = "00008110-STANDIN") : Closeable {
    val seen = LinkedBlockingQueue<String>()
    private val keys = KeyPairGenerator.getInstance("RSA").apply { initialize(2048) }.generateKeyPair()
    private val toHost = LinkedBlockingQueue<ByteArray>()
    private var pendingIn = ByteArray(0)
    private val fromHost = ByteArrayOutputStream()
    private val streams = ConcurrentHashMap<Int, Stream>()
    private var muxTx = 0
    private val lockdown = service(::lockdown)
    private val carKit = service(::carKit)
    private val ports = mapOf(62078 to lockdown.localPort, carKit.localPort to carKit.localPort)
    @Volatile private var pairRecord: Map<*, *>? = null

    private class Stream(val socket: Socket, var deviceSeq: Int, var hostSeq: Int)

    /** A bulk OUT transfer from the host. */
    @Synchronized
    fun hostWrites(data: ByteArray, offset: Int, length: Int): Int {
        fromHost.write(data, offset, length)
        while (true) {
            val bytes = fromHost.toByteArray()
            if (bytes.size < 8) break
            val size = ByteBuffer.wrap(bytes, 4, 4).int
            if (bytes.size < size) break
            fromHost.reset()
            fromHost.write(bytes, size, bytes.size - size)
            onPacket(ByteBuffer.wrap(bytes, 0, size))
        }
        return length
    }

    /** A bulk IN transfer to the host: what the phone has sent, or -1 once [timeoutMs] passes. */
    fun hostReads(buffer: ByteArray, offset: Int, length: Int, timeoutMs: Int): Int = synchronized(toHost) {
        if (pendingIn.isEmpty()) pendingIn = toHost.poll(timeoutMs.toLong(), TimeUnit.MILLISECONDS) ?: return -1
        val count = minOf(length, pendingIn.size)
        pendingIn.copyInto(buffer, offset, 0, count)
        pendingIn = pendingIn.copyOfRange(count, pendingIn.size)
        count
    }

    private fun onPacket(packet: ByteBuffer) {
        when (packet.int) {
            0 -> toHost += ByteBuffer.allocate(20).putInt(0).putInt(20).putInt(2).putInt(0).putInt(0).array()
            6 -> {
                packet.position(16)
                val hostPort = packet.short.toInt() and 0xffff
                val devicePort = packet.short.toInt() and 0xffff
                val seq = packet.int
                packet.int
                packet.position(packet.position() + 1)
                val flags = packet.get().toInt()
                packet.position(36)
                val payload = ByteArray(packet.remaining()).also { packet.get(it) }
                val stream = streams[hostPort]
                when {
                    flags and 0x02 != 0 -> {
                        val port = ports[devicePort] ?: return sendTcp(hostPort, devicePort, 0, seq + 1, 0x04, ByteArray(0))
                        val opened = Stream(Socket(InetAddress.getLoopbackAddress(), port), 0, seq + 1)
                        streams[hostPort] = opened
                        sendTcp(hostPort, devicePort, opened.deviceSeq++, opened.hostSeq, 0x12, ByteArray(0))
                        thread(isDaemon = true) { relay(opened, hostPort, devicePort) }
                    }
                    stream == null -> Unit
                    flags and 0x01 != 0 -> { streams.remove(hostPort); stream.socket.close() }
                    payload.isNotEmpty() -> { stream.hostSeq = seq + payload.size; stream.socket.getOutputStream().write(payload) }
                }
            }
        }
    }

    private fun relay(stream: Stream, hostPort: Int, devicePort: Int) {
        val buffer = ByteArray(16_384)
        runCatching {
            while (true) {
                val count = stream.socket.getInputStream().read(buffer)
                if (count < 0) break
                synchronized(this) { sendTcp(hostPort, devicePort, stream.deviceSeq, stream.hostSeq, 0x10, buffer.copyOf(count)); stream.deviceSeq += count }
            }
        }
        if (streams.remove(hostPort) != null) synchronized(this) { sendTcp(hostPort, devicePort, stream.deviceSeq, stream.hostSeq, 0x11, ByteArray(0)) }
    }

    private fun sendTcp(hostPort: Int, devicePort: Int, seq: Int, ack: Int, flags: Int, payload: ByteArray) {
        toHost += ByteBuffer.allocate(36 + payload.size).putInt(6).putInt(36 + payload.size).putInt(0xfaceface.toInt())
            .putShort((muxTx++).toShort()).putShort(0).putShort(devicePort.toShort()).putShort(hostPort.toShort())
            .putInt(seq).putInt(ack).put(0x50).put(flags.toByte()).putShort(512).putInt(0).put(payload).array()
    }

    private fun service(serve: (Socket) -> Unit) = ServerSocket(0, 4, InetAddress.getLoopbackAddress()).also { server ->
        thread(isDaemon = true) { while (!server.isClosed) runCatching { server.accept() }.getOrNull()?.let { thread(isDaemon = true) { runCatching { serve(it) } } } }
    }

    private fun lockdown(socket: Socket) {
        var input: InputStream = socket.getInputStream()
        var output: OutputStream = socket.getOutputStream()
        while (true) {
            val request = readPlist(input)
            val reply: Map<String, Any> = when (request["Request"]) {
                "QueryType" -> mapOf("Type" to "com.apple.mobile.lockdown")
                "GetValue" -> mapOf("Value" to mapOf("UniqueDeviceID" to udid, "DevicePublicKey" to pem("PUBLIC KEY", keys.public.encoded)))
                "Pair" -> {
                    val record = request["PairRecord"] as Map<*, *>
                    val issued = certificate(record["DeviceCertificate"])
                    issued.verify(certificate(record["RootCertificate"]).publicKey)
                    if (!issued.publicKey.encoded.contentEquals(keys.public.encoded)) mapOf("Error" to "InvalidHostID")
                    else { pairRecord = record; seen += "paired"; mapOf("EscrowBag" to ByteArray(16)) }
                }
                "StartSession" -> if (pairRecord?.get("HostID") == request["HostID"]) mapOf("SessionID" to udid, "EnableSessionSSL" to true)
                    else { seen += "unknown host"; mapOf("Error" to "InvalidHostID") }
                "StartService" -> if (request["Service"] == "com.apple.carkit.service") mapOf("Port" to carKit.localPort, "EnableServiceSSL" to true) else mapOf("Error" to "InvalidService")
                else -> mapOf("Error" to "UnknownRequest")
            }
            val body = NSObject.fromJavaObject(reply).toXMLPropertyList().toByteArray()
            output.write(ByteBuffer.allocate(4).putInt(body.size).array() + body)
            output.flush()
            if (reply["EnableSessionSSL"] == true) {
                val tls = secure(socket)
                input = tls.inputStream
                output = tls.outputStream
                seen += "session tls"
            }
        }
    }

    private fun carKit(socket: Socket) {
        val tls = secure(socket)
        val input = DataInputStream(tls.inputStream)
        val output = tls.outputStream
        var sequence = 0x2a
        fun packet(control: Int, session: Int, payload: ByteArray?) {
            val header = ByteBuffer.allocate(8).putShort(0xff5a.toShort()).putShort((if (payload == null) 9 else payload.size + 10).toShort())
                .put(control.toByte()).put((sequence++).toByte()).put(0).put(session.toByte()).array()
            output.write(header + checksum(header) + (payload?.let { it + checksum(it) } ?: ByteArray(0)))
            output.flush()
        }
        fun send(id: Int, vararg parameters: Pair<Int, ByteArray>) {
            val body = parameters.fold(ByteArray(0)) { all, (key, value) -> all + parameter(key, value) }
            packet(0x40, 10, ByteBuffer.allocate(6).putShort(0x4040).putShort((6 + body.size).toShort()).putShort(id.toShort()).array() + body)
        }
        val pending = ByteArrayOutputStream()
        fun linkPacket(): Boolean {
            val header = ByteArray(9).also(input::readFully)
            val length = ByteBuffer.wrap(header, 2, 2).short.toInt() and 0xffff
            val body = if (length > 9) ByteArray(length - 9).also(input::readFully) else null
            check(header.sum() and 0xff == 0 && (body == null || body.sum() and 0xff == 0)) { "bad iAP2 checksum" }
            val syn = header[4].toInt() and 0x80 != 0
            if (syn) packet(0xc0, 0, body?.copyOf(body.size - 1))
            else if (body != null && header[7].toInt() == 10) pending.write(body, 0, body.size - 1)
            return syn
        }
        fun receive(): Pair<Int, Map<Int, ByteArray>> {
            while (true) {
                val bytes = pending.toByteArray()
                if (bytes.size >= 6 && bytes.size >= (ByteBuffer.wrap(bytes, 2, 2).short.toInt() and 0xffff)) {
                    val length = ByteBuffer.wrap(bytes, 2, 2).short.toInt() and 0xffff
                    pending.reset()
                    pending.write(bytes, length, bytes.size - length)
                    return (ByteBuffer.wrap(bytes, 4, 2).short.toInt() and 0xffff) to parameters(bytes.copyOfRange(6, length))
                }
                linkPacket()
            }
        }
        // The link comes up on the accessory's SYN; only then does the phone ask it to identify.
        while (!linkPacket()) Unit
        send(0x1d00)
        while (true) {
            val (id, parameters) = receive()
            when (id) {
                0x1d01 -> {
                    val missing = listOf(0, 16).filter { it !in parameters }
                    if (missing.isNotEmpty()) send(0x1d03, *missing.map { it to ByteArray(0) }.toTypedArray())
                    else { seen += "identified ${String(parameters.getValue(0)).trimEnd('\u0000')}"; send(0x1d02); send(0xaa00) }
                }
                0xaa01 -> {
                    val certificate = CertificateFactory.getInstance("X.509").generateCertificate(ByteArrayInputStream(parameters.getValue(0)))
                    val challenge = ByteArray(32).also(SecureRandom()::nextBytes)
                    send(0xaa02, 0 to challenge)
                    val (answer, response) = receive()
                    val valid = answer == 0xaa03 && Signature.getInstance("NONEwithECDSA")
                        .apply { initVerify(certificate.publicKey); update(challenge) }.verify(response.getValue(0))
                    if (valid) seen += "authenticated"
                    send(if (valid) 0xaa05 else 0xaa04)
                }
                0xae03 -> {
                    seen += "power ${ByteBuffer.wrap(parameters.getValue(0)).short}mA"
                    send(0x4300, 0 to (parameter(0, byteArrayOf(1)) + parameter(1, "usb-standin\u0000".toByteArray())))
                }
            }
        }
    }

    /** TLS as the phone: the device certificate the host issued at pairing, and only the host's certificate let in. */
    private fun secure(socket: Socket): SSLSocket {
        val record = checkNotNull(pairRecord) { "not paired" }
        val store = KeyStore.getInstance(KeyStore.getDefaultType()).apply {
            load(null)
            setKeyEntry("device", keys.private, CharArray(0), arrayOf(certificate(record["DeviceCertificate"]), certificate(record["RootCertificate"])))
        }
        val host = certificate(record["HostCertificate"])
        val trust = object : X509TrustManager {
            override fun checkClientTrusted(chain: Array<out X509Certificate>, authType: String) = check(chain.firstOrNull() == host) { "not the paired host" }
            override fun checkServerTrusted(chain: Array<out X509Certificate>, authType: String) = Unit
            override fun getAcceptedIssuers(): Array<X509Certificate> = emptyArray()
        }
        val context = SSLContext.getInstance("TLS").apply {
            init(KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm()).apply { init(store, CharArray(0)) }.keyManagers, arrayOf(trust), null)
        }
        return (context.socketFactory.createSocket(socket, null, socket.port, true) as SSLSocket).apply {
            useClientMode = false
            needClientAuth = true
            startHandshake()
        }
    }

    override fun close() {
        lockdown.close()
        carKit.close()
        streams.values.forEach { it.socket.close() }
    }

    private companion object {
        fun readPlist(input: InputStream): Map<*, *> {
            val data = DataInputStream(input)
            return PropertyListParser.parse(ByteArray(data.readInt()).also(data::readFully)).toJavaObject() as Map<*, *>
        }

        fun pem(type: String, bytes: ByteArray): ByteArray =
            StringWriter().also { writer -> JcaPEMWriter(writer).use { it.writeObject(PemObject(type, bytes)) } }.toString().toByteArray()

        fun certificate(pem: Any?): X509Certificate = CertificateFactory.getInstance("X.509")
            .generateCertificate(ByteArrayInputStream(PemReader(StringReader(String(pem as ByteArray))).readPemObject().content)) as X509Certificate

        fun checksum(bytes: ByteArray) = byteArrayOf((-bytes.sum() and 0xff).toByte())

        fun ByteArray.sum() = fold(0) { total, byte -> total + (byte.toInt() and 0xff) }

        fun parameter(id: Int, value: ByteArray): ByteArray =
            ByteBuffer.allocate(4 + value.size).putShort((4 + value.size).toShort()).putShort(id.toShort()).put(value).array()

        fun parameters(body: ByteArray): Map<Int, ByteArray> {
            val found = linkedMapOf<Int, ByteArray>()
            var offset = 0
            while (offset + 4 <= body.size) {
                val length = ByteBuffer.wrap(body, offset, 2).short.toInt() and 0xffff
                found.putIfAbsent(ByteBuffer.wrap(body, offset + 2, 2).short.toInt() and 0xffff, body.copyOfRange(offset + 4, offset + length))
                offset += length
            }
            return found
        }
    }
}
