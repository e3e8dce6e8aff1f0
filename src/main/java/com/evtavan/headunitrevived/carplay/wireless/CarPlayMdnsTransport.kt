/*
 * Advertises a service over multicast DNS on one named interface and listens for peers that
 * announce a `_carplay-ctrl._tcp` control service, then reports each resolved address and port
 * through `onCarPlayControl`. `start()` joins the multicast groups and launches a receiver thread
 * and an announcer thread. `close()` clears the shared `running` flag and closes the socket, which
 * ends both loops. The receiver parses every datagram into three concurrent maps that persist
 * across packets, so PTR, SRV and address records that arrive in separate packets still combine.
 * The announcer repeats an unsolicited response and a PTR query every two seconds.
 */
package com.evtavan.headunitrevived.carplay.wireless

import com.evtavan.headunitrevived.utils.AppLog
import java.io.ByteArrayOutputStream
import java.io.Closeable
import java.net.DatagramPacket
import java.net.Inet6Address
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.MulticastSocket
import java.net.NetworkInterface
import java.net.SocketTimeoutException
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.Locale
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger

/**
 * When `ipv6Only` is true, the second multicast group is not used and datagrams from non-IPv6
 * senders are ignored.
 */
class CarPlayMdnsTransport(
    private val interfaceName: String,
    private val localAddress: InetAddress,
    private val servicePort: Int,
    private val txt: Map<String, String>,
    private val onCarPlayControl: (InetAddress, Int) -> Unit,
    private val ipv6Only: Boolean = false
) : Closeable {
    private val running = AtomicBoolean(false)
    /**
     * A missing interface makes construction throw before any socket is created.
     */
    private val networkInterface = NetworkInterface.getByName(interfaceName)
        ?: throw IllegalStateException("CarPlay mDNS interface $interfaceName is unavailable")
    /**
     * Setting `reuseAddress` before binding lets other mDNS responders on the device share port
     * 5353. The one-second timeout lets the receive loop re-check `running` about once a second.
     */
    private val socket = MulticastSocket(null).apply {
        reuseAddress = true
        bind(InetSocketAddress(MDNS_PORT))
        timeToLive = 255
        networkInterface = this@CarPlayMdnsTransport.networkInterface
        soTimeout = 1000
    }
    /**
     * Holds lowercased instance names that end in the control type. The three maps are never
     * cleared, so entries from earlier packets stay until the object is discarded.
     */
    private val instances = ConcurrentHashMap.newKeySet<String>()
    /**
     * Maps a lowercased SRV owner name to its port and lowercased target host.
     */
    private val services = ConcurrentHashMap<String, ServiceRecord>()
    /**
     * Maps a lowercased host name to its latest A or AAAA address. A later record for the same
     * host replaces the earlier one.
     */
    private val addresses = ConcurrentHashMap<String, InetAddress>()
    /**
     * Counts accepted packets. Packet logging stops after 20 and record logging after 30, so logs
     * stay bounded.
     */
    private val receivedPackets = AtomicInteger(0)
    /**
     * Lookups that fail become null and are dropped, so this list may hold zero, one or two
     * groups.
     */
    private val groups = listOfNotNull(
        runCatching { InetAddress.getByName("") }.getOrNull(),
        if (!ipv6Only) runCatching { InetAddress.getByName("") }.getOrNull() else null
    )

    fun start() {
        // A second call throws `IllegalStateException`.
        check(running.compareAndSet(false, true)) { "CarPlay mDNS already started" }
        // Each join failure is only logged, so one address family can fail while the other keeps
        // working.
        groups.forEach { group ->
            runCatching { socket.joinGroup(InetSocketAddress(group, MDNS_PORT), networkInterface) }
                .onFailure { AppLog.w("CarPlay mDNS could not join ${group.hostAddress}: ${it.message}") }
        }
        // Daemon threads do not keep the process alive if `close()` is never called.
        Thread(::receiveLoop, "").apply { isDaemon = true }.start()
        Thread(::announceLoop, "").apply { isDaemon = true }.start()
    }

    override fun close() {
        // Returns at once when the transport was never started or was already closed.
        if (!running.compareAndSet(true, false)) return
        groups.forEach { group ->
            runCatching { socket.leaveGroup(InetSocketAddress(group, MDNS_PORT), networkInterface) }
        }
        // Closing makes a blocked `receive` throw. Because `running` is already false, the loop
        // exits without logging.
        runCatching { socket.close() }
    }

    private fun receiveLoop() {
        val buffer = ByteArray(9000)
        while (running.get()) {
            try {
                // A new packet is built each time because `receive` shrinks a packet's length to
                // the datagram received.
                val packet = DatagramPacket(buffer, buffer.size)
                socket.receive(packet)
                if (ipv6Only && packet.address !is java.net.Inet6Address) continue
                val count = receivedPackets.incrementAndGet()
                if (count <= 20) {
                    AppLog.i("CarPlay mDNS: packet $count from ${packet.address.hostAddress}:${packet.port} bytes=${packet.length}")
                }
                // Copying exactly `packet.length` bytes keeps leftover bytes from an earlier,
                // longer datagram out of parsing.
                parse(packet.data.copyOf(packet.length))
            } catch (_: SocketTimeoutException) {
            } catch (error: Throwable) {
                if (running.get()) AppLog.w("CarPlay mDNS receive failed: ${error.message}")
            }
        }
    }

    private fun announceLoop() {
        // The first round is sent immediately. Later rounds wait two seconds, and an interrupted
        // sleep is swallowed.
        var first = true
        while (running.get()) {
            if (!first) runCatching { Thread.sleep(2_000) }
            first = false
            send(buildAirPlayResponse())
            send(buildPtrQuery(CARPLAY_CONTROL_TYPE))
        }
    }

    private fun send(payload: ByteArray) {
        groups.forEach { group ->
            runCatching { socket.send(DatagramPacket(payload, payload.size, InetSocketAddress(group, MDNS_PORT))) }
                .onFailure { AppLog.w("CarPlay mDNS send to ${group.hostAddress} failed: ${it.message}") }
        }
    }

    private fun parse(data: ByteArray) {
        // Every DNS message starts with a 12-byte header: ID, flags, then four section counts.
        if (data.size < 12) return
        val header = ByteBuffer.wrap(data).order(ByteOrder.BIG_ENDIAN)
        // ID and flags are read only to advance past them.
        header.short
        header.short
        val questions = header.short.toInt() and 0xffff
        val answers = header.short.toInt() and 0xffff
        val authorities = header.short.toInt() and 0xffff
        val additional = header.short.toInt() and 0xffff
        var offset = 12

        // Questions are logged and skipped, never answered. Each one is a name followed by 4 bytes
        // of type and class.
        repeat(questions) {
            val name = readName(data, offset) ?: return
            if (name.next + 4 > data.size) return
            val type = ushort(data, name.next)
            val dnsClass = ushort(data, name.next + 2)
            // The top bit of the class marks a unicast-response request, and the low 15 bits hold
            // the class itself.
            if (receivedPackets.get() <= 30) AppLog.i("CarPlay mDNS question: name=${name.value} type=$type class=${dnsClass and 0x7fff} unicast=${dnsClass and 0x8000 != 0}")
            offset = name.next + 4
            if (offset > data.size) return
        }

        // Answer, authority and additional records are handled alike, so a peer's records count
        // wherever they appear.
        val records = answers + authorities + additional
        repeat(records) {
            val owner = readName(data, offset) ?: return
            offset = owner.next
            // The fixed record part is 10 bytes: type 2, class 2, TTL 4, then RDATA length 2 at
            // offset+8.
            if (offset + 10 > data.size) return
            val type = ushort(data, offset)
            val length = ushort(data, offset + 8)
            val rdataOffset = offset + 10
            val rdataEnd = rdataOffset + length
            if (rdataEnd > data.size) return
            val ownerKey = owner.value.lowercase(Locale.ROOT)
            if (receivedPackets.get() <= 30 && (type == TYPE_PTR || type == TYPE_SRV)) {
                AppLog.i("CarPlay mDNS record: owner=${owner.value} type=$type length=$length")
            }

            when (type) {
                // PTR RDATA is a name, possibly compressed. Only instances under the control type
                // are kept, compared in lowercase.
                TYPE_PTR -> readName(data, rdataOffset)?.let { instance ->
                    if (receivedPackets.get() <= 30) AppLog.i("CarPlay mDNS PTR: ${owner.value} -> ${instance.value}")
                    if (instance.value.lowercase(Locale.ROOT).endsWith(".$CARPLAY_CONTROL_TYPE")) {
                        instances.add(instance.value.lowercase(Locale.ROOT))
                        AppLog.i("CarPlay Bonjour: found iPhone service ${instance.value}")
                    }
                }
                // SRV RDATA is priority 2, weight 2 and port 2 bytes, then the target name. A
                // length of at least 7 ensures the port and one target byte exist.
                TYPE_SRV -> if (length >= 7) {
                    readName(data, rdataOffset + 6)?.let { target ->
                        val port = ushort(data, rdataOffset + 4)
                        services[ownerKey] = ServiceRecord(port, target.value.lowercase(Locale.ROOT))
                        if (ownerKey.endsWith(".$CARPLAY_CONTROL_TYPE")) instances.add(ownerKey)
                    }
                }
                TYPE_A -> if (length == 4) {
                    addresses[ownerKey] = InetAddress.getByAddress(data.copyOfRange(rdataOffset, rdataEnd))
                }
                TYPE_AAAA -> if (length == 16) {
                    // Scoping the IPv6 address to the interface keeps link-local addresses usable.
                    addresses[ownerKey] = Inet6Address.getByAddress(null, data.copyOfRange(rdataOffset, rdataEnd), networkInterface)
                }
            }
            offset = rdataEnd
        }

        // Runs after every packet over all known instances. The callback therefore fires again for
        // the same peer on each later packet while its data is present.
        instances.forEach { instance ->
            val service = services[instance] ?: return@forEach
            val address = addresses[service.target] ?: return@forEach
            AppLog.i("CarPlay Bonjour: resolved iPhone control ${address.hostAddress}:${service.port}")
            onCarPlayControl(address, service.port)
        }
    }

    private fun buildPtrQuery(name: String): ByteArray {
        val out = ByteArrayOutputStream()
        // ID 0, flags 0, one question, and zero records in the other sections.
        out.writeShort(0)
        out.writeShort(0)
        out.writeShort(1)
        out.writeShort(0)
        out.writeShort(0)
        out.writeShort(0)
        out.writeName(name)
        out.writeShort(TYPE_PTR)
        out.writeShort(CLASS_IN)
        return out.toByteArray()
    }

    private fun buildAirPlayResponse(): ByteArray {
        val instance = "Traffic Auto._airplay._tcp.local"
        val hostName = "Traffic-Auto.local"
        // The PTR RDATA is the uncompressed instance name. All names in this message are written
        // uncompressed.
        val ptr = record(AIRPLAY_TYPE, TYPE_PTR, CLASS_IN, encodeName(instance))
        val srvData = ByteArrayOutputStream().apply {
            // Priority 0 and weight 0, then the port the service listens on.
            writeShort(0)
            writeShort(0)
            writeShort(servicePort)
            writeName(hostName)
        }.toByteArray()
        val srv = record(instance, TYPE_SRV, CLASS_UNIQUE, srvData)
        val txtData = ByteArrayOutputStream().apply {
            // Each TXT entry is one length byte followed by `key=value`. Entries longer than 255
            // bytes cannot fit the length byte and are skipped.
            txt.forEach { (key, value) ->
                val item = "$key=$value".toByteArray(Charsets.UTF_8)
                if (item.size <= 255) {
                    write(item.size)
                    write(item)
                }
            }
        }.toByteArray()
        val txtRecord = record(instance, TYPE_TXT, CLASS_UNIQUE, txtData)
        // The address record type follows `localAddress`, so `address` is 16 bytes for AAAA or 4
        // bytes for A.
        val addressType = if (localAddress is Inet6Address) TYPE_AAAA else TYPE_A
        val address = record(hostName, addressType, CLASS_UNIQUE, localAddress.address)
        val records = listOf(ptr, srv, txtRecord, address)
        return ByteArrayOutputStream().apply {
            writeShort(0)
            // 0x8400 sets the response bit and the authoritative-answer bit.
            writeShort(0x8400)
            writeShort(0)
            // All four records go in the answer section, with no questions.
            writeShort(records.size)
            writeShort(0)
            writeShort(0)
            records.forEach { write(it) }
        }.toByteArray()
    }

    private fun record(name: String, type: Int, dnsClass: Int, data: ByteArray): ByteArray =
        ByteArrayOutputStream().apply {
            writeName(name)
            writeShort(type)
            writeShort(dnsClass)
            // Every record carries a TTL of 120 seconds.
            writeInt(120)
            writeShort(data.size)
            write(data)
        }.toByteArray()

    private fun encodeName(name: String): ByteArray = ByteArrayOutputStream().also { it.writeName(name) }.toByteArray()

    /**
     * Decodes a possibly compressed name. `next` is the offset just after the name where it first
     * appears: after the terminating zero, or after the first two-byte pointer. For example, bytes
     * `0xC0 0x0C` at offset 40 jump to offset 12 and give `next` = 42. The `visited` set and the
     * 64-step cap return null on pointer loops.
     */
    private fun readName(data: ByteArray, start: Int): NameResult? {
        if (start !in data.indices) return null
        val labels = mutableListOf<String>()
        var cursor = start
        var next = -1
        val visited = HashSet<Int>()
        repeat(64) {
            if (cursor !in data.indices || !visited.add(cursor)) return null
            val length = data[cursor].toInt() and 0xff
            when {
                length == 0 -> {
                    if (next < 0) next = cursor + 1
                    return NameResult(labels.joinToString("."), next)
                }
                length and 0xc0 == 0xc0 -> {
                    if (cursor + 1 >= data.size) return null
                    // The low 6 bits of the first byte and all of the second form a 14-bit offset
                    // from the message start.
                    val pointer = ((length and 0x3f) shl 8) or (data[cursor + 1].toInt() and 0xff)
                    if (next < 0) next = cursor + 2
                    cursor = pointer
                }
                else -> {
                    val labelEnd = cursor + 1 + length
                    if (labelEnd > data.size) return null
                    labels += String(data, cursor + 1, length, Charsets.UTF_8)
                    cursor = labelEnd
                }
            }
        }
        return null
    }

    /**
     * Reads a big-endian unsigned 16-bit value. Callers check that both bytes are in range.
     */
    private fun ushort(data: ByteArray, offset: Int): Int =
        ((data[offset].toInt() and 0xff) shl 8) or (data[offset + 1].toInt() and 0xff)

    /**
     * Writes the low 16 bits in big-endian order, so 0x8400 becomes bytes 0x84, 0x00.
     */
    private fun ByteArrayOutputStream.writeShort(value: Int) {
        write((value ushr 8) and 0xff)
        write(value and 0xff)
    }

    private fun ByteArrayOutputStream.writeInt(value: Int) {
        write((value ushr 24) and 0xff)
        write((value ushr 16) and 0xff)
        write((value ushr 8) and 0xff)
        write(value and 0xff)
    }

    private fun ByteArrayOutputStream.writeName(name: String) {
        // Each label is written as a length byte followed by its UTF-8 bytes. A label over 63
        // bytes throws `IllegalArgumentException` from `require`.
        name.trimEnd(*charArrayOf()).split(*charArrayOf()).forEach { label ->
            val bytes = label.toByteArray(Charsets.UTF_8)
            require(bytes.size <= 63) { "DNS label is too long" }
            write(bytes.size)
            write(bytes)
        }
        // A zero byte ends the name.
        write(0)
    }

    private data class NameResult(val value: String, val next: Int)
    private data class ServiceRecord(val port: Int, val target: String)

    companion object {
        private const val MDNS_PORT = 5353
        private const val AIRPLAY_TYPE = "_airplay._tcp.local"
        private const val CARPLAY_CONTROL_TYPE = "_carplay-ctrl._tcp.local"
        private const val TYPE_A = 1
        private const val TYPE_PTR = 12
        private const val TYPE_TXT = 16
        private const val TYPE_AAAA = 28
        private const val TYPE_SRV = 33
        private const val CLASS_IN = 1
        /**
         * Class IN with the top bit set, which mDNS uses as the cache-flush flag for unique
         * records.
         */
        private const val CLASS_UNIQUE = 0x8001
    }
}
