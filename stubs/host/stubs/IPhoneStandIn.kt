// Stand-in for an iPhone, which can't be had here: a loopback client that drives the CarPlay control
// server as a phone does (pair-setup with the PIN, pair-verify, auth-setup, the session and stream
// SETUPs, RECORD, TEARDOWN), answers the server's timing requests, opens the event channel, and sends
// an encrypted screen stream and RTP audio. It reuses the app's own crypto, TLV8 and plist classes.
package stubs

import com.evtavan.headunitrevived.carplay.airplay.BinaryPlist
import com.evtavan.headunitrevived.carplay.airplay.CarPlayCrypto
import com.evtavan.headunitrevived.carplay.airplay.CarPlayMediaClock
import com.evtavan.headunitrevived.carplay.airplay.ControlCipher
import com.evtavan.headunitrevived.carplay.airplay.EventChannel
import com.evtavan.headunitrevived.carplay.airplay.Tlv8
import com.evtavan.headunitrevived.carplay.crypto.CarPlayAuthSetup
import java.io.Closeable
import java.io.DataInputStream
import java.io.InputStream
import java.math.BigInteger
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress
import java.net.Socket
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.security.MessageDigest
import java.security.SecureRandom
import java.util.concurrent.LinkedBlockingQueue
import kotlin.concurrent.thread

class IPhoneStandIn(private val host: InetAddress, private val port: Int, val id: String = "A1B2C3D4-PHONE") : Closeable {
    private val control = Socket(host, port).apply { soTimeout = 10_000 }
    private val input = DataInputStream(control.getInputStream())
    private var sequence = 0
    private var cipher: ControlCipher? = null
    private val longTerm = CarPlayCrypto.ed25519Generate()
    private var accessoryLtpk: ByteArray? = null
    private var shared: ByteArray? = null
    private val timing = DatagramSocket(0, host).apply { soTimeout = 200 }
    private var event: Socket? = null
    private var eventCipher: ControlCipher? = null

    /** The commands the unit sent over the event channel, as plists. */
    val eventCommands = LinkedBlockingQueue<Map<String, Any?>>()

    class Reply(val status: Int, val headers: Map<String, String>, val body: ByteArray)

    /** Pair-setup with [pin]: true when both sides proved themselves and exchanged keys. */
    fun pairSetup(pin: String = "3939"): Boolean {
        val m2 = Tlv8.decode(post("/pair-setup", Tlv8.encode(item(6, 1), item(0, 0))).body)
        val salt = m2[2] ?: return false
        val serverPublic = BigInteger(1, m2[3] ?: return false)
        val a = BigInteger(1, ByteArray(32).also(SecureRandom()::nextBytes))
        val clientPublic = G.modPow(a, N)
        val x = BigInteger(1, sha512(salt, sha512("Pair-Setup:$pin".toByteArray())))
        val u = BigInteger(1, sha512(pad(clientPublic), pad(serverPublic)))
        val k = BigInteger(1, sha512(unsigned(N), pad(G)))
        val base = serverPublic.subtract(k.multiply(G.modPow(x, N))).mod(N)
        val key = sha512(unsigned(base.modPow(a.add(u.multiply(x)), N)))
        val groupHash = sha512(unsigned(N)).zip(sha512(unsigned(G))) { p, q -> (p.toInt() xor q.toInt()).toByte() }.toByteArray()
        val proof = sha512(groupHash, sha512("Pair-Setup".toByteArray()), salt, pad(clientPublic), pad(serverPublic), key)
        val m4 = Tlv8.decode(post("/pair-setup", Tlv8.encode(item(6, 3), Tlv8.Item(3, pad(clientPublic)), Tlv8.Item(4, proof))).body)
        if (m4[7] != null || !m4[4].contentEquals(sha512(pad(clientPublic), proof, key))) return false

        val encryptKey = CarPlayCrypto.hkdf(key, "Pair-Setup-Encrypt-Salt", "Pair-Setup-Encrypt-Info")
        val xk = CarPlayCrypto.hkdf(key, "Pair-Setup-Controller-Sign-Salt", "Pair-Setup-Controller-Sign-Info")
        val signature = CarPlayCrypto.ed25519Sign(longTerm.first, CarPlayCrypto.concat(xk, id.toByteArray(), longTerm.second))
        val sub = Tlv8.encode(Tlv8.Item(1, id.toByteArray()), Tlv8.Item(3, longTerm.second), Tlv8.Item(10, signature))
        val sealed = CarPlayCrypto.seal(encryptKey, CarPlayCrypto.labelNonce("PS-Msg05"), sub)
        val m6 = Tlv8.decode(post("/pair-setup", Tlv8.encode(item(6, 5), Tlv8.Item(5, sealed))).body)
        val accessory = Tlv8.decode(CarPlayCrypto.open(encryptKey, CarPlayCrypto.labelNonce("PS-Msg06"), m6[5] ?: return false))
        val accessoryXk = CarPlayCrypto.hkdf(key, "Pair-Setup-Accessory-Sign-Salt", "Pair-Setup-Accessory-Sign-Info")
        val ltpk = accessory[3]!!
        if (!CarPlayCrypto.ed25519Verify(ltpk, CarPlayCrypto.concat(accessoryXk, accessory[1]!!, ltpk), accessory[10]!!)) return false
        accessoryLtpk = ltpk
        return true
    }

    /** Pair-verify against the accessory key from pair-setup; the control channel is encrypted after it. */
    fun pairVerify(): Boolean {
        val ephemeral = CarPlayCrypto.x25519Generate()
        val m2 = Tlv8.decode(post("/pair-verify", Tlv8.encode(item(6, 1), Tlv8.Item(3, ephemeral.publicRaw))).body)
        val accessoryEphemeral = m2[3] ?: return false
        val secret = CarPlayCrypto.x25519Shared(ephemeral.privateKey, accessoryEphemeral)
        val encryptKey = CarPlayCrypto.hkdf(secret, "Pair-Verify-Encrypt-Salt", "Pair-Verify-Encrypt-Info")
        val sub = Tlv8.decode(CarPlayCrypto.open(encryptKey, CarPlayCrypto.labelNonce("PV-Msg02"), m2[5] ?: return false))
        val signed = CarPlayCrypto.concat(accessoryEphemeral, sub[1]!!, ephemeral.publicRaw)
        if (!CarPlayCrypto.ed25519Verify(accessoryLtpk ?: return false, signed, sub[10]!!)) return false
        val ours = CarPlayCrypto.ed25519Sign(longTerm.first, CarPlayCrypto.concat(ephemeral.publicRaw, id.toByteArray(), accessoryEphemeral))
        val sealed = CarPlayCrypto.seal(encryptKey, CarPlayCrypto.labelNonce("PV-Msg03"), Tlv8.encode(Tlv8.Item(1, id.toByteArray()), Tlv8.Item(10, ours)))
        val m4 = Tlv8.decode(post("/pair-verify", Tlv8.encode(item(6, 3), Tlv8.Item(5, sealed))).body)
        if (m4[7] != null) return false
        shared = secret
        cipher = ControlCipher(
            CarPlayCrypto.hkdf(secret, "Control-Salt", "Control-Read-Encryption-Key"),
            CarPlayCrypto.hkdf(secret, "Control-Salt", "Control-Write-Encryption-Key")
        )
        return true
    }

    /** MFi check: the certificate and the decrypted signature over both keys, as [mfi] verifies it. */
    fun authSetup(mfi: MfiSignerStandIn): Boolean {
        val ours = CarPlayCrypto.x25519Generate()
        val reply = ByteBuffer.wrap(post("/auth-setup", byteArrayOf(1) + ours.publicRaw).body)
        val accessory = ByteArray(32).also { reply.get(it) }
        ByteArray(reply.int).also { reply.get(it) }
        val encrypted = ByteArray(reply.int).also { reply.get(it) }
        val secret = CarPlayCrypto.x25519Shared(ours.privateKey, accessory)
        val signature = CarPlayAuthSetup.encrypt(secret, encrypted)
        val digest = MessageDigest.getInstance(if (mfi.protocolMajor >= 3) "SHA-256" else "SHA-1").digest(accessory + ours.publicRaw)
        return mfi.verify(digest, signature)
    }

    /** The session SETUP; answers the unit's timing requests and opens the event channel it names. */
    fun setupSession(): Map<String, Any?> {
        val reply = BinaryPlist.decode(request("SETUP", "rtsp://${host.hostAddress}/1", BinaryPlist.encode(mapOf("timingPort" to timing.localPort.toLong()))).body)
        thread(isDaemon = true, name = "iphone-timing") { answerTiming() }
        val secret = shared!!
        event = Socket(host, (reply["eventPort"] as Number).toInt())
        eventCipher = ControlCipher(
            CarPlayCrypto.hkdf(secret, "Events-Salt", "Events-Read-Encryption-Key"),
            CarPlayCrypto.hkdf(secret, "Events-Salt", "Events-Write-Encryption-Key")
        )
        thread(isDaemon = true, name = "iphone-events") { readEvents() }
        return reply
    }

    /** A stream SETUP; the reply's entry for the stream, with its ports. */
    fun setupStream(stream: Map<String, Any>): Map<*, *> {
        val reply = BinaryPlist.decode(request("SETUP", "rtsp://${host.hostAddress}/1", BinaryPlist.encode(mapOf("streams" to arrayOf(stream)))).body)
        return (reply["streams"] as Array<*>).single() as Map<*, *>
    }

    fun record(name: String = "Stand-in iPhone") = request("RECORD", "rtsp://${host.hostAddress}/1", BinaryPlist.encode(mapOf("name" to name)))

    fun teardown() = request("TEARDOWN", "rtsp://${host.hostAddress}/1", BinaryPlist.encode(emptyMap<String, Any>()))

    /** The screen stream: one config (an avcC box) and one encrypted AVCC frame. */
    fun sendScreen(dataPort: Int, connectionId: Long, avcC: ByteArray, frame: ByteArray, width: Int, height: Int) {
        val key = CarPlayCrypto.hkdf(shared!!, "DataStream-Salt$connectionId", "DataStream-Output-Encryption-Key")
        Socket(host, dataPort).use { screen ->
            val out = screen.getOutputStream()
            val box = ByteBuffer.allocate(8 + avcC.size).putInt(8 + avcC.size).put("avcC".toByteArray()).put(avcC).array()
            out.write(screenHeader(box.size, 1, 0x02, 0L, width, height) + box)
            val header = screenHeader(frame.size + 16, 0, 0x01, 0L, width, height)
            out.write(header + CarPlayCrypto.seal(key, CarPlayCrypto.counterNonce(0), frame, header))
            out.flush()
            Thread.sleep(300)
        }
    }

    /** One RTP packet of big-endian PCM, sealed as the unit's audio receiver expects. */
    fun sendAudio(dataPort: Int, connectionId: Long, pcm: ByteArray, sequence: Int, timestamp: Long) {
        val key = CarPlayCrypto.hkdf(shared!!, "DataStream-Salt$connectionId", "DataStream-Output-Encryption-Key")
        val header = ByteBuffer.allocate(12).put(0x80.toByte()).put(0x60).putShort(sequence.toShort()).putInt(timestamp.toInt()).putInt(0x1234).array()
        val nonceTail = ByteBuffer.allocate(8).putLong(sequence.toLong()).array()
        val sealed = CarPlayCrypto.seal(key, ByteArray(4) + nonceTail, pcm, header.copyOfRange(4, 12))
        val packet = header + sealed + nonceTail
        DatagramSocket().use { it.send(DatagramPacket(packet, packet.size, host, dataPort)) }
    }

    fun request(method: String, path: String, body: ByteArray, contentType: String = "application/x-apple-binary-plist"): Reply {
        val head = "$method $path RTSP/1.0\r\nCSeq: ${++sequence}\r\nContent-Type: $contentType\r\nContent-Length: ${body.size}\r\n\r\n"
        val message = head.toByteArray(Charsets.US_ASCII) + body
        control.getOutputStream().apply { write(cipher?.encrypt(message) ?: message); flush() }
        return readReply(input, cipher)
    }

    override fun close() {
        runCatching { event?.close() }
        runCatching { timing.close() }
        runCatching { control.close() }
    }

    private fun post(path: String, body: ByteArray) = request("POST", path, body, "application/octet-stream")

    private var pending = ByteArray(0)

    private fun readReply(stream: DataInputStream, sealing: ControlCipher?): Reply {
        while (true) {
            EventChannel.RtspMessage.parse(pending)?.let { (message, rest) ->
                pending = rest
                return Reply(message.startLine.split(' ')[1].toInt(), message.headers, message.body)
            }
            pending += if (sealing == null) byteArrayOf(stream.readByte()) else readFrame(stream, sealing)
        }
    }

    private fun readFrame(stream: InputStream, sealing: ControlCipher): ByteArray {
        val data = DataInputStream(stream)
        val length = ByteArray(2).also { data.readFully(it) }
        val rest = ByteArray(((length[0].toInt() and 0xff) or ((length[1].toInt() and 0xff) shl 8)) + 16).also { data.readFully(it) }
        return sealing.decrypt(length + rest).clear
    }

    private fun readEvents() {
        val stream = DataInputStream(event!!.getInputStream())
        var clear = ByteArray(0)
        runCatching {
            while (true) {
                clear += readFrame(stream, eventCipher!!)
                while (true) {
                    val (message, rest) = EventChannel.RtspMessage.parse(clear) ?: break
                    clear = rest
                    if (message.startLine.startsWith("POST")) eventCommands += BinaryPlist.decode(message.body)
                }
            }
        }
    }

    private fun answerTiming() {
        val buffer = ByteArray(64)
        while (!timing.isClosed) {
            val packet = DatagramPacket(buffer, buffer.size)
            runCatching { timing.receive(packet) }.getOrNull() ?: continue
            val now = System.nanoTime()
            CarPlayMediaClock.responseForRequest(buffer.copyOf(packet.length), now, System.nanoTime())?.let {
                timing.send(DatagramPacket(it, it.size, packet.address, packet.port))
            }
        }
    }

    private companion object {
        val N = BigInteger(
            "FFFFFFFFFFFFFFFFC90FDAA22168C234C4C6628B80DC1CD129024E088A67CC74020BBEA63B139B22514A08798E3404DD" +
                "EF9519B3CD3A431B302B0A6DF25F14374FE1356D6D51C245E485B576625E7EC6F44C42E9A637ED6B0BFF5CB6F406B7ED" +
                "EE386BFB5A899FA5AE9F24117C4B1FE649286651ECE45B3DC2007CB8A163BF0598DA48361C55D39A69163FA8FD24CF5F" +
                "83655D23DCA3AD961C62F356208552BB9ED529077096966D670C354E4ABC9804F1746C08CA18217C32905E462E36CE3B" +
                "E39E772C180E86039B2783A2EC07A28FB5C55DF06F4C52C9DE2BCBF6955817183995497CEA956AE515D2261898FA0510" +
                "15728E5A8AAAC42DAD33170D04507A33A85521ABDF1CBA64ECFB850458DBEF0A8AEA71575D060C7DB3970F85A6E1E4C7" +
                "ABF5AE8CDB0933D71E8C94E04A25619DCEE3D2261AD2EE6BF12FFA06D98A0864D87602733EC86A64521F2B18177B200C" +
                "BBE117577A615D6C770988C0BAD946E208E24FA074E5AB3143DB5BFCE0FD108E4B82D120A93AD2CAFFFFFFFFFFFFFFFF", 16
        )
        val G: BigInteger = BigInteger.valueOf(5)

        fun item(type: Int, value: Int) = Tlv8.Item(type, byteArrayOf(value.toByte()))

        fun sha512(vararg blocks: ByteArray): ByteArray = MessageDigest.getInstance("SHA-512").run {
            blocks.forEach(::update)
            digest()
        }

        fun unsigned(value: BigInteger): ByteArray = value.toByteArray().let { if (it.size > 1 && it[0] == 0.toByte()) it.copyOfRange(1, it.size) else it }

        fun pad(value: BigInteger): ByteArray = unsigned(value).let { ByteArray(384 - it.size) + it }

        fun screenHeader(bodySize: Int, opcode: Int, flags: Int, pts: Long, width: Int, height: Int): ByteArray =
            ByteBuffer.allocate(128).order(ByteOrder.LITTLE_ENDIAN).apply {
                putInt(0, bodySize)
                putShort(4, opcode.toShort())
                putShort(6, flags.toShort())
                putLong(8, pts)
                putFloat(56, width.toFloat())
                putFloat(60, height.toFloat())
            }.array()
    }
}
