package com.evtavan.headunitrevived.carplay.airplay

import com.evtavan.headunitrevived.carplay.CarPlayInputController
import com.evtavan.headunitrevived.carplay.CarPlayMediaBus
import com.evtavan.headunitrevived.carplay.net.CarPlayNetworkBinding
import com.evtavan.headunitrevived.carplay.net.CarPlayTcpConnection
import com.evtavan.headunitrevived.utils.AppLog
import java.io.Closeable
import java.io.EOFException
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger
import kotlin.concurrent.thread

/**
 * The session's event connection, which the phone opens after the session SETUP. It is the one way
 * for this unit to speak to the phone, so while it is up it carries the touches, the media keys, the
 * key-frame and display-refresh requests and the iAP messages, each as an encrypted
 * `POST /command` with a binary plist. The phone's own commands on it (disableBluetooth,
 * iAPSendMessage) go to the two callbacks.
 */
internal class EventChannel(
    network: CarPlayNetworkBinding,
    shared: ByteArray,
    private val onDisableBluetooth: (String) -> Unit,
    private val onIapMessage: (ByteArray) -> Unit
) : Closeable {
    private val server = network.openTcpServer()
    private val readKey = CarPlayCrypto.hkdf(shared, "Events-Salt", "Events-Write-Encryption-Key")
    private val writeKey = CarPlayCrypto.hkdf(shared, "Events-Salt", "Events-Read-Encryption-Key")
    private val running = AtomicBoolean(false)
    private val sequence = AtomicInteger(0)
    private val writeLock = Any()

    @Volatile
    private var connection: CarPlayTcpConnection? = null

    @Volatile
    private var cipher: ControlCipher? = null

    private val touchSender: (List<CarPlayInputController.Contact>, CarPlayInputController.Action) -> Unit =
        { contacts, _ -> sendHid(CarPlayInfo.TOUCH_UUID, CarPlayTouchHid.report(contacts)) }
    private val mediaKeySender: (Int, Boolean) -> Boolean =
        { keyCode, pressed -> CarPlayMediaHid.report(keyCode, pressed)?.let { sendHid(CarPlayMediaHid.UUID, it) } ?: false }
    private val keyFrameRequester: () -> Unit = { send(mapOf("type" to "forceKeyFrame")) }
    private val displayRefreshRequester: () -> Unit = { send(mapOf("type" to "updateDisplay")) }

    val port: Int get() = server.port

    fun start() {
        if (!running.compareAndSet(false, true)) return
        thread(isDaemon = true, name = "tm-carplay-events") {
            while (running.get()) {
                val accepted = runCatching { server.accept(1_000) }.getOrNull() ?: continue
                serve(accepted)
            }
        }
    }

    /** False until the phone has connected, so the caller can try again. */
    fun sendIAP(data: ByteArray): Boolean = send(mapOf("type" to "iAPSendMessage", "params" to mapOf("data" to data)))

    override fun close() {
        // A channel closed before start() still holds its listening socket.
        if (!running.getAndSet(false)) {
            runCatching { server.close() }
            return
        }
        releaseSenders()
        runCatching { connection?.close() }
        runCatching { server.close() }
    }

    private fun serve(accepted: CarPlayTcpConnection) {
        connection?.let { runCatching { it.close() } }
        connection = accepted
        cipher = ControlCipher(readKey, writeKey)
        AppLog.i("CarPlay EventChannel connected from ${accepted.peerAddress.hostAddress}")
        CarPlayInputController.sender = touchSender
        CarPlayMediaBus.mediaKeySender = mediaKeySender
        CarPlayMediaBus.keyFrameRequester = keyFrameRequester
        CarPlayMediaBus.displayRefreshRequester = displayRefreshRequester
        try {
            readMessages(accepted)
        } catch (_: EOFException) {
            AppLog.i("CarPlay EventChannel closed by the phone")
        } catch (error: Exception) {
            if (running.get()) AppLog.w("CarPlay EventChannel failed: ${error.message}")
        } finally {
            if (connection === accepted) {
                connection = null
                releaseSenders()
            }
            runCatching { accepted.close() }
        }
    }

    /** Reads the phone's messages: commands are handled and answered, replies to ours are dropped. */
    private fun readMessages(accepted: CarPlayTcpConnection) {
        val input = java.io.DataInputStream(accepted.input)
        var encrypted = ByteArray(0)
        var clear = ByteArray(0)
        while (running.get()) {
            val frameHeader = ByteArray(2)
            input.readFully(frameHeader)
            val length = (frameHeader[0].toInt() and 0xff) or ((frameHeader[1].toInt() and 0xff) shl 8)
            val frame = ByteArray(length + 16)
            input.readFully(frame)
            val decrypted = cipher!!.decrypt(encrypted + frameHeader + frame)
            encrypted = decrypted.remaining
            clear += decrypted.clear
            while (true) {
                val (message, rest) = RtspMessage.parse(clear) ?: break
                clear = rest
                if (!message.startLine.startsWith("RTSP/")) handle(message)
            }
        }
    }

    private fun handle(message: RtspMessage) {
        val command = runCatching { BinaryPlist.decode(message.body) }.getOrDefault(emptyMap())
        val params = command["params"] as? Map<*, *>
        when (command["type"]?.toString()) {
            "disableBluetooth" -> onDisableBluetooth(params?.get("deviceID")?.toString().orEmpty())
            "iAPSendMessage" -> (params?.get("data") as? ByteArray)?.let(onIapMessage)
            else -> AppLog.i("CarPlay EventChannel command: ${command["type"]}")
        }
        write("RTSP/1.0 200 OK\r\nCSeq: ${message.headers["cseq"].orEmpty()}\r\nContent-Length: 0\r\n\r\n".toByteArray(Charsets.US_ASCII))
    }

    private fun sendHid(uuid: String, report: ByteArray): Boolean =
        send(mapOf("type" to "hidSendReport", "params" to mapOf("uuid" to uuid, "hidReport" to report)))

    private fun send(command: Map<String, Any>): Boolean {
        val body = BinaryPlist.encode(command)
        val head = "POST /command RTSP/1.0\r\nCSeq: ${sequence.incrementAndGet()}\r\n" +
            "Content-Type: application/x-apple-binary-plist\r\nContent-Length: ${body.size}\r\n\r\n"
        return write(head.toByteArray(Charsets.US_ASCII) + body)
    }

    private fun write(message: ByteArray): Boolean = synchronized(writeLock) {
        val current = connection ?: return false
        val sealing = cipher ?: return false
        runCatching { current.output.write(sealing.encrypt(message)); current.output.flush() }
            .onFailure { AppLog.w("CarPlay EventChannel send failed: ${it.message}") }
            .isSuccess
    }

    /** Leaves the senders to whoever set them later. */
    private fun releaseSenders() {
        if (CarPlayInputController.sender === touchSender) CarPlayInputController.sender = null
        if (CarPlayMediaBus.mediaKeySender === mediaKeySender) CarPlayMediaBus.mediaKeySender = null
        if (CarPlayMediaBus.keyFrameRequester === keyFrameRequester) CarPlayMediaBus.keyFrameRequester = null
        if (CarPlayMediaBus.displayRefreshRequester === displayRefreshRequester) CarPlayMediaBus.displayRefreshRequester = null
    }

    /** One RTSP request or response: start line, lower-cased headers and the body Content-Length names. */
    class RtspMessage(val startLine: String, val headers: Map<String, String>, val body: ByteArray) {
        companion object {
            /** The first whole message in [bytes] and what follows it, or null while it is incomplete. */
            fun parse(bytes: ByteArray): Pair<RtspMessage, ByteArray>? {
                val text = String(bytes, Charsets.ISO_8859_1)
                val end = text.indexOf("\r\n\r\n")
                if (end < 0) return null
                val lines = text.substring(0, end).split("\r\n")
                val headers = lines.drop(1).filter { ':' in it }
                    .associate { it.substringBefore(':').trim().lowercase() to it.substringAfter(':').trim() }
                val length = headers["content-length"]?.toIntOrNull() ?: 0
                val bodyStart = end + 4
                if (bytes.size - bodyStart < length) return null
                return RtspMessage(lines.first(), headers, bytes.copyOfRange(bodyStart, bodyStart + length)) to
                    bytes.copyOfRange(bodyStart + length, bytes.size)
            }
        }
    }
}
