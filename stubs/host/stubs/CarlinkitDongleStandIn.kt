// Stand-in for a Carlinkit adapter behind its network bridge, which can't be had here: a TCP server on
// this machine that takes the "TMB1 <token>" handshake, and once the host has sent OPEN reports a
// plugged-in iPhone and one H.264 video frame; [unplug] reports the phone gone. It records the frame
// types the host sends.
package stubs

import com.evtavan.headunitrevived.carplay.adapter.CarlinkitProtocol
import java.io.DataInputStream
import java.net.InetAddress
import java.net.ServerSocket
import java.net.Socket
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.concurrent.LinkedBlockingQueue
import kotlin.concurrent.thread

class CarlinkitDongleStandIn(private val token: String, private val frame: ByteArray) : AutoCloseable {
    private val server = ServerSocket(0, 1, InetAddress.getLoopbackAddress())
    val port: Int get() = server.localPort

    /** The types of the frames the host sent, in order. */
    val received = LinkedBlockingQueue<Int>()

    @Volatile
    private var host: Socket? = null

    init {
        thread(isDaemon = true, name = "dongle-stand-in") {
            while (!server.isClosed) {
                val socket = runCatching { server.accept() }.getOrNull() ?: break
                runCatching { serve(socket) }
                runCatching { socket.close() }
            }
        }
    }

    fun unplug() = send(CarlinkitProtocol.TYPE_UNPLUGGED, ByteArray(0))

    override fun close() {
        runCatching { host?.close() }
        server.close()
    }

    private fun serve(socket: Socket) {
        val input = DataInputStream(socket.getInputStream())
        val line = generateSequence { input.read().takeIf { it >= 0 && it != '\n'.code } }.map { it.toChar() }.joinToString("")
        if (line != "TMB1 $token") {
            socket.getOutputStream().write("DENIED\n".toByteArray())
            return
        }
        socket.getOutputStream().write("OK\n".toByteArray())
        host = socket
        while (true) {
            val header = ByteArray(CarlinkitProtocol.HEADER_SIZE).also { input.readFully(it) }
            val parsed = CarlinkitProtocol.parseHeader(header) ?: return
            input.readFully(ByteArray(parsed.length))
            received += parsed.type
            if (parsed.type == CarlinkitProtocol.TYPE_OPEN) {
                send(CarlinkitProtocol.TYPE_PLUGGED, little(CarlinkitProtocol.PHONE_CARPLAY, 0))
                send(CarlinkitProtocol.TYPE_VIDEO, little(1280, 720, 0, frame.size, 0) + frame)
            }
        }
    }

    private fun send(type: Int, payload: ByteArray) {
        val socket = host ?: return
        synchronized(socket) { socket.getOutputStream().apply { write(CarlinkitProtocol.packet(type, payload)); flush() } }
    }

    private fun little(vararg values: Int): ByteArray =
        ByteBuffer.allocate(values.size * 4).order(ByteOrder.LITTLE_ENDIAN).apply { values.forEach { putInt(it) } }.array()
}
